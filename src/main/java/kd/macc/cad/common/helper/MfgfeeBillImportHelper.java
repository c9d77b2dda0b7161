/*
 * Generates manufacturing-fee bills from source documents. importMfgFeeBillBySys walks each ledger
 * and finds the applicable configuration plans through ImportServiceHelper.getConfigPlanIds. For
 * each enabled collection configuration it calls collect, which reads the configuration's field
 * map, queries the source entity and builds unsaved bills. The resulting bills are de-duplicated
 * by source type and id. The import report is saved, then the bills are saved and submitted in one
 * batch. expenseitemIdToMasterId is a separate lookup from expense item ids to master ids.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.output.ExecuteResult;

/**
 * 制造费用归集单引入辅助
 */
public class MfgfeeBillImportHelper {

    /**
     * 费用项目 id 转为其主数据 id（bd_expenseitem.masterid）；没有主数据 id 的不在结果中。
     */
    public static Map<Long, Long> expenseitemIdToMasterId(List<Long> expenseitemIds) {
        Map<Long, Long> result = new HashMap<>(16);
        // Null or empty input returns an empty map without querying.
        if (expenseitemIds == null || expenseitemIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_expenseitem", "id,masterid",
                new QFilter[] {new QFilter("id", "in", expenseitemIds)})) {
            long masterId = row.getLong("masterid");
            // A master id of 0 is treated as absent, so such items are left out rather than mapped
            // to 0.
            if (masterId != 0L) {
                result.put(row.getLong("id"), masterId);
            }
        }
        return result;
    }

    /**
     * 公式归集：每个成本账簿在其当前期间（params 中以账簿 id 为键），按组织适用的归集配置方案中启用的配置
     * （cad_costcollectconfig，成本单据为 cad_mfgfeebill），从配置的来源单据取本组织、归集范围成本中心内
     * （costCenterIds，空为不限）、业务日期在期间内（期间有起止日期时）的行，按字段映射（sourcefield → costfield）
     * 生成制造费用单并提交；已引入过的来源单据（srcbilltype + srcbillid）不再引入。引入记一张归集报告（params 的 report）。
     */
    public static ExecuteResult importMfgFeeBillBySys(Long orgId, Set<Long> costAccountIds, List<Object> costCenterIds,
                                                      Map<String, Object> params, String progressId) {
        ExecuteResult result = new ExecuteResult();
        String appNum = (String) params.get("appnum");
        List<DynamicObject> bills = new ArrayList<>();
        Set<String> collected = new HashSet<>();
        for (Long costAccountId : costAccountIds) {
            // Precondition: params must hold a Long period id under each ledger's id written as a
            // string. A missing entry cannot be unboxed to long.
            long periodId = (Long) params.get(String.valueOf(costAccountId));
            // Plans are looked up one ledger at a time, so organisation-level plans are matched
            // against this ledger only.
            Set<Long> planIds = ImportServiceHelper.getConfigPlanIds(orgId, Collections.singletonList(costAccountId),
                    "cad_mfgfeebill", appNum, null);
            QFilter planFilter = new QFilter("id", "in", planIds);
            // Only configuration rows with use status "1" are followed. Each configuration is
            // loaded in full because collect needs its source bill and field-map entries.
            planFilter.and("configinfoentity.usestatus", "=", "1");
            for (DynamicObject plan : QueryServiceHelper.query("cad_costconfigplan",
                    "configinfoentity.costconfig costconfig", planFilter.toArray())) {
                DynamicObject config = BusinessDataServiceHelper.loadSingle(plan.getLong("costconfig"),
                        "cad_costcollectconfig");
                for (DynamicObject bill : collect(config, orgId, costAccountId, periodId, costCenterIds, appNum)) {
                    // Set.add returns false for a repeat. So when two ledgers or configurations
                    // reach the same source document, only the first generated bill is kept.
                    if (collected.add(bill.getString("srcbilltype") + "|" + bill.getString("srcbillid"))) {
                        bills.add(bill);
                    }
                }
            }
        }
        // The report is saved before checking for bills, so a report record exists even when
        // nothing was found.
        MfgFeeImportReport report = (MfgFeeImportReport) params.get("report");
        saveReport(report);
        result.setReportId(report.getId());
        if (bills.isEmpty()) {
            result.addFalseInfo("False", ResManager.loadKDString("未找到符合条件的数据。", "MfgfeeBillImportHelper_0",
                    "macc-cad-common"));
            return result;
        }
        // Bills are saved first and then submitted. The success quantity counts all saved bills,
        // while the submit tip counts only those the submit operation accepted, which may be
        // fewer.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        OperationResult submit = OperationServiceHelper.executeOperate("submit", "cad_mfgfeebill",
                bills.toArray(new DynamicObject[0]), OperateOption.create());
        result.setSuccessQty(bills.size());
        result.getSuccessInfo().put("Success", String.format(ResManager.loadKDString("成功生成%s张单据。",
                "MfgfeeBillImportHelper_1", "macc-cad-common"), bills.size()));
        result.setSubmitTip(String.format(ResManager.loadKDString("提交成功%s张。", "MfgfeeBillImportHelper_2",
                "macc-cad-common"), submit.getSuccessPkIds().size()));
        result.setAduitTip("");
        return result;
    }

    /** 记下引入的费用归集报告（cad_mfgfee_report）。 */
    static void saveReport(MfgFeeImportReport report) {
        DynamicObject reportBill = BusinessDataServiceHelper.newDynamicObject("cad_mfgfee_report");
        reportBill.set("id", report.getId());
        reportBill.set("billno", report.getBillNo());
        reportBill.set("org", report.getOrgId());
        reportBill.set("appnum", report.getAppNum());
        reportBill.set("createtime", report.getCreateTime());
        SaveServiceHelper.save(new DynamicObject[]{reportBill});
    }

    /** 一个归集配置从来源单据生成的制造费用单（未保存）。 */
    private static List<DynamicObject> collect(DynamicObject config, Long orgId, Long costAccountId, long periodId,
                                               List<Object> costCenterIds, String appNum) {
        String source = config.getDynamicObject("sourcebill").getString("number");
        Map<String, String> fieldMap = new HashMap<>(16);
        for (DynamicObject row : config.getDynamicObjectCollection("fieldmapentity")) {
            // Keyed by target field, so a later row with the same cost field overwrites an earlier
            // one.
            fieldMap.put(row.getString("costfield"), row.getString("sourcefield"));
        }
        // Filter fields are translated to their mapped source fields. When the configuration does
        // not map org, costcenter or bizdate, the same name is used.
        QFilter filter = new QFilter(fieldMap.getOrDefault("org", "org"), "=", orgId);
        // An empty cost-centre list means no restriction. Ids are converted through toString, so
        // any value whose text is a number works.
        if (!costCenterIds.isEmpty()) {
            List<Long> centers = new ArrayList<>();
            costCenterIds.forEach(id -> centers.add(Long.valueOf(id.toString())));
            filter.and(fieldMap.getOrDefault("costcenter", "costcenter"), "in", centers);
        }
        Date[] range = PeriodHelper.getPeriodStartAndEndTime(periodId);
        // The date window is applied only when the period has both dates. Otherwise all of the
        // organisation's source rows are candidates.
        if (range[0] != null && range[1] != null) {
            filter.and(fieldMap.getOrDefault("bizdate", "bizdate"), ">=", range[0]);
            filter.and(fieldMap.getOrDefault("bizdate", "bizdate"), "<=", range[1]);
        }
        Set<String> imported = new HashSet<>();
        // Source ids already imported into any manufacturing-fee bill for this source type are
        // skipped, whatever the organisation or period. Bills generated earlier in the same run
        // are not in this set, which is why the caller also de-duplicates.
        for (DynamicObject row : QueryServiceHelper.query("cad_mfgfeebill", "srcbillid",
                new QFilter[]{new QFilter("srcbilltype", "=", source)})) {
            imported.add(row.getString("srcbillid"));
        }
        // Only id, billno and the mapped source fields are read, so every mapped field must exist
        // on the source entity.
        String select = "id,billno," + String.join(",", fieldMap.values());
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject src : QueryServiceHelper.query(source, select, filter.toArray(), "id")) {
            if (imported.contains(src.getString("id"))) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_mfgfeebill");
            for (Map.Entry<String, String> field : fieldMap.entrySet()) {
                bill.set(field.getKey(), src.get(field.getValue()));
            }
            // These fixed fields are set after the mapped ones. Any mapping onto org, costaccount,
            // period or the source fields is therefore overwritten by these values.
            bill.set("org", orgId);
            bill.set("costaccount", costAccountId);
            bill.set("period", periodId);
            bill.set("appnum", appNum);
            bill.set("isimport", Boolean.TRUE);
            bill.set("sourcetype", "SYS");
            bill.set("billstatus", "A");
            bill.set("srcbilltype", source);
            bill.set("srcbillid", src.getString("id"));
            bill.set("srcbillnum", src.getString("billno"));
            bills.add(bill);
        }
        return bills;
    }
}
