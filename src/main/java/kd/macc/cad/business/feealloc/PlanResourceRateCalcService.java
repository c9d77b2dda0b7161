/*
 * Calculates plan resource rates period by period. For each calculation period it sums the fees of
 * confirmed plan basic allocation bills per cost center and drops cost centers that already have
 * an audited rate bill. It then divides each remaining fee by that center's total audited plan
 * resource quantity. Before that it deletes system-generated, unaudited rate bills in the same
 * scope. One rate bill per cost center and period is collected, and all are saved together after
 * the last period. The result is a message with the bill count plus one note per cost center that
 * lacks quantities.
 */
package kd.macc.cad.business.feealloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * 计划资源费率计算：计划方案各计划期间内，成本中心已确认的计划基本生产分配单（cad_planbasicalloc）的费用，
 * 除以该成本中心已审核的计划资源耗用单（cad_planresource）的资源耗用量合计，得到单位资源的计划费率；
 * 每个成本中心、期间生成一张计划资源费率单（cad_resourcplanrate，暂存），分录为各资源的费率。
 */
public class PlanResourceRateCalcService {

    private static final String ENTITY = "cad_resourcplanrate";

    /**
     * Used only for getImportScopeFilter, which builds each entity's scope from the param's
     * current period.
     */
    private final MfgFeeBasicAllocService allocService = new MfgFeeBasicAllocService();

    /**
     * 计算 param 的各计划期间（calcPeriodMap），先删除范围内系统生成、未审核的计划费率单；已有审核的费率单的成本中心不再计算。
     * 返回计算结果提示。
     */
    public String resourceRateCalc(MfgFeeAllocImportParam param, String progressId) {
        // The currency comes from the cost account's calculation policy; if no row is found,
        // newBill writes 0 as the currency.
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency AS currency",
                new QFilter[]{new QFilter("id", "=", param.getCostaccount())});
        List<DynamicObject> bills = new ArrayList<>(16);
        StringBuilder noQty = new StringBuilder();
        for (Map.Entry<Long, String> period : param.getCalcPeriodMap().entrySet()) {
            // Mutates the caller's param so every scope filter below uses this period; after the
            // call param holds the last period's id.
            param.setPeriod(period.getKey());
            QFilter fee = allocService.getImportScopeFilter(param, "cad_planbasicalloc");
            fee.and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
            Map<Long, BigDecimal> fees = new LinkedHashMap<>(16);
            Map<Long, String> names = new LinkedHashMap<>(16);
            for (DynamicObject row : QueryServiceHelper.query("cad_planbasicalloc",
                    "costcenter,costcenter.name costcentername,amount", fee.toArray(), "costcenter")) {
                // Several plan basic allocation bills of one cost center are summed; names keeps
                // the last name read per center.
                fees.merge(row.getLong("costcenter"), row.getBigDecimal("amount"), BigDecimal::add);
                names.put(row.getLong("costcenter"), row.getString("costcentername"));
            }
            QFilter rateScope = allocService.getImportScopeFilter(param, ENTITY);
            // The copy lets the delete filter and the audited-bill filter grow separately from the
            // same scope.
            QFilter old = rateScope.copy();
            old.and("sourcetype", "=", "SYS");
            old.and("billstatus", "!=", "C");
            // Old system-generated bills that are not audited ("C") are removed before new ones
            // are built, so rerunning does not duplicate them.
            DeleteServiceHelper.delete(ENTITY, old.toArray());
            rateScope.and("billstatus", "=", "C");
            // Cost centers with an audited rate bill are taken out of fees so they get neither a
            // new bill nor a missing-quantity note.
            for (DynamicObject row : QueryServiceHelper.query(ENTITY, "costcenter", rateScope.toArray())) {
                fees.remove(row.getLong("costcenter"));
            }
            // Read inside the loop because param's period has just changed.
            Map<Long, Map<Long, BigDecimal>> qtys = getResourceQtys(param);
            for (Map.Entry<Long, BigDecimal> costCenterFee : fees.entrySet()) {
                Map<Long, BigDecimal> resources = qtys.get(costCenterFee.getKey());
                BigDecimal total = resources == null ? BigDecimal.ZERO
                        : resources.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                // A missing map, zero or negative total adds a note for this period and cost
                // center instead of a bill.
                if (total.signum() <= 0) {
                    noQty.append(String.format(ResManager.loadKDString("%1$s成本中心“%2$s”没有计划资源耗用量。",
                            "PlanResourceRateCalcService_1", "macc-cad-business"), period.getValue(),
                            names.get(costCenterFee.getKey())));
                    continue;
                }
                // Four decimals, half up: a fee of 1000 over quantities 300 and 100 gives 1000 /
                // 400 = 2.5000.
                BigDecimal rate = costCenterFee.getValue().divide(total, 4, RoundingMode.HALF_UP);
                bills.add(newBill(param, costCenterFee.getKey(), costAccount, resources, rate));
            }
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        // The count covers bills from all periods; the notes are appended after it without a
        // separator.
        return String.format(ResManager.loadKDString("计划费率计算完成，生成%s张计划费率单。", "PlanResourceRateCalcService_0",
                "macc-cad-business"), bills.size()) + noQty;
    }

    /** 范围内已审核的计划资源耗用单：成本中心 -> 资源 -> 耗用量合计。 */
    private Map<Long, Map<Long, BigDecimal>> getResourceQtys(MfgFeeAllocImportParam param) {
        QFilter filter = allocService.getImportScopeFilter(param, "cad_planresource");
        filter.and("billstatus", "=", "C");
        Map<Long, Map<Long, BigDecimal>> qtys = new LinkedHashMap<>(16);
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_planresource",
                "costcenter,entryentity.resource resource,entryentity.qty qty", filter.toArray(), "costcenter");
        for (DynamicObject row : rows) {
            // Rows without a resource or with a null quantity are skipped; several rows for one
            // resource are summed.
            if (row.getLong("resource") != 0L && row.getBigDecimal("qty") != null) {
                qtys.computeIfAbsent(row.getLong("costcenter"), k -> new LinkedHashMap<>(8))
                        .merge(row.getLong("resource"), row.getBigDecimal("qty"), BigDecimal::add);
            }
        }
        return qtys;
    }

    private DynamicObject newBill(MfgFeeAllocImportParam param, long costCenter, DynamicObject costAccount,
            Map<Long, BigDecimal> resources, BigDecimal rate) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        bill.set("billno", CodeRuleServiceHelper.getNumber(ENTITY, bill, ""));
        bill.set("org", param.getOrg());
        bill.set("costaccount", param.getCostaccount());
        bill.set("planscheme", param.getPlanscheme());
        bill.set("period", param.getPeriod());
        bill.set("costcenter", costCenter);
        bill.set("currency", costAccount == null ? 0L : costAccount.getLong("currency"));
        bill.set("appnum", param.getAppnum());
        bill.set("sourcetype", "SYS");
        bill.set("billstatus", "A");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // One row per resource found for the center, each holding the same center-wide rate in
        // amount; quantities are not stored.
        for (Long resource : resources.keySet()) {
            DynamicObject row = rows.addNew();
            row.set("resource", resource);
            row.set("amount", rate);
        }
        return bill;
    }
}
