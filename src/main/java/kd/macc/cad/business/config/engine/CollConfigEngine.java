/*
 * Turns approved source-bill entries into cost-object objects, grouped by collection config.
 * buildEngine resolves the configs that apply to the org, cost account, calculation dimensions,
 * cost bill and app, and fixes the filters into an immutable engine. getTargetDynamicObject then
 * queries each config's source bill with the org, cost-center, entry and date filters. For each
 * remaining row it either reports a missing cost-object rule or builds the cost object in
 * toCostObject. The pairs are collected per config in a TransferResult.
 */
package kd.macc.cad.business.config.engine;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;

/**
 * 归集配置引擎：按组织（成本账簿）适用的归集配置单读取源单（工单，分录 treeentryentity）已审核的行，转换为成本核算对象
 * （cad_costobject）。
 */
public class CollConfigEngine {

    /**
     * Source-bill form id whose rows are marked as outsourced and get the SOTYPE_PB type instead
     * of the rule's type.
     */
    private static final String OUTSOURCE_BILL = "om_mftorder";

    private final long orgId;
    private final long costAccountId;
    private final Set<Long> srcEntryIds;
    /**
     * An empty list means the source rows are filtered by the accounting org itself and manuorg
     * stays empty on the cost objects.
     */
    private final List<Long> manuOrgIds;
    private final List<Long> costCenterIds;
    private final String costBill;
    /**
     * Keyed by the cost center id as a string; getTargetDynamicObject looks rules up with
     * String.valueOf of the row's cost center.
     */
    private final Map<String, DynamicObject> objRules;
    private final String appNum;
    /** 归集配置单，sourcebill.id 为源单的表单标识 */
    private final List<DynamicObject> configs;

    private CollConfigEngine(long orgId, long costAccountId, Set<Long> srcEntryIds, List<Long> manuOrgIds,
                             List<Long> costCenterIds, String costBill, Map<String, DynamicObject> objRules,
                             String appNum, List<DynamicObject> configs) {
        this.orgId = orgId;
        this.costAccountId = costAccountId;
        this.srcEntryIds = srcEntryIds;
        this.manuOrgIds = manuOrgIds;
        this.costCenterIds = costCenterIds;
        this.costBill = costBill;
        this.objRules = objRules;
        this.appNum = appNum;
        this.configs = configs;
    }

    /**
     * @param srcEntryIds 只取这些源单分录，为 null 时不限
     * @param manuOrgIds 源单的生产组织，为 null 时取核算组织的源单
     * @param costCenterIds 源单分录的成本中心
     * @param objRules 成本中心 id → 成本核算对象规则（CostObjectHelper.getCostObjectRulesMap）
     */
    public static CollConfigEngine buildEngine(long orgId, long costAccountId, Set<Long> srcEntryIds,
                                               Long[] manuOrgIds, Long[] costCenterIds, String costBill,
                                               Map<String, DynamicObject> objRules, String appNum) {
        // Only the ids of the applicable configs are kept here; they are then re-queried with the
        // fields the engine needs.
        QFilter filter = new QFilter("id", "in", CommonCollConfigService.getCollConfigs(orgId, costAccountId,
                CostObjectHelper.getCalDimensionIds(objRules), costBill, appNum).stream().map(c -> c.get("id")).toArray());
        // The source bill's number is read under the alias sourcebill.id, and
        // getTargetDynamicObject uses that value as the form id to query. Configs are processed in
        // number order.
        List<DynamicObject> configs = QueryServiceHelper.query("cad_costcollectconfig",
                "id,number,name,sourcebill.number sourcebill.id", filter.toArray(), "number");
        // A null manuOrgIds becomes an empty list, which later switches both the org filter and
        // manuorg. costCenterIds is wrapped directly and must not be null.
        return new CollConfigEngine(orgId, costAccountId, srcEntryIds,
                manuOrgIds == null ? List.of() : Arrays.asList(manuOrgIds), Arrays.asList(costCenterIds), costBill,
                objRules, appNum, configs);
    }

    /**
     * 按各归集配置单转换源单行：源单业务日期在 [beginDate, endDate] 内（为 null 时不限）。没有成本核算对象规则的成本中心的行
     * 不转换，记入报告。
     */
    public TransferResult getTargetDynamicObject(CollectReport report, Date beginDate, Date endDate) {
        TransferResult result = new TransferResult();
        // Each config adds its own entry to the result even when no rows match; its map is then
        // empty.
        for (DynamicObject config : configs) {
            String sourceBill = config.getString("sourcebill.id");
            QFilter filter = new QFilter("billstatus", "=", "C");
            // With manufacturing orgs given, the source rows belong to those orgs; otherwise they
            // belong to the accounting org.
            filter.and(manuOrgIds.isEmpty() ? new QFilter("org", "=", orgId) : new QFilter("org", "in", manuOrgIds));
            filter.and("treeentryentity.costcenter", "in", costCenterIds);
            if (srcEntryIds != null) {
                filter.and("treeentryentity.id", "in", srcEntryIds);
            }
            if (beginDate != null) {
                filter.and("bizdate", ">=", beginDate);
            }
            if (endDate != null) {
                filter.and("bizdate", "<=", endDate);
            }
            Map<DynamicObject, DynamicObject> srcAndTarget = new LinkedHashMap<>();
            // Rows are flattened to one per treeentryentity entry, with header fields repeated,
            // and sorted by bill number.
            List<DynamicObject> rows = QueryServiceHelper.query(sourceBill, "billno,org,bizdate,"
                    + "treeentryentity.id entryId,treeentryentity.seq seq,treeentryentity.material material,"
                    + "treeentryentity.costcenter costcenter,treeentryentity.auxproperty auxpty,"
                    + "treeentryentity.beginbookdate bookdate", filter.toArray(), "billno");
            for (DynamicObject row : rows) {
                // The entry conditions are checked again per row. A header-level match can still
                // return sibling entries whose own id or cost center is outside the sets.
                if (srcEntryIds != null && !srcEntryIds.contains(row.getLong("entryId"))
                        || !costCenterIds.contains(row.getLong("costcenter"))) {
                    continue;
                }
                DynamicObject rule = objRules.get(String.valueOf(row.getLong("costcenter")));
                // A cost center with no rule skips the row and records bill number and row seq in
                // the report, so the rest of the batch still converts.
                if (rule == null) {
                    report.addMessage(String.format(ResManager.loadKDString("%s第%s行：成本中心没有可用的成本核算对象规则。",
                            "CollConfigEngine_0", "macc-cad-business"), row.getString("billno"), row.getInt("seq")));
                    continue;
                }
                srcAndTarget.put(row, toCostObject(sourceBill, row, rule));
            }
            // The report counts only rows that were actually converted, not skipped ones.
            report.addSrcRowCount(srcAndTarget.size());
            result.getConfigSrcAndTargetBillMap().put(config, srcAndTarget);
        }
        return result;
    }

    /** 源单行对应的成本核算对象（生产工单类，已审核、未结算）。 */
    private DynamicObject toCostObject(String sourceBill, DynamicObject row, DynamicObject rule) {
        DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject(costBill);
        costObject.set("org", orgId);
        costObject.set("costaccount", costAccountId);
        costObject.set("costcenter", row.getLong("costcenter"));
        // manuorg is the source row's org only when manufacturing orgs were supplied; otherwise it
        // is left null.
        costObject.set("manuorg", manuOrgIds.isEmpty() ? null : row.get("org"));
        costObject.set("costobjectrule", rule.getLong("id"));
        costObject.set("biztype", rule.getString("biztype"));
        costObject.set("rule", rule.getString("rule"));
        boolean isOutSource = OUTSOURCE_BILL.equals(sourceBill);
        // Outsourced source bills force the SOTYPE_PB type; every other bill uses the sotype from
        // the rule.
        costObject.set("sotype", isOutSource ? CostObjectEnum.SOTYPE_PB.getValue() : rule.getString("sotype"));
        costObject.set("isoutsource", isOutSource);
        costObject.set("srcbilltype", sourceBill);
        costObject.set("srcbillnumber", row.getString("billno"));
        costObject.set("srcbillrow", row.getInt("seq"));
        costObject.set("probill", row.getLong("entryId"));
        // The material is read as a string and parsed, so a row without material would fail here.
        costObject.set("material", Long.parseLong(row.getString("material")));
        // An auxiliary property id of 0 is stored as null.
        costObject.set("auxpty", row.getLong("auxpty") == 0L ? null : row.getLong("auxpty"));
        // The book date falls back to the header business date when the entry has no begin-book
        // date.
        costObject.set("bookdate", row.getDate("bookdate") == null ? row.getDate("bizdate") : row.getDate("bookdate"));
        costObject.set("billstatus", "C");
        costObject.set("bizstatus", "A");
        // ispct is true only when the app number is exactly "pct".
        costObject.set("ispct", "pct".equals(appNum));
        // The name is built from the source and YDHH code-rule parts followed by the rule's
        // rulenumberext. names[0] becomes the number and names[1] the name.
        String[] names = CostObjectHelper.getCostObjectName(costObject, CostObjectEnum.CODE_RULE_SRC.getValue() + ","
                + CostObjectEnum.CODE_RULE_YDHH.getValue() + "," + rule.getString("rulenumberext"));
        String ass = rule.getString("objruleass");
        String nameAss = rule.getString("objrulenameass");
        // A non-empty objruleass is put in front with a hyphen, for example "A01" and "WO-1" give
        // "A01-WO-1"; objrulenameass is applied to the name the same way.
        costObject.set("billno", ass == null || ass.isEmpty() ? names[0] : ass + "-" + names[0]);
        costObject.set("name", nameAss == null || nameAss.isEmpty() ? names[1] : nameAss + "-" + names[1]);
        return costObject;
    }
}
