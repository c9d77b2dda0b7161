/*
 * Checks every manufacturing fee bill in a save or submit operation and adds an error to the bill
 * for each rule it breaks, without stopping at the first failure, so one bill can collect several
 * errors. Most messages start with a tip that reads as a save failure, or a submit failure when
 * the operate key is "submit". A map shared across the loop stores each cost account's current
 * period id, so the period lookup runs once per cost account, not once per bill.
 */
package kd.macc.cad.formplugin.oppplugin.feealloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;

public class MfgfeeBillSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = getOperateKey();
        String tip = ResManager.loadKDString("保存失败。", "MfgfeeBillSaveOp_0", "macc-cad-formplugin");
        // Only the exact key "submit" switches the prefix; every other operate key keeps the
        // save-failure wording.
        if ("submit".equals(operateKey)) {
            tip = ResManager.loadKDString("提交失败。", "MfgfeeBillSaveOp_1", "macc-cad-formplugin");
        }
        // Holds the duty numbers "4" (basic production) and "5" (auxiliary production); any duty
        // outside this list may only pair with allocation type A.
        List<String> orgDutySet = new ArrayList<>();
        orgDutySet.add("4");
        orgDutySet.add("5");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 期间缓存，避免每单都要计算当前期间
        Map<Long, Long> costAccountPeriodCache = new HashMap<>(16);
        // All five checks run for each bill in this order, and none of them returns a result, so a
        // failure in one never skips the others.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkAllocMold(dataEntity, tip);
            checkAmount(dataEntity, tip);
            checkAllocMoldMatchCostCenter(dataEntity, orgDutySet);
            checkOrgAndManuOrg(dataEntity, tip);
            checkPeriod(dataEntity, tip, costAccountPeriodCache);
        }
    }

    /**
     * 分配类型和成本中心类型匹配
     * 
     * @param dataEntity
     * @param orgdutySet
     */
    private void checkAllocMoldMatchCostCenter(ExtendedDataEntity dataEntity, List<String> orgdutySet) {
        // Returns with no error when the bill, its allocation type or its cost center is missing;
        // checkAllocMold reports a missing cost center for types B and C.
        DynamicObject mfgFee = (DynamicObject) dataEntity.getDataEntity();
        if (mfgFee == null) {
            return;
        }
        String allocMold = mfgFee.getString("allocmold");
        if (StringUtils.isEmpty(allocMold)) {
            return;
        }
        DynamicObject costCenter = mfgFee.getDynamicObject("costcenter");
        if (costCenter == null) {
            return;
        }
        String orgDuty = costCenter.getString("orgduty.number");
        // 非基本生产成本中心，不允许设置产品组
        DynamicObject productGroup = mfgFee.getDynamicObject("productgroup");
        // This product group check is separate from the type match below, so one bill can get both
        // errors.
        if (!"4".equals(orgDuty) && productGroup != null) {
            addErrorMessage(dataEntity,
                ResManager.loadKDString("单据头成本中心不为基本生产类型但设置了产品组。", "MfgfeeBillSaveOp_11", "macc-cad-formplugin"));
        }
        // 基本生产成本中心--基本生产分配
        if ("4".equals(orgDuty) && "C".equals(allocMold)
            // 辅助生产--辅助生产分配
            || "5".equals(orgDuty) && "B".equals(allocMold)
            // 非基本辅助分配
            || !orgdutySet.contains(orgDuty) && "A".equals(allocMold)) {
            return;
        }
        // Reached only when no accepted pair matched. For example, duty "5" with type C fails
        // here. A cost center whose duty number is null is not in the list, so it passes only with
        // type A.
        addErrorMessage(dataEntity,
            ResManager.loadKDString("单据头成本中心类型和分配类型不匹配。", "MfgfeeBillSaveOp_2", "macc-cad-formplugin"));
    }

    /**
     * 来源系统为aca时费用金额不能为负数
     *
     * @param dataEntity
     * @param tip
     */
    private void checkAmount(ExtendedDataEntity dataEntity, String tip) {
        DynamicObject mfgFee = (DynamicObject) dataEntity.getDataEntity();

        String srcSysNum = mfgFee.getString("srcsys.number");
        BigDecimal totalAmount = mfgFee.getBigDecimal("totalamount");
        // compareTo greater than zero means the amount is below zero, so only negative amounts
        // from source system "aca" (any letter case) are rejected and zero passes.
        if ("aca".equalsIgnoreCase(srcSysNum) && BigDecimal.ZERO.compareTo(totalAmount) > 0) {
            addErrorMessage(dataEntity,
                String.format(
                    ResManager.loadKDString("%s手工新增时需要满足：费用金额>0。", "MfgfeeBillSaveOp_7", "macc-cad-formplugin"),
                    tip));
        }
    }

    /**
     * 分配类型为 基本生产或辅助生产时 必填成本中心
     *
     * @param dataEntity
     * @param tip
     */
    private void checkAllocMold(ExtendedDataEntity dataEntity, String tip) {
        DynamicObject mfgFee = (DynamicObject) dataEntity.getDataEntity();
        String allocMold = mfgFee.getString("allocmold");
        if (StringUtils.isEmpty(allocMold)) {
            return;
        }
        DynamicObject costCenter = mfgFee.getDynamicObject("costcenter");
        // Only types B and C need a cost center; A or any other value falls to the default branch
        // and adds no error.
        if (costCenter == null) {
            switch (allocMold) {
                case "B":
                    addErrorMessage(dataEntity,
                        String.format(
                            ResManager.loadKDString("%s当前分配类型为辅助生产分配，成本中心必录。", "MfgfeeBillSaveOp_8",
                                "macc-cad-formplugin"),
                            tip));
                    break;
                case "C":
                    addErrorMessage(dataEntity,
                        String.format(
                            ResManager.loadKDString("%s当前分配类型为基本生产分配，成本中心必录。", "MfgfeeBillSaveOp_9",
                                "macc-cad-formplugin"),
                            tip));
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * 生产组织必须为空，或属于用户在该核算组织下有权限的生产组织。
     * 
     * @param dataEntity
     * @param tip
     */
    private void checkOrgAndManuOrg(ExtendedDataEntity dataEntity, String tip) {
        long org = dataEntity.getDataEntity().getLong("org.id");
        long manuOrg = dataEntity.getDataEntity().getLong("manuorg.id");
        String appNum = (String)dataEntity.getDataEntity().getString("appnum");
        // Gets the production org ids that the current user may use under this accounting org for
        // this bill type and app.
        List<Long> userHasPermManuorgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org,"cad_mfgfeebill",appNum);
        // Adding 0 lets a bill with no production org pass, because an empty reference reads as id
        // 0.
        userHasPermManuorgs.add(0L);
        if (!userHasPermManuorgs.contains(manuOrg)) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请检查：1.录入的生产组织是否具有生产职能；" +
                            "2.核算组织是否与生产组织存在委托关系；3.是否具有录入生产组织的权限。", "MfgfeeBillSaveOp_10",
                    "macc-cad-formplugin"), tip));
        }
    }

    /**
     * 单据期间必须为成本账簿当前期间
     * 
     * @param dataEntity
     * @param tip
     * @param periodCache
     */
    private void checkPeriod(ExtendedDataEntity dataEntity, String tip, Map<Long, Long> periodCache) {
        DynamicObject mfgFee = (DynamicObject) dataEntity.getDataEntity();

        // The period rule is skipped when either the cost account or the period is unset, since
        // getDynLongId returns 0 for both.
        long costAccountId = getDynLongId(mfgFee, "costaccount");
        if (costAccountId == 0) {
            return;
        }
        long periodId = getDynLongId(mfgFee, "period");
        if (periodId == 0) {
            return;
        }
        long currentPeriodId = 0L;
        // A cost account with no current period is cached as 0, so later bills on the same account
        // get the "current period does not exist" error without another lookup.
        if (periodCache.containsKey(costAccountId)) {
            currentPeriodId = periodCache.get(costAccountId);
        } else {
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            currentPeriodId = currentPeriod == null ? 0L : currentPeriod.getLong("id");
            periodCache.put(costAccountId, currentPeriodId);
        }
        if (currentPeriodId == 0) {
            addErrorMessage(dataEntity,
                String.format(
                    ResManager.loadKDString("%s成本账簿当前期间不存在。", "MfgfeeBillSaveOp_12", "macc-cad-formplugin"),
                    tip));
            return;
        }
        // Example: the bill's period is 7 and the account's current period is 8, so the bill is
        // rejected even though a current period exists.
        if (periodId != currentPeriodId) {
            addErrorMessage(dataEntity,
                String.format(
                    ResManager.loadKDString("%s单据期间非成本账簿当前期间，不能操作。", "MfgfeeBillSaveOp_13",
                        "macc-cad-formplugin"),
                    tip));
        }

    }

    /**
     * Returns the id of a referenced object, or the raw value when the field stores a Long; a null
     * or any other value gives 0, which callers read as unset.
     */
    private Long getDynLongId(DynamicObject dyn, String fieldName) {
        // 1. 先判断 Dynamic Object 字段是否存在对象，有则获取 .id
        if (dyn.get(fieldName) instanceof DynamicObject) {
            return dyn.getLong(fieldName + ".id");
        }
        // 2. 字段值本身为Long时直接获取
        if (dyn.get(fieldName) instanceof Long) {
            return dyn.getLong(fieldName);
        }
        return 0L;
    }

}
