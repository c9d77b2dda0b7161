/*
 * Builds plan fee collection bills (cad_planfeebill) for a set of cost accounts, then saves and
 * submits them. For each account it reads the account's period from params and finds a plan scheme
 * that has that period as an enabled start period. It then runs each applicable collection config
 * through CollConfigBillHelper.collect and stamps every resulting bill with production org,
 * account, scheme, period and app. All bills go through one save call and one submit call. The
 * import report is saved whether or not any bill was produced.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.PlanFeeImportReport;
import kd.macc.cad.common.output.ExecuteResult;

/**
 * 计划费用归集单（cad_planfeebill）引入辅助
 */
public class PlanfeeBillImportHelper {

    private static final String ENTITY = "cad_planfeebill";

    /**
     * 系统引入：每个成本账簿在其当前期间（params 中以账簿 id 为键），该期间须是账簿某个启用的计划方案中启用的计划期间；
     * 按组织适用的归集配置（成本单据为 cad_planfeebill）从来源单据取本组织、成本中心在 costCenterIds 内、业务日期在
     * 期间内的行生成计划费用归集单（CollConfigBillHelper.collect）并提交。
     * 生产组织取 params 的 centerManuMap（成本中心 → 生产组织），没有时取 params 的 manuorg。
     * 引入记一张费用归集报告（cad_mfgfee_report，params 的 report）。
     */
    public static ExecuteResult importPlanFeeBillBySys(Long orgId, Set<Long> costAccountIds, List<Object> costCenterIds,
                                                       Map<String, Object> params, String progressId) {
        ExecuteResult result = new ExecuteResult();
        String appNum = (String) params.get("appnum");
        // Cost center ids arrive as plain objects and are turned into Long through their string
        // form, so a non-numeric id throws NumberFormatException.
        List<Long> centers = new ArrayList<>(costCenterIds.size());
        costCenterIds.forEach(id -> centers.add(Long.valueOf(id.toString())));
        Map<Long, Long> centerManuMap = (Map<Long, Long>) params.get("centerManuMap");
        List<DynamicObject> bills = new ArrayList<>();
        for (Long costAccountId : costAccountIds) {
            // The period is keyed by the account id as a string. A missing key unboxes null and
            // throws NullPointerException.
            long periodId = (Long) params.get(String.valueOf(costAccountId));
            Long schemeId = getPlanScheme(costAccountId, periodId);
            // Accounts whose period is not an enabled plan period of any enabled scheme are
            // skipped without any message.
            if (schemeId == null) {
                continue;
            }
            for (DynamicObject config : CollConfigBillHelper.getConfigs(orgId,
                    Collections.singletonList(costAccountId), ENTITY, appNum)) {
                for (DynamicObject bill : CollConfigBillHelper.collect(ENTITY, config, orgId,
                        Collections.emptyList(), centers, periodId)) {
                    // A bill with no cost center looks up center 0, so unless the map has key 0 it
                    // takes manuorg from params.
                    long center = bill.getDynamicObject("costcenter") == null ? 0L
                            : bill.getDynamicObject("costcenter").getLong("id");
                    Long manuOrg = centerManuMap == null ? null : centerManuMap.get(center);
                    bill.set("manuorg", manuOrg != null ? manuOrg : params.get("manuorg"));
                    bill.set("costaccount", costAccountId);
                    bill.set("planscheme", schemeId);
                    bill.set("period", periodId);
                    bill.set("appnum", appNum);
                    bills.add(bill);
                }
            }
        }
        // The report is saved before the empty check, so a run that yields no bills still records
        // its report.
        MfgfeeBillImportHelper.saveReport((PlanFeeImportReport) params.get("report"));
        if (bills.isEmpty()) {
            result.addFalseInfo("False", ResManager.loadKDString("未找到符合条件的数据。", "PlanfeeBillImportHelper_0",
                    "macc-cad-common"));
            return result;
        }
        // Save runs before submit. The submit result is used only for its count of successful
        // keys, so a bill that saves but fails to submit still counts in successQty.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        OperationResult submit = OperationServiceHelper.executeOperate("submit", ENTITY,
                bills.toArray(new DynamicObject[0]), OperateOption.create());
        result.setSuccess(true);
        result.setSuccessQty(bills.size());
        result.getSuccessInfo().put("Success", String.format(ResManager.loadKDString("成功生成%s张单据。",
                "PlanfeeBillImportHelper_1", "macc-cad-common"), bills.size()));
        result.setSubmitTip(String.format(ResManager.loadKDString("提交成功%s张。", "PlanfeeBillImportHelper_2",
                "macc-cad-common"), submit.getSuccessPkIds().size()));
        result.setAduitTip("");
        return result;
    }

    /** 成本账簿启用的计划方案中，以该期间为启用计划期间的方案；没有时 null。 */
    private static Long getPlanScheme(Long costAccountId, long periodId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("enable", "=", Boolean.TRUE);
        // Schemes are checked in number order and the first match is returned. If two enabled
        // schemes share the period, the first by number is used.
        for (DynamicObject scheme : QueryServiceHelper.query("cad_planscheme", "id", filter.toArray(), "number")) {
            if (PlanFeeAllocHelper.getPlanStartPeriods(scheme.getLong("id")).contains(periodId)) {
                return scheme.getLong("id");
            }
        }
        return null;
    }
}
