/*
 * Helpers for cost objects and cost object rules. They give the business types each app offers and
 * the audited rule that applies to an accounting org, cost account and cost center. They also
 * compose a cost object's number and name from a rule. Rule lookups prefer a cost-center-specific
 * rule and fall back to the org-wide rule that has no cost center. The class also finds materials
 * whose auxiliary property takes part in costing, and opens the source work orders behind cost
 * objects, showing a tip when there are none.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.SrcBillShowerUtils;

/**
 * 成本对象与成本对象规则
 */
public class CostObjectHelper {

    /**
     * Loaded once when the class is initialized and shown by both look-up methods when they find
     * nothing.
     */
    private static final String NO_LINKED_DATA = ResManager.loadKDString("没有关联的数据。", "CostObjectHelper_0",
            "macc-cad-common");

    /** 规则编码组成中计算规则对应的核算对象字段。 */
    private static final Map<String, String> RULE_FIELDS = Map.of(CostObjectEnum.CODE_RULE_SRC.getValue(), "srcbillnumber",
            CostObjectEnum.CODE_RULE_YDHH.getValue(), "srcbillrow",
            CostObjectEnum.CODE_RULE_CPBM.getValue(), "material",
            CostObjectEnum.CODE_RULE_GGXH.getValue(), "material.modelnum",
            CostObjectEnum.CODE_RULE_XMH.getValue(), "projectnumber",
            CostObjectEnum.CODE_RULE_GZH.getValue(), "tracknumber",
            CostObjectEnum.CODE_RULE_PZH.getValue(), "configuredcode",
            CostObjectEnum.CODE_RULE_SCBH.getValue(), "producenum",
            CostObjectEnum.CODE_RULE_PH.getValue(), "lot");

    /**
     * 应用可用的业务类型（成本计算方法）下拉项：aca 生产工单、销售订单、品种法、分类法、自定义；eca 服务工单、标准产品、
     * 自定义；pct 项目、WBS；其余（sca）生产工单。
     */
    public static List<ComboItem> getCalMthodComboItem(String appId) {
        CostObjectEnum[] bizTypes;
        // A null or unknown app id falls to the last branch and gets only the production order
        // type.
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
            // Each item shows the enum's name and stores its value, which getCostObjectRulesMap
            // later uses as the biztype list.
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
        // A zero cost center skips the specific lookup and goes straight to the org-wide rule.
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
        // A null or zero account adds no condition. Otherwise rules for that account and rules
        // with no account both pass, so either kind may be picked below.
        if (costAccountId != null && costAccountId != 0L) {
            filter.and(new QFilter("costaccount", "=", costAccountId).or(QFilter.isNull("costaccount")));
        }
        // Any non-null appId narrows biztype to that app's combo values; for example, "pct" keeps
        // only the two types listed for it.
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
                // Rules arrive ordered by number, so the lowest-numbered org-wide rule and, per
                // cost center, the lowest-numbered specific rule are kept.
                orgRule = orgRule == null ? rule : orgRule;
            } else {
                centerRules.putIfAbsent(costCenterId, rule);
            }
        }
        Map<String, DynamicObject> rules = new LinkedHashMap<>();
        // A null collection yields an empty map. Keys are the cost center ids as text, so 2001
        // becomes "2001"; getCalDimensionIds and getRuleBy look them up the same way.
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
            // A cost center without a rule, or whose rule has dimension id 0, adds nothing.
            // Centers sharing a rule add its dimension once.
            if (rule != null && rule.getLong("costcalcdimension") != 0L) {
                dimensionIds.add(rule.getLong("costcalcdimension"));
            }
        }
        return dimensionIds;
    }

    /**
     * 规则中各成本中心所用的成本核算维度 id。
     */
    public static Set<Long> getCalDimensionIds(Map<String, DynamicObject> objRules) {
        Set<Long> dimensionIds = new HashSet<>();
        for (DynamicObject rule : objRules.values()) {
            if (rule.getLong("costcalcdimension") != 0L) {
                dimensionIds.add(rule.getLong("costcalcdimension"));
            }
        }
        return dimensionIds;
    }

    /**
     * 核算组织、成本账簿、成本中心在应用下适用的已审核成本核算对象规则（见 getCostObjectRulesMap）；参数为 id 或其文本，
     * 空为 0。没有时为 null。
     */
    public static DynamicObject getRuleBy(Object accountOrgId, Object costAccountId, Object costCenterId, String appId) {
        // The converted id serves both as the only requested center and as the lookup key. A null
        // or empty id becomes 0, for which only the org-wide rule can be returned.
        long costCenter = toLong(costCenterId);
        return getCostObjectRulesMap(toLong(accountOrgId), toLong(costAccountId),
                Collections.singletonList(costCenter), appId).get(String.valueOf(costCenter));
    }

    /**
     * 按规则编码组成（rulenumberext，逗号分隔）生成核算对象的编码与名称：成本中心编码/名称，接各组成项在核算对象上的取值，
     * 以 "-" 连接。组成项为计算规则（源单编码、源单行号、产品、规格型号、项目号、跟踪号、配置号、生产编号、批号）或核算对象的字段；
     * 基础资料取编码/名称，其余取文本；没有值的项略过。
     *
     * @return {编码, 名称}
     */
    public static String[] getCostObjectName(DynamicObject costObject, String ruleNumberExt) {
        StringJoiner number = new StringJoiner("-");
        StringJoiner name = new StringJoiner("-");
        List<String> fields = new ArrayList<>();
        // The cost center always comes first, so a number reads as center-part-part.
        fields.add("costcenter");
        for (String key : ruleNumberExt == null ? new String[0] : ruleNumberExt.split(",")) {
            String field = RULE_FIELDS.getOrDefault(key, key);
            // A component is kept only if the first segment of its field path is a property of the
            // cost object type; material.modelnum is checked as material. Empty keys, such as
            // those from "" or doubled commas, are skipped.
            if (!key.isEmpty() && costObject.getDataEntityType().getProperty(field.split("\\.")[0]) != null) {
                fields.add(field);
            }
        }
        for (String field : fields) {
            Object value = costObject.get(field);
            // Referenced data contributes its number to the code and its name to the name. Any
            // other value uses its text for both.
            if (value instanceof DynamicObject) {
                number.add(((DynamicObject) value).getString("number"));
                name.add(((DynamicObject) value).getString("name"));
            } else if (value != null && !value.toString().isEmpty()) {
                number.add(value.toString());
                name.add(value.toString());
            }
        }
        return new String[]{number.toString(), name.toString()};
    }

    /**
     * 物料中启用辅助属性、且辅助属性参与核算的：核算组织（成本账簿）有已审核的规则（isRO 时为生产工单规则，否则为其余
     * 业务类型），其成本核算维度含辅助属性（auxpty）。
     */
    public static Set<Long> getHasAuxptyDimMat(Long accountOrgId, long costAccountId, Set<Long> materialIds,
                                               boolean isRO) {
        QFilter ruleFilter = new QFilter("accountorg", "=", accountOrgId);
        ruleFilter.and("status", "=", "C");
        if (costAccountId != 0L) {
            ruleFilter.and(new QFilter("costaccount", "=", costAccountId).or(QFilter.isNull("costaccount")));
        }
        // isRO selects rules of the production order type; false selects every other type.
        ruleFilter.and("biztype", isRO ? "=" : "!=", CostObjectEnum.BIZTYPE_RO.getValue());
        ruleFilter.and("costcalcdimension.entryentity.field", "=", "auxpty");
        Set<Long> materials = new HashSet<>();
        // When no such rule exists the material query is skipped and an empty set is returned.
        if (!QueryServiceHelper.exists("cad_costobjectrule", ruleFilter.toArray())) {
            return materials;
        }
        QFilter matFilter = new QFilter("id", "in", materialIds);
        // Only the given materials that have auxiliary property use enabled are returned.
        matFilter.and("isuseauxpty", "=", Boolean.TRUE);
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id", matFilter.toArray())) {
            materials.add(row.getLong("id"));
        }
        return materials;
    }

    /**
     * 核算对象的来源工单分录 id，按源单类型（srcbilltype）分组；没有来源工单的略过。
     */
    public static Map<String, Set<Long>> getProbillEntryIds(Object[] costObjectIds) {
        QFilter filter = new QFilter("id", "in", costObjectIds);
        // probill greater than 0 drops cost objects that have no source work order entry.
        filter.and("probill", ">", 0L);
        Map<String, Set<Long>> entryIds = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "srcbilltype,probill", filter.toArray())) {
            // Entry ids are grouped by source bill type, which uplook then uses as the entity to
            // open.
            entryIds.computeIfAbsent(row.getString("srcbilltype"), k -> new HashSet<>()).add(row.getLong("probill"));
        }
        return entryIds;
    }

    /**
     * 上查核算对象的来源工单（getProbillEntryIds 的结果）；没有时提示。
     */
    public static void uplook(IFormView view, Map<String, Set<Long>> probillEntryIds) {
        if (probillEntryIds.isEmpty()) {
            view.showTipNotification(NO_LINKED_DATA);
            return;
        }
        // Each source bill type is opened separately through uplookBySource.
        probillEntryIds.forEach((entity, entryIds) -> uplookBySource(view, entryIds, entity));
    }

    /**
     * 打开含这些分录（treeentryentity）的工单；没有时提示。
     */
    public static void uplookBySource(IFormView view, Set<Long> proBillEntryIds, String proBillEntity) {
        Set<Object> billIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(proBillEntity, "id",
                new QFilter[]{new QFilter("treeentryentity.id", "in", proBillEntryIds)})) {
            billIds.add(row.get("id"));
        }
        if (billIds.isEmpty()) {
            view.showTipNotification(NO_LINKED_DATA);
            return;
        }
        SrcBillShowerUtils.showSearchUpBill(view, proBillEntity, new ArrayList<>(billIds));
    }

    /**
     * Accepts numbers, numeric text or null. Null or empty text gives 0, and other non-numeric
     * text throws NumberFormatException.
     */
    private static long toLong(Object id) {
        return id == null || id.toString().isEmpty() ? 0L : Long.parseLong(id.toString());
    }

    /**
     * Shared by both steps of getCostCalMethod. It selects only biztype from an audited rule of
     * the org that matches the given cost center condition.
     */
    private static DynamicObject queryAuditedRule(long accountOrgId, QFilter costCenterFilter) {
        QFilter filter = new QFilter("accountorg", "=", accountOrgId);
        filter.and("status", "=", "C");
        filter.and(costCenterFilter);
        return QueryServiceHelper.queryOne("cad_costobjectrule", "biztype", filter.toArray());
    }
}
