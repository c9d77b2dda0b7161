/*
 * Builds and runs basic production allocation bills, one per cost center; the inherited allocBill
 * spreads each header amount over cost-object entries. pool collects the amount per cost center
 * from audited fee bills of allocation type C. It adds the amounts that confirmed non-production
 * and auxiliary production bills of the same period assign to centers with org duty 4. Import then
 * adds one entry per cost-object line of the center's allocation standard and saves the bills,
 * while validation runs pool again only to check that those lines exist. The period-keyed methods
 * loop the inherited allocate, confirm and unconfirm over each period's ids and merge the
 * messages.
 */
package kd.macc.cad.business.feealloc;

import java.math.BigDecimal;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/**
 * 基本生产分配：把基本生产成本中心归集的费用（本中心的基本生产费用，加上已确认的非生产、辅助生产分配转入的费用）
 * 按分配标准分摊到成本对象（entryentity.entrycostcenter + costobject）。
 */
public class MfgFeeBasicAllocService extends MfgFeeAllocBaseService {

    @Override
    protected String getEntityId() {
        return "cad_basicalloc";
    }

    @Override
    protected String getPlanEntityId() {
        return "cad_planbasicalloc";
    }

    /**
     * 辅助生产分配单是否尚未全部确认：范围内有未确认的辅助生产分配单时为 true（调用方据此拦截引入）。
     */
    public boolean getAuxProdBillIsAllConfirm(MfgFeeAllocImportParam param) {
        // No cost-center list applies here; the whole organisation, cost account and period is
        // checked.
        return isHasNotConfirmBill(param, param.getPlanscheme() != null ? "cad_planauxprodalloc" : "cad_auxprodalloc");
    }

    /**
     * 每个有待分配费用的成本中心都须有含成本对象的分配标准；缺少的记入 errorInfo，返回第一条（都有时为 null）。
     */
    public String validateAllocStand(MfgFeeAllocImportParam param, Set<String> errorInfo) {
        // pool builds fresh, unsaved bills from the current data each time, so validation repeats
        // the same queries the import runs.
        for (DynamicObject bill : pool(param).values()) {
            if (getCostObjectLines(bill).isEmpty()) {
                errorInfo.add(String.format(ResManager.loadKDString("成本中心“%s”没有维护到成本对象的分配标准。",
                        "MfgFeeBasicAllocService_0", "macc-cad-business"), bill.getString("costcenter.name")));
            }
        }
        // The returned message is the first in the set's own iteration order. Entries the caller
        // added beforehand count too, so the result can be non-null even when every center here
        // has lines.
        return errorInfo.isEmpty() ? null : errorInfo.iterator().next();
    }

    /**
     * 删除引入范围内未确认的基本生产分配单（isPlan 为真时为计划的），及同期未确认的成本中心内分配单；
     * 给了计划方案时只删该方案的计划基本生产分配单。
     */
    public void delRelateBills(MfgFeeAllocImportParam param, boolean isPlan) {
        if (param.getPlanscheme() != null) {
            deleteUnconfirmed(param, getPlanEntityId());
        } else {
            // isPlan chooses which entity is deleted; the downstream entity is cad_mfgfeeallocco
            // in both cases.
            deleteUnconfirmed(param, isPlan ? getPlanEntityId() : getEntityId(), "cad_mfgfeeallocco");
        }
    }

    /** 计划成本引入（按计划方案、期间），结果带上期间名称。 */
    public ExecuteResult doImport(MfgFeeAllocImportParam param, String progressId, String periodName, int index) {
        // Delegates to the import, which picks actual or plan bills from the parameter's plan
        // scheme, and only adds the period name.
        ExecuteResult result = pooBillAndNonProdAndAuxImport(param, progressId);
        result.setPeriodName(periodName);
        return result;
    }

    /** 分配所选的计划基本生产分配单（只分配该计划方案的）。 */
    public MfgAllocResult doAllocByPlanPeriod(List<Long> ids, String appId, String progressId, boolean isPlan,
            long planSchemeId) {
        return doAlloc(ids, appId, progressId, isPlan, planSchemeId);
    }

    /** 确认各期间的单据；不能确认的单据的提示记入结果。 */
    public MfgAllocResult doConfirmByPlanPeriod(Map<Long, List<Long>> periodIdMap, String appId, String progressId,
            boolean isPlan) {
        MfgAllocResult result = new MfgAllocResult();
        // Each period's ids are confirmed in a separate call, in the map's iteration order, and
        // their refusal messages are appended in that order.
        for (List<Long> ids : periodIdMap.values()) {
            result.getVerifyMsgs().addAll(doSelectConfirm(ids, appId, isPlan ? getPlanEntityId() : getEntityId()));
        }
        return result;
    }

    /** 反确认各期间的单据；不能反确认的单据的提示记入结果。 */
    public MfgAllocResult doUnConfirmByPlanPeriod(Map<Long, List<Long>> periodIdMap, String appId,
            String progressId, boolean isPlan) {
        MfgAllocResult result = new MfgAllocResult();
        for (List<Long> ids : periodIdMap.values()) {
            result.getVerifyMsgs().addAll(doSelectUnConfirm(ids, appId, isPlan ? getPlanEntityId() : getEntityId()));
        }
        return result;
    }

    /** 所选单据的 id 与期间（period）。 */
    public DataSet getBasicProdBillByDs(List<Long> ids, String entityId) {
        return QueryServiceHelper.queryDataSet("getBasicProdBillByDs", entityId, "id,period",
                new QFilter[] {new QFilter("id", "in", ids)}, "id");
    }

    /**
     * 引入：每个成本中心一张基本生产分配单，金额为本中心已审核的基本生产费用（分配类型 C），
     * 加上已确认的非生产、辅助生产分配分到本中心的金额；来源含本中心费用时来源类型为 A，否则为 B。
     */
    public ExecuteResult pooBillAndNonProdAndAuxImport(MfgFeeAllocImportParam param, String progressId) {
        Map<Long, DynamicObject> bills = pool(param);
        for (DynamicObject bill : bills.values()) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            // A center whose standard has no cost-object lines is still saved, with no entries;
            // its later allocation fails because the standard total is 0.
            for (DynamicObject line : getCostObjectLines(bill)) {
                DynamicObject row = rows.addNew();
                row.set("entrycostcenter", bill.get("costcenter"));
                row.set("costobject", line.getLong("costobject"));
                row.set("allocvalue", line.getBigDecimal("allocvalue"));
            }
        }
        // All bills are saved together, and the count is the number of cost centers pooled.
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        ExecuteResult result = new ExecuteResult();
        result.setSuccessQty(bills.size());
        return result;
    }

    /** 按成本中心汇总待分配的费用，得到各中心的新单据（未含分录）。 */
    private Map<Long, DynamicObject> pool(MfgFeeAllocImportParam param) {
        Map<Long, DynamicObject> bills = new LinkedHashMap<>(16);
        boolean isPlan = param.getPlanscheme() != null;
        String feeEntity = isPlan ? "cad_planfeebill" : "cad_mfgfeebill";
        QFilter fees = getImportScopeFilter(param, feeEntity);
        // Only audited fees of type C within the import scope are pooled directly.
        fees.and("allocmold", "=", "C");
        fees.and("billstatus", "=", "C");
        fees.and("appnum", "=", param.getAppnum());
        for (DynamicObject fee : QueryServiceHelper.query(feeEntity, "id,costcenter,totalamount",
                fees.toArray(), "costcenter,id")) {
            DynamicObject bill = add(bills, param, fee.getLong("costcenter"), fee.getBigDecimal("totalamount"));
            // Every fee marks its bill with source type A. Bills created only through addAllocated
            // keep the B that add sets.
            bill.set("srcbilltype", "A");
            DynamicObject src = bill.getDynamicObjectCollection("srcbillentry").addNew();
            src.set("srcbill", fee.getLong("id"));
            src.set("type", "C");
        }
        // Unlike the fees, allocated amounts are read with no cost-center condition, so they can
        // create bills for centers outside the import scope as long as those centers have duty 4.
        QFilter confirmed = new QFilter("org", "=", param.getOrg());
        confirmed.and("costaccount", "=", param.getCostaccount());
        confirmed.and("period", "=", param.getPeriod());
        confirmed.and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        if (isPlan) {
            confirmed.and("planscheme", "=", param.getPlanscheme());
        }
        // Each result row is one allocation entry, giving the beneficiary center and its allocated
        // amount.
        for (DynamicObject row : QueryServiceHelper.query(isPlan ? "cad_plannonprodalloc" : "cad_nonprodalloc",
                "entryentity.benefcostcenter costcenter,entryentity.allocamt amount", confirmed.toArray())) {
            addAllocated(bills, param, row);
        }
        // Each result row is one beneficiary row of an auxiliary bill, giving its center and its
        // total allocated amount.
        for (DynamicObject row : QueryServiceHelper.query(isPlan ? "cad_planauxprodalloc" : "cad_auxprodalloc",
                "comentity.comsubentity.subcostcenter costcenter,comentity.comsubentity.subamt amount",
                confirmed.toArray())) {
            addAllocated(bills, param, row);
        }
        return bills;
    }

    /** 分配转入的金额只计入基本生产成本中心（职能 4）。 */
    private void addAllocated(Map<Long, DynamicObject> bills, MfgFeeAllocImportParam param, DynamicObject row) {
        long costCenter = row.getLong("costcenter");
        // Rows without a cost center or with a zero amount are skipped, so they create no empty
        // bills. Each remaining row costs one existence query against bos_costcenter.
        if (costCenter != 0L && row.getBigDecimal("amount").signum() != 0 && QueryServiceHelper.exists(
                "bos_costcenter", new QFilter[] {new QFilter("id", "=", costCenter), new QFilter("orgduty", "=", "4")})) {
            add(bills, param, costCenter, row.getBigDecimal("amount"));
        }
    }

    private DynamicObject add(Map<Long, DynamicObject> bills, MfgFeeAllocImportParam param, long costCenter,
            BigDecimal amount) {
        // A new bill starts at amount zero so that the addition below also works for its first
        // contribution.
        DynamicObject bill = bills.computeIfAbsent(costCenter, k -> {
            DynamicObject created = BusinessDataServiceHelper.newDynamicObject(
                    param.getPlanscheme() != null ? getPlanEntityId() : getEntityId());
            if (param.getPlanscheme() != null) {
                created.set("planscheme", param.getPlanscheme());
            }
            created.set("org", param.getOrg());
            created.set("costaccount", param.getCostaccount());
            created.set("period", param.getPeriod());
            created.set("costcenter", costCenter);
            created.set("appnum", param.getAppnum());
            created.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
            created.set("billstatus", "A");
            created.set("srcbilltype", "B");
            created.set("amount", BigDecimal.ZERO);
            return created;
        });
        // Amounts accumulate per center: for example, a fee of 300, non-production 50 and
        // auxiliary 20 to the same center give 370.
        bill.set("amount", bill.getBigDecimal("amount").add(amount));
        return bill;
    }

    /** 成本中心分配标准中到成本对象的行：成本对象 costobject、标准值 allocvalue。 */
    private DynamicObjectCollection getCostObjectLines(DynamicObject bill) {
        QFilter std = new QFilter("org", "=", bill.getLong("org.id"));
        std.and("costcenter", "=", bill.getLong("costcenter.id"));
        // Only standard entries that name a cost object are returned, matched by organisation and
        // cost center with no period condition.
        std.and("entryentity.costobject", "!=", 0L);
        return QueryServiceHelper.query("sca_mfgfeeallocstdnew",
                "entryentity.costobject costobject,entryentity.allocvalue allocvalue", std.toArray());
    }
}
