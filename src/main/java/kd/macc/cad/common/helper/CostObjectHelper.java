package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;

/**
 * 成本对象与成本对象规则
 */
public class CostObjectHelper {

    /**
     * 应用可用的业务类型（成本计算方法）下拉项：aca 生产工单、销售订单、品种法、分类法、自定义；eca 服务工单、标准产品、
     * 自定义；pct 项目、WBS；其余（sca）生产工单。
     */
    public static List<ComboItem> getCalMthodComboItem(String appId) {
        CostObjectEnum[] bizTypes;
        if ("aca".equals(appId)) {
            bizTypes = new CostObjectEnum[]{CostObjectEnum.BIZTYPE_RO, CostObjectEnum.BIZTYPE_SO,
                CostObjectEnum.BIZTYPE_PZ, CostObjectEnum.BIZTYPE_FL, CostObjectEnum.BIZTYPE_CU};
        } else if ("eca".equals(appId)) {
            bizTypes = new CostObjectEnum[]{CostObjectEnum.BIZTYPE_SW, CostObjectEnum.BIZTYPE_SP,
                CostObjectEnum.BIZTYPE_CU};
        } else if ("pct".equals(appId)) {
            bizTypes = new CostObjectEnum[]{CostObjectEnum.BIZTYPE_XM, CostObjectEnum.BIZTYPE_WBS};
        } else {
            bizTypes = new CostObjectEnum[]{CostObjectEnum.BIZTYPE_RO};
        }
        List<ComboItem> items = new ArrayList<>(bizTypes.length);
        for (CostObjectEnum bizType : bizTypes) {
            items.add(new ComboItem(new LocaleString(bizType.getName()), bizType.getValue()));
        }
        return items;
    }

    /**
     * 核算组织是否维护了成本核算对象规则（cad_costobjectrule）。
     */
    public static boolean isExistCostObjectRule(long accountOrgId) {
        return QueryServiceHelper.exists("cad_costobjectrule",
                new QFilter[]{new QFilter("accountorg", "=", accountOrgId)});
    }

    /**
     * 核算组织（及成本中心）的成本计算方法：已审核成本核算对象规则的业务类型（RO/SO/PZ/FL...）。
     * 有成本中心时先取该成本中心的规则，再取不分成本中心的规则；没有时为空串。
     */
    public static String getCostCalMethod(long accountOrgId, long costCenterId) {
        DynamicObject rule = null;
        if (costCenterId != 0L) {
            rule = queryAuditedRule(accountOrgId, new QFilter("costcenter", "=", costCenterId));
        }
        if (rule == null) {
            rule = queryAuditedRule(accountOrgId, QFilter.isNull("costcenter"));
        }
        return rule == null ? "" : rule.getString("biztype");
    }

    private static DynamicObject queryAuditedRule(long accountOrgId, QFilter costCenterFilter) {
        QFilter filter = new QFilter("accountorg", "=", accountOrgId);
        filter.and("status", "=", "C");
        filter.and(costCenterFilter);
        return QueryServiceHelper.queryOne("cad_costobjectrule", "biztype", filter.toArray());
    }
}
