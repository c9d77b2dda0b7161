/*
 * Shares a header amount over entry rows in proportion to their standard values, and drives the
 * allocate, confirm and unconfirm steps for one kind of allocation bill. Subclasses supply the
 * actual and plan entity ids. Allocation loads each bill, skips confirmed ones, calls the
 * overridable allocBill and saves the bill when that succeeds. Confirm and unconfirm move the
 * allocation status between allocated and confirmed; unconfirm also deletes the unconfirmed
 * downstream bills listed in LOWER_ENTITIES. Import groups audited fee bills into new unallocated
 * bills and hands each group total to fillBill for a subclass to fill in, while the remaining
 * helpers build QFilter scopes from organisation, cost account, period, optional plan scheme and
 * cost-center lists and only test whether matching bills exist.
 */
package kd.macc.cad.business.feealloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 制造费用分配单的公共处理：按分录的分配标准（allocvalue）把表头费用（amount）分摊到分录（allocamt），
 * 以及按核算组织、成本账簿、期间、成本中心查询上下游分配单。
 */
public abstract class MfgFeeAllocBaseService {

    /** 反确认时一并删除的下游分配单（同期未确认的）：非生产、辅助生产、基本生产分配单各自的下游。 */
    private static final Map<String, String[]> LOWER_ENTITIES = Map.of(
            "cad_nonprodalloc", new String[] {"cad_auxprodalloc", "cad_basicalloc", "cad_mfgfeeallocco"},
            "cad_auxprodalloc", new String[] {"cad_basicalloc", "cad_mfgfeeallocco"},
            "cad_basicalloc", new String[] {"cad_mfgfeeallocco"});

    /** 实际成本的分配单实体 */
    protected abstract String getEntityId();

    /** 计划成本的分配单实体 */
    protected abstract String getPlanEntityId();

    /**
     * 分配指定单据：已确认的单据不再分配；分配标准合计不为正的单据分配失败、保持未分配。
     *
     * @param isPlan 是否计划成本分配单；为真且给了计划方案（planSchemeId 非 0）时只分配该方案的单据
     */
    public MfgAllocResult doAlloc(List<Long> ids, String appId, String progressId, boolean isPlan,
            long planSchemeId) {
        // Counts one success for each bill that is allocated and saved, and one failure for each
        // confirmed bill or bill whose allocBill returns false. An id list that CadEmptyUtils
        // reports as empty returns zero counts without any query.
        MfgAllocResult result = new MfgAllocResult();
        if (CadEmptyUtils.isEmpty(ids)) {
            return result;
        }
        // A planSchemeId of 0 means no scheme restriction; for actual-cost bills the scheme is
        // ignored even when it is non-zero.
        String entityId = isPlan ? getPlanEntityId() : getEntityId();
        QFilter filter = new QFilter("id", "in", ids);
        if (isPlan && planSchemeId != 0L) {
            filter.and("planscheme", "=", planSchemeId);
        }
        // Ids that do not match the filter never reach the counters, so successQty plus failQty
        // can be less than the number of ids passed in.
        for (Object id : QueryServiceHelper.queryPrimaryKeys(entityId, filter.toArray(), null, -1)) {
            // Each bill is loaded in full and saved on its own, so an error partway through leaves
            // the earlier bills saved.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entityId);
            // The status check comes first and && short-circuits, so a confirmed bill is never
            // touched in memory. A bill that fails allocation is not saved, so any rows allocBill
            // wrote before failing are not persisted.
            if (!ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(bill.getString("allocstatus")) && allocBill(bill)) {
                SaveServiceHelper.save(new DynamicObject[] {bill});
                result.setSuccessQty(result.getSuccessQty() + 1);
            } else {
                result.setFailQty(result.getFailQty() + 1);
            }
        }
        return result;
    }

    /** 分配各范围（引入范围）内未确认的单据，结果合并。 */
    public MfgAllocResult doAlloc(List<MfgFeeAllocImportParam> params, String progressId, boolean isPlan) {
        // Each import scope is queried separately and its unconfirmed ids go to the id-based
        // doAlloc with planSchemeId 0, so the scheme restriction comes only from
        // getImportScopeFilter. The counts of all scopes are summed, and a bill that falls in two
        // overlapping scopes is allocated and counted twice.
        MfgAllocResult result = new MfgAllocResult();
        String entityId = isPlan ? getPlanEntityId() : getEntityId();
        for (MfgFeeAllocImportParam param : params) {
            QFilter filter = getImportScopeFilter(param, entityId);
            filter.and("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
            List<Long> ids = new ArrayList<>();
            for (Object id : QueryServiceHelper.queryPrimaryKeys(entityId, filter.toArray(), null, -1)) {
                ids.add((Long) id);
            }
            // The scope's appnum is passed in the position where the other overload takes appId.
            MfgAllocResult one = doAlloc(ids, param.getAppnum(), progressId, isPlan, 0L);
            result.setSuccessQty(result.getSuccessQty() + one.getSuccessQty());
            result.setFailQty(result.getFailQty() + one.getFailQty());
        }
        return result;
    }

    /** 确认已分配的单据（分配状态、单据状态为已确认）；其他单据不处理，返回其提示。 */
    public List<String> doSelectConfirm(List<Long> ids, String appId, String entityId) {
        // Only bills that are currently allocated move to confirmed, with bill status C. No
        // downstream entities are given, so confirming deletes nothing.
        return changeStatus(ids, entityId, ScaAllocEnum.ALLOCSTATUS_ALLOC, ScaAllocEnum.ALLOCSTATUS_CONFIRM, "C",
                ResManager.loadKDString("单据%s未分配，不能确认。", "MfgFeeAllocBaseService_0", "macc-cad-business"));
    }

    /**
     * 反确认已确认的单据（回到已分配、暂存），并删除其核算组织、成本账簿、期间下未确认的下游分配单；
     * 其他单据不处理，返回其提示。
     */
    public List<String> doSelectUnConfirm(List<Long> ids, String appId, String entityId) {
        // Entity ids absent from LOWER_ENTITIES, such as the plan entities and cad_mfgfeeallocco,
        // get an empty array, so unconfirming them deletes no downstream bills.
        return changeStatus(ids, entityId, ScaAllocEnum.ALLOCSTATUS_CONFIRM, ScaAllocEnum.ALLOCSTATUS_ALLOC, "A",
                ResManager.loadKDString("单据%s未确认，不能反确认。", "MfgFeeAllocBaseService_1", "macc-cad-business"),
                LOWER_ENTITIES.getOrDefault(entityId, new String[0]));
    }

    private List<String> changeStatus(List<Long> ids, String entityId, ScaAllocEnum from, ScaAllocEnum to,
            String billStatus, String refusal, String... lowerEntities) {
        // Bills are loaded with only the listed fields. Ids that no longer exist are simply absent
        // and produce neither a change nor a message.
        List<String> errors = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityId,
                "billno,allocstatus,billstatus,org,costaccount,period", new QFilter("id", "in", ids).toArray())) {
            // A bill that is not in the from status is left as it is and reported through the
            // refusal format, whose %s receives the bill number.
            if (!from.getValue().equals(bill.getString("allocstatus"))) {
                errors.add(String.format(refusal, bill.getString("billno")));
                continue;
            }
            bill.set("allocstatus", to.getValue());
            bill.set("billstatus", billStatus);
            // Each bill is saved before its downstream deletes run, and separately from the other
            // bills, so an error later in the loop keeps the bills already changed.
            SaveServiceHelper.save(new DynamicObject[] {bill});
            for (String lowerEntity : lowerEntities) {
                // The scheme argument is null here, so the delete matches on organisation, cost
                // account and period with no plan-scheme or cost-center condition. Several bills
                // of one period repeat the same delete.
                DeleteServiceHelper.delete(lowerEntity, getLowerUnconfirmedFilter(bill.getLong("org.id"),
                        bill.getLong("costaccount.id"), bill.getLong("period.id"), null).toArray());
            }
        }
        return errors;
    }

    /** 表头费用按分录的分配标准分摊；分配后状态为已分配。 */
    protected boolean allocBill(DynamicObject bill) {
        // share writes nothing when it returns false, so a failed bill keeps its entries and its
        // previous status.
        if (!share(bill.getBigDecimal("amount"), bill.getDynamicObjectCollection("entryentity"), "allocvalue",
                "allocamt")) {
            return false;
        }
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        return true;
    }

    /** 金额按各行标准（valueField）占比写入 amtField，保留两位，尾差计入最后一行；标准合计不为正时不分摊。 */
    public static boolean share(BigDecimal amount, DynamicObjectCollection rows, String valueField,
            String amtField) {
        // Example: an amount of 100 over values 1, 1, 1 gives a total of 3 and rows of 33.33 and
        // 33.33. The last row then takes 100 − 66.66 = 33.34, so the parts always add up exactly
        // to the amount.
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(row.getBigDecimal(valueField));
        }
        // A zero or negative total, which includes an empty row list, stops before any row is
        // written. Individual negative values are accepted as long as the total is positive.
        if (total.signum() <= 0) {
            return false;
        }
        BigDecimal rest = amount;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // The last row gets the running remainder instead of its own rounded share, which
            // absorbs the rounding difference.
            BigDecimal part = i == rows.size() - 1 ? rest
                    : amount.multiply(row.getBigDecimal(valueField)).divide(total, 2, RoundingMode.HALF_UP);
            row.set(amtField, part);
            rest = rest.subtract(part);
        }
        return true;
    }

    /** 同一核算组织、成本账簿、期间（及成本中心范围）下，某实体是否有该分配状态的单据。 */
    public boolean isBillHasLowerData(MfgFeeAllocImportParam param, String entityId, String allocStatus) {
        // Unlike the import scope, this scope limits cost centers by the beneficiary ids in the
        // parameter, not by the import ids.
        QFilter filter = getScopeFilter(param, entityId);
        filter.and("allocstatus", "=", allocStatus);
        return QueryServiceHelper.exists(entityId, filter.toArray());
    }

    /** 同一范围下，某实体是否有该分配状态的单据（同 isBillHasLowerData）。 */
    public boolean isBillHasData(MfgFeeAllocImportParam param, String entityId, String allocStatus) {
        return isBillHasLowerData(param, entityId, allocStatus);
    }

    /** 同一范围下，某实体是否有处于这些分配状态之一的单据。 */
    public boolean isBillHasData(MfgFeeAllocImportParam param, String entityId, String[] allocStatus) {
        QFilter filter = getScopeFilter(param, entityId);
        filter.and("allocstatus", "in", Arrays.asList(allocStatus));
        return QueryServiceHelper.exists(entityId, filter.toArray());
    }

    /** 同一核算组织、成本账簿、期间（及成本中心范围）下，某实体是否有单据。 */
    public boolean isBillHasData(MfgFeeAllocImportParam param, String entityId) {
        // There is no status condition here, so a bill in any status counts.
        return QueryServiceHelper.exists(entityId, getScopeFilter(param, entityId).toArray());
    }

    /** 同一核算组织、成本账簿、期间下，某实体是否有未确认的单据。 */
    public boolean isHasNotConfirmBill(MfgFeeAllocImportParam param, String entityId) {
        // This check ignores every cost-center list in the parameter and looks at the whole
        // organisation, cost account and period.
        QFilter filter = new QFilter("org", "=", param.getOrg());
        filter.and("costaccount", "=", param.getCostaccount());
        filter.and("period", "=", param.getPeriod());
        if (param.getPlanscheme() != null) {
            filter.and("planscheme", "=", param.getPlanscheme());
        }
        filter.and("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        return QueryServiceHelper.exists(entityId, filter.toArray());
    }

    /** 同一范围下，某实体是否有已生成凭证（vouchernum 非空）的单据。 */
    public boolean isBillGenVounums(MfgFeeAllocImportParam param, String entityId) {
        QFilter filter = getScopeFilter(param, entityId);
        filter.and("vouchernum", "!=", "");
        return QueryServiceHelper.exists(entityId, filter.toArray());
    }

    /** 引入范围（页面选定的成本中心、生产组织对应的成本中心）内，某实体是否有单据；给了分配状态时只看该状态。 */
    public boolean isBillHasDataFilterByCostCenter(MfgFeeAllocImportParam param, String entityId,
            String allocStatus) {
        // A null allocStatus drops the status condition, so bills in any status count.
        QFilter filter = getImportScopeFilter(param, entityId);
        if (allocStatus != null) {
            filter.and("allocstatus", "=", allocStatus);
        }
        return QueryServiceHelper.exists(entityId, filter.toArray());
    }

    /** 引入范围内，某实体是否有已生成凭证的单据。 */
    public boolean isBillGenVounumsFilterByCostCenter(MfgFeeAllocImportParam param, String entityId) {
        QFilter filter = getImportScopeFilter(param, entityId);
        filter.and("vouchernum", "!=", "");
        return QueryServiceHelper.exists(entityId, filter.toArray());
    }

    /**
     * 删除引入范围内未确认的单据（entityId），以及同期未确认的下游分配单（lowerEntities）。
     */
    protected void deleteUnconfirmed(MfgFeeAllocImportParam param, String entityId, String... lowerEntities) {
        // Only unconfirmed bills of the main entity are removed, and only within the import scope,
        // including its cost-center limits.
        QFilter filter = getImportScopeFilter(param, entityId);
        filter.and("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        DeleteServiceHelper.delete(entityId, filter.toArray());
        for (String lowerEntity : lowerEntities) {
            // Downstream deletes use the parameter's plan scheme but no cost-center condition, so
            // they cover the whole period for that organisation and cost account.
            DeleteServiceHelper.delete(lowerEntity, getLowerUnconfirmedFilter(param.getOrg(), param.getCostaccount(),
                    param.getPeriod(), param.getPlanscheme()).toArray());
        }
    }

    /** 同一核算组织、成本账簿、期间（计划成本另加计划方案）下未确认的下游分配单。 */
    private static QFilter getLowerUnconfirmedFilter(Long org, Long costAccount, Long period, Long planScheme) {
        QFilter lower = new QFilter("org", "=", org);
        lower.and("costaccount", "=", costAccount);
        lower.and("period", "=", period);
        if (planScheme != null) {
            lower.and("planscheme", "=", planScheme);
        }
        lower.and("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        return lower;
    }

    /**
     * 引入：范围内已审核、该分配类型的制造费用按成本中心、生产组织汇总成本实体的新单据（未分配），
     * 单据记下来源费用单（srcbillentry），每组的费用合计交给 fillBill 填入单据。
     * 给了计划方案时为计划成本：来源为该方案的计划费用单（cad_planfeebill），生成计划的分配单。
     */
    protected ExecuteResult importFees(MfgFeeAllocImportParam param, String allocMold) {
        // A plan scheme in the parameter switches the source to plan fee bills and, through
        // newBill, switches the target to the plan entity.
        String feeEntity = param.getPlanscheme() != null ? "cad_planfeebill" : "cad_mfgfeebill";
        QFilter filter = getImportScopeFilter(param, feeEntity);
        filter.and("allocmold", "=", allocMold);
        filter.and("billstatus", "=", "C");
        filter.and("appnum", "=", param.getAppnum());
        // LinkedHashMap keeps bills in the order their keys first appear. Because the query sorts
        // by cost center and then id, bills come out in cost-center order.
        Map<String, DynamicObject> bills = new LinkedHashMap<>(16);
        Map<String, BigDecimal> amounts = new HashMap<>(16);
        for (DynamicObject fee : QueryServiceHelper.query(feeEntity, "id,costcenter,manuorg,totalamount",
                filter.toArray(), "costcenter,id")) {
            long costCenter = fee.getLong("costcenter");
            long manuOrg = fee.getLong("manuorg");
            // Fees are grouped by cost center and manufacturing org together. For example, fees
            // (10, 0, 50), (10, 0, 30) and (10, 7, 20), given as (cost center, manuorg, total),
            // produce key 10/0 with amount 80 and two source rows, and key 10/7 with amount 20.
            String key = costCenter + "/" + manuOrg;
            // The bill is created only for the first fee of a key; later fees with the same key
            // only add a source row and their total.
            DynamicObject bill = bills.computeIfAbsent(key, k -> newBill(param, costCenter, manuOrg));
            amounts.merge(key, fee.getBigDecimal("totalamount"), BigDecimal::add);
            DynamicObject src = bill.getDynamicObjectCollection("srcbillentry").addNew();
            src.set("srcbill", fee.getLong("id"));
            src.set("type", allocMold);
        }
        // fillBill runs only after all fees are grouped, because it needs each group's full total.
        // The base fillBill throws UnsupportedOperationException, so a subclass that imports this
        // way must override it.
        for (Map.Entry<String, DynamicObject> bill : bills.entrySet()) {
            fillBill(bill.getValue(), amounts.get(bill.getKey()));
        }
        // All bills are saved in one call. With no matching fees the array is empty and the
        // success count is 0.
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        ExecuteResult result = new ExecuteResult();
        result.setSuccessQty(bills.size());
        return result;
    }

    /**
     * 计划分配单：引入范围内、计划期间（calcPeriodMap 的期间）中处于这些分配状态的单据 id，按期间分组。
     */
    public Map<Long, List<Long>> getEntityBillIdsFromStatus(MfgFeeAllocImportParam param, String entityId,
            String[] allocStatus) {
        // The plan-scheme condition is added unconditionally, unlike the other scope builders, and
        // the import cost-center list is not applied; only the factory cost-center list narrows
        // the result.
        QFilter filter = new QFilter("org", "=", param.getOrg());
        filter.and("costaccount", "=", param.getCostaccount());
        filter.and("planscheme", "=", param.getPlanscheme());
        // Several periods are read at once, taken from the keys of calcPeriodMap.
        filter.and("period", "in", new ArrayList<>(param.getCalcPeriodMap().keySet()));
        filter.and("allocstatus", "in", Arrays.asList(allocStatus));
        if (param.isEnableFactory() && param.getCostCenterIds() != null) {
            filter.and(getCostCenterField(entityId), "in", param.getCostCenterIds());
        }
        Map<Long, List<Long>> periodBillIds = new LinkedHashMap<>(16);
        // Sorting by period and then id gives a map whose keys follow period order and whose lists
        // are ascending by id.
        for (DynamicObject bill : QueryServiceHelper.query(entityId, "id,period", filter.toArray(), "period,id")) {
            periodBillIds.computeIfAbsent(bill.getLong("period"), k -> new ArrayList<>(10)).add(bill.getLong("id"));
        }
        return periodBillIds;
    }

    /** 引入时把成本中心的费用合计填入新单据。 */
    protected void fillBill(DynamicObject bill, BigDecimal amount) {
        throw new UnsupportedOperationException(getEntityId() + " is not imported from fee bills");
    }

    private DynamicObject newBill(MfgFeeAllocImportParam param, long costCenter, long manuOrg) {
        // A new bill is always unallocated with bill status A. The plan entity and plan scheme are
        // used only when the parameter carries a scheme.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(
                param.getPlanscheme() != null ? getPlanEntityId() : getEntityId());
        if (param.getPlanscheme() != null) {
            bill.set("planscheme", param.getPlanscheme());
        }
        bill.set("org", param.getOrg());
        bill.set("costaccount", param.getCostaccount());
        bill.set("period", param.getPeriod());
        bill.set("costcenter", costCenter);
        // A manuorg of 0 is written as null rather than as a reference id.
        bill.set("manuorg", manuOrg == 0L ? null : manuOrg);
        bill.set("appnum", param.getAppnum());
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        bill.set("billstatus", "A");
        return bill;
    }

    /** 成本中心的分配标准（sca_mfgfeeallocstdnew）的行：受益成本中心 benefcostcenter、标准值 allocvalue。 */
    protected DynamicObjectCollection getStandardLines(DynamicObject bill) {
        // Standards are matched only by organisation and the bill's cost center, with no period
        // condition. Entries without a beneficiary cost center are excluded, and when several
        // standards match, all of them contribute rows.
        QFilter std = new QFilter("org", "=", bill.getLong("org.id"));
        std.and("costcenter", "=", bill.getLong("costcenter.id"));
        std.and("entryentity.benefcostcenter", "!=", 0L);
        return QueryServiceHelper.query("sca_mfgfeeallocstdnew",
                "entryentity.benefcostcenter benefcostcenter,entryentity.allocvalue allocvalue", std.toArray());
    }

    /** 引入范围：核算组织、成本账簿、期间；页面选定的成本中心；启用多工厂时生产组织对应的成本中心。 */
    protected QFilter getImportScopeFilter(MfgFeeAllocImportParam param, String entityId) {
        // Both cost-center conditions are ANDed on the same field, so when both lists are given
        // the scope is their intersection. For example, import ids {1, 2, 3} and factory ids {2,
        // 3, 4} leave 2 and 3.
        String costCenterField = getCostCenterField(entityId);
        QFilter filter = new QFilter("org", "=", param.getOrg());
        filter.and("costaccount", "=", param.getCostaccount());
        filter.and("period", "=", param.getPeriod());
        if (param.getPlanscheme() != null) {
            filter.and("planscheme", "=", param.getPlanscheme());
        }
        // An empty import list means the page selection adds no restriction.
        if (!CadEmptyUtils.isEmpty(param.getImportCostCenterIds())) {
            filter.and(costCenterField, "in", param.getImportCostCenterIds());
        }
        if (param.isEnableFactory() && param.getCostCenterIds() != null) {
            filter.and(costCenterField, "in", param.getCostCenterIds());
        }
        return filter;
    }

    /** 单据头的成本中心字段：成本中心内分配单为受益成本中心。 */
    private static String getCostCenterField(String entityId) {
        // Only the exact id cad_mfgfeeallocco maps to benefcostcenter; every other entity, plan
        // ones included, uses costcenter.
        return "cad_mfgfeeallocco".equals(entityId) ? "benefcostcenter" : "costcenter";
    }

    /**
     * 范围：核算组织、成本账簿、期间（计划成本另加计划方案）；下游单据的成本中心（成本中心内分配单为受益成本中心）须在受益成本中心内，
     * 启用多工厂时还须在生产组织对应的成本中心内。
     */
    private QFilter getScopeFilter(MfgFeeAllocImportParam param, String entityId) {
        // This has the same shape as getImportScopeFilter but is narrowed by the beneficiary
        // cost-center ids instead of the import ids.
        QFilter filter = new QFilter("org", "=", param.getOrg());
        filter.and("costaccount", "=", param.getCostaccount());
        filter.and("period", "=", param.getPeriod());
        if (param.getPlanscheme() != null) {
            filter.and("planscheme", "=", param.getPlanscheme());
        }
        String costCenterField = getCostCenterField(entityId);
        if (!CadEmptyUtils.isEmpty(param.getBenefCostCenterIds())) {
            filter.and(costCenterField, "in", param.getBenefCostCenterIds());
        }
        if (param.isEnableFactory() && param.getCostCenterIds() != null) {
            filter.and(costCenterField, "in", param.getCostCenterIds());
        }
        return filter;
    }
}
