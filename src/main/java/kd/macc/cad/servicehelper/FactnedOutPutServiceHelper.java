/*
 * Turns audited completion warehouse-entry lines into audited completed-output bills, one bill per
 * line. It queries the source lines and keeps the rows whose own cost center is requested. It
 * removes lines that were already imported through PlannedOutputServiceHelper.importedSourceIds.
 * For each remaining line, it looks up the planned-output bill that was generated from the same
 * production order line and attaches it together with its cost object. Saving, progress and the
 * collection report are done by PlannedOutputServiceHelper.saveImported.
 */
package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.SysParamEnum;

/**
 * 完工产量归集：从完工入库单（im_mdc_mftproorder）引入完工产量单（cad_factnedoutputbill）。
 */
public class FactnedOutPutServiceHelper {

    private static final String ENTITY = "cad_factnedoutputbill";
    private static final String SOURCE = "im_mdc_mftproorder";

    /**
     * 引入已审核完工入库单中成本中心在 costCenterIds 内、还没有完工产量单的分录，每条生成一张已审核的完工产量单（系统内接口导入），
     * 关联其生产工单分录引入的计划产量单及成本核算对象，并生成完工产量归集报告。入库单取自生产组织 manuOrgIds（为空时取核算组织）。
     *
     * @param srcEntryIds 只引入这些入库单分录，为 null 时不限
     * @return 有引入时 type=confirm（msg、colReportId），否则 type=tip 的提示
     */
    public static Map<String, String> importCompletion(Set<Long> srcEntryIds, long orgId, long costAccountId,
                                                       List<Long> costCenterIds, List<Long> manuOrgIds, String appNum,
                                                       String progressId) {
        QFilter filter = new QFilter("billstatus", "=", "C");
        // An empty manuOrgIds limits the query to the accounting org; otherwise the listed
        // manufacturing orgs are used. The list must not be null.
        filter.and(manuOrgIds.isEmpty() ? new QFilter("org", "=", orgId) : new QFilter("org", "in", manuOrgIds));
        filter.and("billentry.costcenter", "in", costCenterIds);
        if (srcEntryIds != null) {
            filter.and("billentry.id", "in", srcEntryIds);
        }
        List<DynamicObject> entries = new ArrayList<>();
        // Sorting by billno keeps the generated bills in source bill order.
        for (DynamicObject row : QueryServiceHelper.query(SOURCE, "billno,org,bizdate,auditdate,billentry.id entryid,"
                + "billentry.material material,billentry.baseqty qty,billentry.costcenter costcenter,"
                + "billentry.warehouse warehouse,billentry.manubillentryid manubillentryid", filter.toArray(), "billno")) {
            // Each returned row's own cost center is checked against the list once more. Only rows
            // whose entry belongs to a requested cost center are kept.
            if (costCenterIds.contains(row.getLong("costcenter"))) {
                entries.add(row);
            }
        }
        // Lines that a completed-output bill of this source type already points to are removed.
        // For example, with entries 11, 12 and 13 where 12 was already imported, only 11 and 13
        // remain, so a rerun creates no duplicates.
        Set<Long> imported = PlannedOutputServiceHelper.importedSourceIds(ENTITY, SOURCE, entries);
        entries.removeIf(entry -> imported.contains(entry.getLong("entryid")));
        PlannedOutputServiceHelper.setProgress(progressId, entries.size(), 0);

        // The source type id is looked up once, outside the loop, and stored as srcbilltype on
        // every bill. importedSourceIds later recognises these bills by the source type number.
        String srcBillType = PlannedOutputServiceHelper.formMetaId(SOURCE);
        List<DynamicObject> bills = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            // The material is read from the cache to get its base unit. It is used without a null
            // check, so the material must exist.
            DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(entry.get("material"), "bd_material");
            // The link goes through the production order entry id that the warehouse line carries.
            // It matches planned-output bills whose source is that id and whose source type is the
            // production order. This runs one query per line.
            QFilter planFilter = new QFilter("sourcebill", "=", entry.getLong("manubillentryid"));
            planFilter.and("srcbilltype.number", "=", "pom_mftorder");
            DynamicObject planned = QueryServiceHelper.queryOne("cad_plannedoutputbill", "id,costobject",
                    planFilter.toArray());
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // The bill number is the source bill number plus the entry id. For example, IN001 with
            // entry 55 gives IN001-55, so each line gets its own number.
            bill.set("billno", entry.getString("billno") + "-" + entry.getLong("entryid"));
            bill.set("billstatus", "C");
            bill.set("appnum", appNum);
            bill.set("org", orgId);
            bill.set("collcostaccount", costAccountId);
            bill.set("costcenter", entry.getLong("costcenter"));
            // manuorg is filled only when the caller scoped the query by manufacturing orgs,
            // whereas wareinorg below always gets the source org.
            bill.set("manuorg", manuOrgIds.isEmpty() ? null : entry.get("org"));
            bill.set("material", material);
            bill.set("baseunit", material.get("baseunit"));
            bill.set("completeqty", entry.getBigDecimal("qty"));
            bill.set("bizdate", entry.getDate("bizdate"));
            // The business date is also used as the booking date.
            bill.set("bookdate", entry.getDate("bizdate"));
            bill.set("warehouse", entry.getLong("warehouse"));
            bill.set("wareinorg", entry.get("org"));
            bill.set("srcauditdate", entry.getDate("auditdate"));
            // Marks the completion type as an in-system interface import.
            bill.set("completetype", SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT.getValue());
            bill.set("srcbilltype", srcBillType);
            bill.set("sourcebill", entry.getLong("entryid"));
            // Without a matching planned-output bill, the bill is still saved, but it has no entry
            // row linking a cost object.
            if (planned != null) {
                DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
                row.set("plannedoutput", planned.getLong("id"));
                row.set("costobject", planned.getLong("costobject"));
                // The single entry row takes the full completed quantity.
                row.set("qty", entry.getBigDecimal("qty"));
            }
            bills.add(bill);
        }
        Map<String, String> result = new HashMap<>(4);
        // Empty here means every line was filtered out or already imported. No report is written
        // in that case.
        if (bills.isEmpty()) {
            result.put("type", "tip");
            result.put("msg", ResManager.loadKDString("没有可引入的完工入库单。", "FactnedOutPutServiceHelper_0",
                    "macc-cad-business"));
            return result;
        }
        return PlannedOutputServiceHelper.saveImported(bills, progressId, String.format(ResManager.loadKDString(
                "成功引入%s张完工产量单，是否查看归集报告？", "FactnedOutPutServiceHelper_1", "macc-cad-business"), bills.size()), CollectObjectEnum.FACTNED_OUT, orgId, appNum);
    }
}
