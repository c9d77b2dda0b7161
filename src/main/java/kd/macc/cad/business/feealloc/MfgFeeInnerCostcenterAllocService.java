/*
 * Builds inner cost center allocation bills (cad_mfgfeeallocco) from confirmed basic production
 * allocation lines, and exposes deletion and allocation by handing this entity to the base
 * service's deleteUnconfirmed and doAlloc. The import makes one bill per beneficiary cost center.
 * Each bill gets one entry row per basic allocation line, with the cost object and its amount, and
 * one source row per distinct basic allocation bill. The header amount is the sum of the rows.
 */
package kd.macc.cad.business.feealloc;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/**
 * 成本中心内分配：把受益成本中心归集的费用分摊到其成本对象（entryentity.costobject）。没有计划成本版本。
 */
public class MfgFeeInnerCostcenterAllocService extends MfgFeeAllocBaseService {

    @Override
    protected String getEntityId() {
        return "cad_mfgfeeallocco";
    }

    /**
     * The plan entity is the same as the actual entity, so plan-side lookups in the base service
     * hit cad_mfgfeeallocco too.
     */
    @Override
    protected String getPlanEntityId() {
        return getEntityId();
    }

    public MfgAllocResult doAlloc(List<Long> ids, String appId, String progressId) {
        // Delegates to the base overload with false and 0L as the last two arguments.
        return doAlloc(ids, appId, progressId, false, 0L);
    }

    /** 删除引入范围内未确认的成本中心内分配单。 */
    public void deleteInnerCostcenterBills(MfgFeeAllocImportParam param) {
        deleteUnconfirmed(param, getEntityId());
    }

    /**
     * 引入：已确认的基本生产分配单分到各成本对象的金额，按受益成本中心汇总成成本中心内分配单（未分配），
     * 分录为成本对象，标准值为分到的金额；来源记下基本生产分配单（srcexpentry）。
     */
    public ExecuteResult feeAllocInnerCostcenterImport(MfgFeeAllocImportParam param, String progressId) {
        // Scope is the param's org, cost account and period, and only basic allocation bills in
        // the confirmed allocation status are read.
        QFilter filter = new QFilter("org", "=", param.getOrg());
        filter.and("costaccount", "=", param.getCostaccount());
        filter.and("period", "=", param.getPeriod());
        filter.and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        Map<Long, DynamicObject> bills = new LinkedHashMap<>(16);
        Set<String> srcKeys = new HashSet<>(16);
        // Each result row is one entry line of a basic allocation bill, flattened with its header
        // id and ordered by that id.
        for (DynamicObject line : QueryServiceHelper.query("cad_basicalloc", "id,entryentity.entrycostcenter costcenter,"
                + "entryentity.costobject costobject,entryentity.allocamt allocamt", filter.toArray(), "id")) {
            BigDecimal amount = line.getBigDecimal("allocamt");
            // Lines with no cost center (0) or a zero amount add neither a row nor a source entry,
            // and cannot create a bill on their own.
            if (line.getLong("costcenter") == 0L || amount.signum() == 0) {
                continue;
            }
            // The LinkedHashMap keeps bills in the order their cost center first appears; the bill
            // is created from the first qualifying line of that center.
            DynamicObject bill = bills.computeIfAbsent(line.getLong("costcenter"), cc -> newBill(param, cc));
            // The header total accumulates across rows, e.g. lines of 100 and 50 for one center
            // give two rows and an amount of 150.
            bill.set("amount", bill.getBigDecimal("amount").add(amount));
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("costobject", line.getLong("costobject"));
            row.set("allocvalue", amount);
            // Key is cost center plus source bill id: a basic allocation bill with three lines for
            // the same center adds only one srcexpentry row to that center's bill.
            if (srcKeys.add(line.getLong("costcenter") + "_" + line.getLong("id"))) {
                DynamicObject src = bill.getDynamicObjectCollection("srcexpentry").addNew();
                src.set("expbillid", line.getLong("id"));
                src.set("srctype", "B");
            }
        }
        // All bills are saved in one batch; with no qualifying lines an empty array is saved and
        // the success count is 0.
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        ExecuteResult result = new ExecuteResult();
        result.setSuccessQty(bills.size());
        return result;
    }

    /**
     * Amount starts at zero so the add in the import loop works on the first row; bills start
     * unallocated with billstatus "A".
     */
    private DynamicObject newBill(MfgFeeAllocImportParam param, long costCenter) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(getEntityId());
        bill.set("org", param.getOrg());
        bill.set("costaccount", param.getCostaccount());
        bill.set("period", param.getPeriod());
        bill.set("benefcostcenter", costCenter);
        bill.set("appnum", param.getAppnum());
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        bill.set("billstatus", "A");
        bill.set("amount", BigDecimal.ZERO);
        return bill;
    }
}
