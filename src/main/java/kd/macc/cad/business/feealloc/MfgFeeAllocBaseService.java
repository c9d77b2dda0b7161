package kd.macc.cad.business.feealloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 制造费用分配单的公共处理：按分录的分配标准（allocvalue）把表头费用（amount）分摊到分录（allocamt），
 * 以及按核算组织、成本账簿、期间、成本中心查询上下游分配单。
 */
public abstract class MfgFeeAllocBaseService {

    /** 实际成本的分配单实体 */
    protected abstract String getEntityId();

    /** 计划成本的分配单实体 */
    protected abstract String getPlanEntityId();

    /**
     * 分配指定单据：已确认的单据不再分配；分配标准合计不为正的单据分配失败、保持未分配。
     *
     * @param isPlan 是否计划成本分配单；为真且给了计划方案（planSchemeId 非 0）时只分配该方案的单据
     */
    public MfgAllocResult doAlloc(List<Long> ids, String appId, String progressId, boolean isPlan,
            long planSchemeId) {
        MfgAllocResult result = new MfgAllocResult();
        if (CadEmptyUtils.isEmpty(ids)) {
            return result;
        }
        String entityId = isPlan ? getPlanEntityId() : getEntityId();
        QFilter filter = new QFilter("id", "in", ids);
        if (isPlan && planSchemeId != 0L) {
            filter.and("planscheme", "=", planSchemeId);
        }
        for (Object id : QueryServiceHelper.queryPrimaryKeys(entityId, filter.toArray(), null, -1)) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entityId);
            if (!ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(bill.getString("allocstatus")) && allocBill(bill)) {
                SaveServiceHelper.save(new DynamicObject[] {bill});
                result.setSuccessQty(result.getSuccessQty() + 1);
            } else {
                result.setFailQty(result.getFailQty() + 1);
            }
        }
        return result;
    }

    /** 表头费用按分录的分配标准分摊；分配后状态为已分配。 */
    protected boolean allocBill(DynamicObject bill) {
        if (!share(bill.getBigDecimal("amount"), bill.getDynamicObjectCollection("entryentity"), "allocvalue",
                "allocamt")) {
            return false;
        }
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        return true;
    }

    /** 金额按各行标准（valueField）占比写入 amtField，保留两位，尾差计入最后一行；标准合计不为正时不分摊。 */
    public static boolean share(BigDecimal amount, DynamicObjectCollection rows, String valueField,
            String amtField) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(row.getBigDecimal(valueField));
        }
        if (total.signum() <= 0) {
            return false;
        }
        BigDecimal rest = amount;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal part = i == rows.size() - 1 ? rest
                    : amount.multiply(row.getBigDecimal(valueField)).divide(total, 2, RoundingMode.HALF_UP);
            row.set(amtField, part);
            rest = rest.subtract(part);
        }
        return true;
    }

    /** 同一核算组织、成本账簿、期间（及成本中心范围）下，某实体是否有该分配状态的单据。 */
    public boolean isBillHasLowerData(MfgFeeAllocImportParam param, String entityId, String allocStatus) {
        QFilter filter = getScopeFilter(param, entityId);
        filter.and("allocstatus", "=", allocStatus);
        return QueryServiceHelper.exists(entityId, filter.toArray());
    }

    /** 同一范围下，某实体是否有该分配状态的单据（同 isBillHasLowerData）。 */
    public boolean isBillHasData(MfgFeeAllocImportParam param, String entityId, String allocStatus) {
        return isBillHasLowerData(param, entityId, allocStatus);
    }

    /** 同一核算组织、成本账簿、期间（及成本中心范围）下，某实体是否有单据。 */
    public boolean isBillHasData(MfgFeeAllocImportParam param, String entityId) {
        return QueryServiceHelper.exists(entityId, getScopeFilter(param, entityId).toArray());
    }

    /** 同一范围下，某实体是否有已生成凭证（vouchernum 非空）的单据。 */
    public boolean isBillGenVounums(MfgFeeAllocImportParam param, String entityId) {
        QFilter filter = getScopeFilter(param, entityId);
        filter.and("vouchernum", "!=", "");
        return QueryServiceHelper.exists(entityId, filter.toArray());
    }

    /** 引入范围（页面选定的成本中心、生产组织对应的成本中心）内，某实体是否有单据；给了分配状态时只看该状态。 */
    public boolean isBillHasDataFilterByCostCenter(MfgFeeAllocImportParam param, String entityId,
            String allocStatus) {
        QFilter filter = getImportScopeFilter(param);
        if (allocStatus != null) {
            filter.and("allocstatus", "=", allocStatus);
        }
        return QueryServiceHelper.exists(entityId, filter.toArray());
    }

    /** 引入范围内，某实体是否有已生成凭证的单据。 */
    public boolean isBillGenVounumsFilterByCostCenter(MfgFeeAllocImportParam param, String entityId) {
        QFilter filter = getImportScopeFilter(param);
        filter.and("vouchernum", "!=", "");
        return QueryServiceHelper.exists(entityId, filter.toArray());
    }

    /** 引入范围：核算组织、成本账簿、期间；页面选定的成本中心；启用多工厂时生产组织对应的成本中心。 */
    protected QFilter getImportScopeFilter(MfgFeeAllocImportParam param) {
        QFilter filter = new QFilter("org", "=", param.getOrg());
        filter.and("costaccount", "=", param.getCostaccount());
        filter.and("period", "=", param.getPeriod());
        if (!CadEmptyUtils.isEmpty(param.getImportCostCenterIds())) {
            filter.and("costcenter", "in", param.getImportCostCenterIds());
        }
        if (param.isEnableFactory() && param.getCostCenterIds() != null) {
            filter.and("costcenter", "in", param.getCostCenterIds());
        }
        return filter;
    }

    /**
     * 范围：核算组织、成本账簿、期间（计划成本另加计划方案）；下游单据的成本中心（成本中心内分配单为受益成本中心）须在受益成本中心内，
     * 启用多工厂时还须在生产组织对应的成本中心内。
     */
    private QFilter getScopeFilter(MfgFeeAllocImportParam param, String entityId) {
        QFilter filter = new QFilter("org", "=", param.getOrg());
        filter.and("costaccount", "=", param.getCostaccount());
        filter.and("period", "=", param.getPeriod());
        if (param.getPlanscheme() != null) {
            filter.and("planscheme", "=", param.getPlanscheme());
        }
        String costCenterField = "cad_mfgfeeallocco".equals(entityId) ? "benefcostcenter" : "costcenter";
        if (!CadEmptyUtils.isEmpty(param.getBenefCostCenterIds())) {
            filter.and(costCenterField, "in", param.getBenefCostCenterIds());
        }
        if (param.isEnableFactory() && param.getCostCenterIds() != null) {
            filter.and(costCenterField, "in", param.getCostCenterIds());
        }
        return filter;
    }
}
