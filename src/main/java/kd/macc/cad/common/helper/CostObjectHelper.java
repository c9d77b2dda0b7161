package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

    /**
     * 成本中心适用的已审核成本核算对象规则：键为成本中心 id（字符串），值为该成本中心的规则，没有时为核算组织不分成本中心
     * 的规则；都没有的成本中心不在其中。成本账簿为 0 时不限账簿，否则取该账簿或不分账簿的规则。
     */
    public static Map<String, DynamicObject> getCostObjectRulesMap(Long accountOrgId, Long costAccountId,
                                                                   Collection<Long> costCenterIds) {
        return getCostObjectRulesMap(accountOrgId, costAccountId, costCenterIds, null);
    }

    /**
     * 同 getCostObjectRulesMap，只取应用可用业务类型（getCalMthodComboItem）的规则；appId 为空时不限。
     */
    public static Map<String, DynamicObject> getCostObjectRulesMap(Long accountOrgId, Long costAccountId,
                                                                   Collection<Long> costCenterIds, String appId) {
        QFilter filter = new QFilter("accountorg", "=", accountOrgId);
        filter.and("status", "=", "C");
        if (costAccountId != null && costAccountId != 0L) {
            filter.and(new QFilter("costaccount", "=", costAccountId).or(QFilter.isNull("costaccount")));
        }
        if (appId != null) {
            List<String> bizTypes = new ArrayList<>();
            getCalMthodComboItem(appId).forEach(item -> bizTypes.add(item.getValue()));
            filter.and("biztype", "in", bizTypes);
        }
        DynamicObject orgRule = null;
        Map<Long, DynamicObject> centerRules = new LinkedHashMap<>();
        for (DynamicObject rule : QueryServiceHelper.query("cad_costobjectrule",
                "id,number,biztype,rule,sotype,costcenter,costcalcdimension,rulenumberext,rulenameext,objruleass,"
                + "objrulenameass", filter.toArray(), "number")) {
            long costCenterId = rule.getLong("costcenter");
            if (costCenterId == 0L) {
                orgRule = orgRule == null ? rule : orgRule;
            } else {
                centerRules.putIfAbsent(costCenterId, rule);
            }
        }
        Map<String, DynamicObject> rules = new LinkedHashMap<>();
        for (Long costCenterId : costCenterIds == null ? new ArrayList<Long>() : costCenterIds) {
            DynamicObject rule = centerRules.getOrDefault(costCenterId, orgRule);
            if (rule != null) {
                rules.put(String.valueOf(costCenterId), rule);
            }
        }
        return rules;
    }

    /**
     * 这些成本中心所用规则（getCostObjectRulesMap 的结果）的成本核算维度 id。
     */
    public static Set<Long> getCalDimensionIds(Long accountOrgId, List<Long> costCenterIds,
                                               Map<String, DynamicObject> objRules) {
        Set<Long> dimensionIds = new HashSet<>();
        for (Long costCenterId : costCenterIds) {
            DynamicObject rule = objRules.get(String.valueOf(costCenterId));
            if (rule != null && rule.getLong("costcalcdimension") != 0L) {
                dimensionIds.add(rule.getLong("costcalcdimension"));
            }
        }
        return dimensionIds;
    }

    private static DynamicObject queryAuditedRule(long accountOrgId, QFilter costCenterFilter) {
        QFilter filter = new QFilter("accountorg", "=", accountOrgId);
        filter.and("status", "=", "C");
        filter.and(costCenterFilter);
        return QueryServiceHelper.queryOne("cad_costobjectrule", "biztype", filter.toArray());
    }
}
