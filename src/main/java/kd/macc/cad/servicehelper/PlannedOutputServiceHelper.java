/*
 * Imports audited production order lines as audited planned-output bills. It also holds the shared
 * steps that the completed-output and cost object importers use: deduplication against generated
 * bills, source type lookup, saving with progress and the collection report. importPlannedOut
 * filters the lines and removes the imported ones. It then builds one bill per line with its cost
 * object and open quantity, and passes the list to saveImported. Progress goes from total/0 after
 * filtering to total/total after saving.
 */
package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.ProgressHelper;

/**
 * 计划产量归集：从生产工单（pom_mftorder）引入计划产量单（cad_plannedoutputbill）。
 */
public class PlannedOutputServiceHelper {

    private static final String ENTITY = "cad_plannedoutputbill";
    private static final String SOURCE = "pom_mftorder";

    /**
     * 引入已审核生产工单中成本中心在 costCenterIds 内、还没有计划产量单的分录，每条生成一张已审核的计划产量单（来源 "3"），
     * 并生成计划产量归集报告。工单取自生产组织 manuOrgIds（为空时取核算组织）。
     *
     * @param srcEntryIds 只引入这些工单分录，为 null 时不限
     * @return 有引入时 type=confirm（msg、colReportId），否则 type=tip 的提示
     */
    public static Map<String, String> importPlannedOut(long orgId, long costAccountId, List<Long> costCenterIds,
                                                       Set<Long> srcEntryIds, List<Long> manuOrgIds, String appNum,
                                                       String progressId) {
        QFilter filter = new QFilter("billstatus", "=", "C");
        // An empty manuOrgIds limits the query to the accounting org. The list must not be null.
        filter.and(manuOrgIds.isEmpty() ? new QFilter("org", "=", orgId) : new QFilter("org", "in", manuOrgIds));
        filter.and("treeentryentity.costcenter", "in", costCenterIds);
        if (srcEntryIds != null) {
            filter.and("treeentryentity.id", "in", srcEntryIds);
        }
        List<DynamicObject> entries = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(SOURCE, "billno,org,bizdate,treeentryentity.id entryid,"
                + "treeentryentity.material material,treeentryentity.qty qty,treeentryentity.costcenter costcenter",
                filter.toArray(), "billno")) {
            // Rows are checked again by their own cost center, so only entries in a requested cost
            // center are kept.
            if (costCenterIds.contains(row.getLong("costcenter"))) {
                entries.add(row);
            }
        }
        // Removes lines that already have a planned-output bill of this source type, so a repeated
        // import does not create them again.
        Set<Long> imported = importedSourceIds(ENTITY, SOURCE, entries);
        entries.removeIf(entry -> imported.contains(entry.getLong("entryid")));
        setProgress(progressId, entries.size(), 0);

        String srcBillType = formMetaId(SOURCE);
        List<DynamicObject> bills = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            // The material comes back as a string and is parsed to long, so it must be a numeric
            // id.
            DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(
                    Long.parseLong(entry.getString("material")), "bd_material");
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // The bill number is the order number plus the entry id. For example, MO7 with entry
            // 12 gives MO7-12.
            bill.set("billno", entry.getString("billno") + "-" + entry.getLong("entryid"));
            bill.set("billstatus", "C");
            bill.set("appnum", appNum);
            bill.set("accountorg", orgId);
            bill.set("costaccount", costAccountId);
            bill.set("costcenter", entry.getLong("costcenter"));
            // manuorg is set only when the import was scoped by manufacturing orgs.
            bill.set("manuorg", manuOrgIds.isEmpty() ? null : entry.get("org"));
            // The cost object is resolved for each line from the accounting org, cost center and
            // material. When no audited, normal object exists, 0 is stored.
            bill.set("costobject", costObjectId(orgId, entry.getLong("costcenter"), material.getLong("id")));
            bill.set("material", material);
            bill.set("baseunit", material.get("baseunit"));
            bill.set("qty", entry.getBigDecimal("qty"));
            bill.set("bizdate", entry.getDate("bizdate"));
            bill.set("planneddate", entry.getDate("bizdate"));
            // Each bill is stamped with the server time at the moment it is built.
            bill.set("srctransmittime", TimeServiceHelper.now());
            bill.set("source", "3");
            bill.set("srcbilltype", srcBillType);
            bill.set("sourcebill", entry.getLong("entryid"));
            // This must run after qty is set, because the open quantity is derived from qty.
            setOpenQty(bill);
            bills.add(bill);
        }
        Map<String, String> result = new HashMap<>(4);
        // Empty here means every line was filtered out or already imported. No report is saved.
        if (bills.isEmpty()) {
            result.put("type", "tip");
            result.put("msg", ResManager.loadKDString("没有可引入的生产工单。", "PlannedOutputServiceHelper_0",
                    "macc-cad-business"));
            return result;
        }
        return saveImported(bills, progressId, String.format(ResManager.loadKDString(
                "成功引入%s张计划产量单，是否查看归集报告？", "PlannedOutputServiceHelper_1", "macc-cad-business"),
                bills.size()), CollectObjectEnum.PLAN_OUT, orgId, appNum);
    }

    /** 关闭状态为空时设为未关闭（"0"），未完工数量 = 计划数量 - 累计完工入库数量。 */
    public static void setOpenQty(DynamicObject bill) {
        // Null and empty values are treated the same. An existing close status is left unchanged.
        if (bill.getString("closestatu") == null || bill.getString("closestatu").isEmpty()) {
            bill.set("closestatu", "0");
        }
        // For example, qty 100 with totalinqty 30 gives wipqty 70. Both amounts must be non-null
        // for subtract to work.
        bill.set("wipqty", bill.getBigDecimal("qty").subtract(bill.getBigDecimal("totalinqty")));
    }

    /**
     * 保存引入生成的单据，进度记为完成，记一张归集报告；返回 type=confirm、msg 与归集报告 id（colReportId）。
     */
    public static Map<String, String> saveImported(List<DynamicObject> bills, String progressId, String msg,
                                                   CollectObjectEnum colObj, long orgId, String appNum) {
        // All bills are saved in one call before progress and the report are touched, so the
        // report is written only after the save returns.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        // Marks the job as done. For example, 5 bills give 5 of 5.
        setProgress(progressId, bills.size(), bills.size());
        Map<String, String> result = new HashMap<>(4);
        result.put("type", "confirm");
        result.put("msg", msg);
        // The report key comes back as Object and is turned into a string for the result map.
        result.put("colReportId", String.valueOf(saveColReport(colObj, orgId, appNum)));
        return result;
    }

    /**
     * 已由这些源单分录（entryid）生成过的成本单据的源单分录 id。
     */
    static Set<Long> importedSourceIds(String entity, String source, List<DynamicObject> entries) {
        Set<Long> entryIds = new HashSet<>();
        // Collects the candidate entry ids for a single IN query.
        entries.forEach(entry -> entryIds.add(entry.getLong("entryid")));
        QFilter filter = new QFilter("sourcebill", "in", entryIds);
        // Matching on the source type number stops equal ids from another source type from
        // counting as imported.
        filter.and("srcbilltype.number", "=", source);
        Set<Long> imported = new HashSet<>();
        // Only sourcebill is read, so the set holds source entry ids, not the ids of the generated
        // bills.
        for (DynamicObject row : QueryServiceHelper.query(entity, "sourcebill", filter.toArray())) {
            imported.add(row.getLong("sourcebill"));
        }
        return imported;
    }

    /** 单据类型（bos_formmeta）的 id，即表单标识，没有时为 null。 */
    static String formMetaId(String formId) {
        // The metadata is looked up by number, but its id is what srcbilltype stores.
        DynamicObject meta = QueryServiceHelper.queryOne("bos_formmeta", "id",
                new QFilter[]{new QFilter("number", "=", formId)});
        return meta == null ? null : meta.getString("id");
    }

    /** 核算组织、成本中心下该产品已审核、业务状态正常的成本核算对象 id，没有时为 0。 */
    static long costObjectId(long orgId, long costCenterId, long materialId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costcenter", "=", costCenterId);
        filter.and("material", "=", materialId);
        filter.and("billstatus", "=", "C");
        // All five conditions must hold. C and A are the audited and normal status codes named in
        // the method comment.
        filter.and("bizstatus", "=", "A");
        // queryOne returns one row, so only one id is used even when several objects qualify.
        DynamicObject costObject = QueryServiceHelper.queryOne("cad_costobject", "id", filter.toArray());
        return costObject == null ? 0L : costObject.getLong("id");
    }

    /** 保存一张归集报告（cad_colreport），返回其 id。 */
    public static Object saveColReport(CollectObjectEnum colObj, long orgId, String appNum) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("cad_colreport");
        // 归集对象-第几次归集
        report.set("billno", colObj.getObj().toUpperCase() + "-" + (QueryServiceHelper.query("cad_colreport", "id",
                new QFilter[]{new QFilter("colobj", "=", colObj.getObj())}).size() + 1));
        // The number set above is the upper-cased object code plus one more than the count of
        // reports already stored for that object. For example, three earlier reports give the
        // suffix -4.
        report.set("colobj", colObj.getObj());
        report.set("appnum", appNum);
        report.set("org", orgId);
        report.set("coldate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{report});
        // The key is read after save. saveImported turns it into a string with String.valueOf.
        return report.getPkValue();
    }

    public static void setProgress(String progressId, int total, int complete) {
        ProgressParamDto param = ProgressHelper.getProgressParam(progressId);
        // Only an existing progress record is updated. If nothing is stored under progressId, the
        // call does nothing.
        if (param != null) {
            param.setTotal(total);
            param.setComplete(complete);
            ProgressHelper.setProgressParam(progressId, param);
        }
    }
}
