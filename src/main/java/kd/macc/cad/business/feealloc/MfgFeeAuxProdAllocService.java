/*
 * Handles auxiliary production allocation bills. Each cost-center row (comentity) carries an
 * amount, and its beneficiary rows (comsubentity) carry consumed quantities. Import goes through
 * the base importFees with allocation type B, and fillBill builds one cost-center row per bill,
 * marked with the direct method, with beneficiaries taken from the allocation standard. allocBill
 * is overridden: the direct method shares each row's amount by subqty. The mutual and algebraic
 * methods first read every bill of the same organisation, cost account, period, app and method,
 * treat their cost centers as one auxiliary group, and split each beneficiary's amount into an
 * inner and an outer part.
 */
package kd.macc.cad.business.feealloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.AssistantEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/**
 * 辅助生产分配：每个辅助成本中心的费用（comentity.comamount）按受益成本中心耗用量
 * （comentity.comsubentity.subqty）直接分配（subamt）；交互分配法、代数分配法的单据在辅助成本中心之间分配后再对外分配。
 */
public class MfgFeeAuxProdAllocService extends MfgFeeAllocBaseService {

    @Override
    protected String getEntityId() {
        return "cad_auxprodalloc";
    }

    @Override
    protected String getPlanEntityId() {
        return "cad_planauxprodalloc";
    }

    /** 分配所选单据。 */
    public MfgAllocResult doSelectAlloc(List<Long> ids, String appId, String progressId, boolean isPlan) {
        // A planSchemeId of 0 means plan bills of any scheme among the ids are allocated.
        return doAlloc(ids, appId, progressId, isPlan, 0L);
    }

    /**
     * 删除引入范围内未确认的辅助生产分配单；withLower 为真时一并删除同期未确认的基本生产、成本中心内分配单。
     */
    public void deleteAuxProdAndRelaBills(MfgFeeAllocImportParam param, boolean withLower) {
        // With a plan scheme, the cascade goes only to plan basic bills and never to
        // cad_mfgfeeallocco. Without withLower, only the auxiliary bills in scope are deleted.
        if (param.getPlanscheme() != null) {
            // 计划成本：该计划方案的计划辅助生产分配单，下游为计划基本生产分配单
            deleteUnconfirmed(param, getPlanEntityId(), withLower ? new String[] {"cad_planbasicalloc"} : new String[0]);
        } else if (withLower) {
            deleteUnconfirmed(param, getEntityId(), "cad_basicalloc", "cad_mfgfeeallocco");
        } else {
            deleteUnconfirmed(param, getEntityId());
        }
    }

    /**
     * 由辅助生产分配类型（B）的制造费用生成辅助生产分配单（直接分配法）：辅助成本中心一行，
     * 受益成本中心及耗用量取成本中心的分配标准。
     */
    public ExecuteResult feeAllocAuxProdImport(MfgFeeAllocImportParam param, String progressId) {
        return importFees(param, "B");
    }

    /** 计划成本引入（按计划方案、期间）：由该期间辅助生产分配类型（B）的计划费用单生成计划辅助生产分配单。 */
    public ExecuteResult feeAllocAuxProdImport(MfgFeeAllocImportParam param, String progressId, String periodName,
            int index) {
        // This overload reads the period and scheme from param in the same way as the other
        // overload, so both produce the same result.
        return importFees(param, "B");
    }

    /** 所选单据的 id 与期间（period）。 */
    public DynamicObjectCollection getAuxProdBill(List<Long> ids, String entityId) {
        return QueryServiceHelper.query(entityId, "id,period", new QFilter[] {new QFilter("id", "in", ids)}, "id");
    }

    @Override
    protected void fillBill(DynamicObject bill, BigDecimal amount) {
        // Imported bills always start with the direct method, so their allocation goes through
        // share rather than allocAmongAux unless the method is changed afterwards.
        bill.set("allocmethod", AssistantEnum.DIVIDE_DIRECT.getValue());
        DynamicObject com = bill.getDynamicObjectCollection("comentity").addNew();
        // The single cost-center row takes the bill's own cost center and the whole group total.
        com.set("comcostcenter", bill.get("costcenter"));
        com.set("comamount", amount);
        DynamicObjectCollection subs = com.getDynamicObjectCollection("comsubentity");
        // Each standard line becomes one beneficiary row. With no lines, the row has no
        // beneficiaries, and a later direct allocation fails because the quantity total is 0.
        for (DynamicObject line : getStandardLines(bill)) {
            DynamicObject sub = subs.addNew();
            sub.set("subcostcenter", line.getLong("benefcostcenter"));
            sub.set("subqty", line.getBigDecimal("allocvalue"));
        }
    }

    @Override
    protected boolean allocBill(DynamicObject bill) {
        String method = bill.getString("allocmethod");
        if (AssistantEnum.DIVIDE_MUTUAL.getValue().equals(method)
                || AssistantEnum.DIVIDE_ALGEBRA.getValue().equals(method)) {
            // The boolean selects mutual allocation when true and algebraic allocation when false.
            return allocAmongAux(bill, AssistantEnum.DIVIDE_MUTUAL.getValue().equals(method));
        }
        // Rows are shared one by one, so when a later row fails the earlier rows already hold
        // amounts in memory; doAlloc does not save a failed bill.
        for (DynamicObject com : bill.getDynamicObjectCollection("comentity")) {
            if (!share(com.getBigDecimal("comamount"), com.getDynamicObjectCollection("comsubentity"), "subqty",
                    "subamt")) {
                return false;
            }
        }
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        return true;
    }

    /**
     * 交互分配法、代数分配法：同一核算组织、成本账簿、期间下同一分配方法的各辅助生产分配单的成本中心为辅助成本中心，
     * 其间互相耗用的行为对内（subinqty、subinamt），其他受益成本中心为对外（suboutqty、suboutamt），subamt 为两者之和。
     * 交互分配法先按耗用量把本中心费用分给其他辅助成本中心，再把交互后的费用（原费用 + 分入 - 分出）按对外耗用量分配；
     * 代数分配法解各辅助成本中心的单位成本（单位成本 × 总耗用量 = 原费用 + 耗用其他辅助成本中心的量 × 其单位成本），
     * 按单位成本 × 耗用量分配。总耗用量或对外耗用量不为正、方程无解时分配失败。
     */
    private boolean allocAmongAux(DynamicObject bill, boolean mutual) {
        // The saved data of sibling bills is read, not the in-memory bill, so unsaved edits are
        // not seen. The plan-scheme condition is added only for the plan entity.
        String entityId = bill.getDynamicObjectType().getName();
        QFilter filter = new QFilter("org", "=", bill.getLong("org.id"));
        filter.and("costaccount", "=", bill.getLong("costaccount.id"));
        filter.and("period", "=", bill.getLong("period.id"));
        filter.and("appnum", "=", bill.getString("appnum"));
        filter.and("allocmethod", "=", bill.getString("allocmethod"));
        if (getPlanEntityId().equals(entityId)) {
            filter.and("planscheme", "=", bill.getLong("planscheme.id"));
        }
        // 辅助成本中心 → 费用；辅助成本中心 → 受益成本中心 → 耗用量
        Map<Long, BigDecimal> costs = new LinkedHashMap<>(16);
        Map<Long, Map<Long, BigDecimal>> qtys = new HashMap<>(16);
        // The query returns one row per beneficiary row, so costs.put repeats the same amount for
        // a center while merge sums quantities, adding repeated entries for the same beneficiary
        // together.
        for (DynamicObject row : QueryServiceHelper.query(entityId, "comentity.comcostcenter center,"
                + "comentity.comamount amount,comentity.comsubentity.subcostcenter sub,comentity.comsubentity.subqty qty",
                filter.toArray())) {
            costs.put(row.getLong("center"), row.getBigDecimal("amount"));
            qtys.computeIfAbsent(row.getLong("center"), k -> new HashMap<>(16)).merge(row.getLong("sub"),
                    row.getBigDecimal("qty"), BigDecimal::add);
        }
        // The order of centers fixes the index of each unit cost. Lookups use indexOf on the same
        // list, so the mapping stays consistent.
        List<Long> centers = new ArrayList<>(costs.keySet());
        Map<Long, BigDecimal> totals = new HashMap<>(16);
        for (Long center : centers) {
            // Totals include every beneficiary row: inner, outer and the center itself. A single
            // center with a non-positive total fails the whole bill.
            BigDecimal total = qtys.get(center).values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            if (total.signum() <= 0) {
                return false;
            }
            totals.put(center, total);
        }
        double[] unitCosts = mutual ? null : solveUnitCosts(centers, costs, qtys, totals);
        if (!mutual && unitCosts == null) {
            return false;
        }
        for (DynamicObject com : bill.getDynamicObjectCollection("comentity")) {
            long center = com.getLong("comcostcenter.id");
            List<DynamicObject> inRows = new ArrayList<>();
            DynamicObjectCollection outRows = new DynamicObjectCollection();
            for (DynamicObject sub : com.getDynamicObjectCollection("comsubentity")) {
                long subCenter = sub.getLong("subcostcenter.id");
                // A beneficiary that is another auxiliary center in the group is inner, and any
                // other beneficiary except the center itself is outer. A row for the center itself
                // gets neither quantity.
                if (subCenter != center && costs.containsKey(subCenter)) {
                    sub.set("subinqty", sub.getBigDecimal("subqty"));
                    inRows.add(sub);
                } else if (subCenter != center) {
                    sub.set("suboutqty", sub.getBigDecimal("subqty"));
                    outRows.add(sub);
                }
            }
            BigDecimal amount = com.getBigDecimal("comamount");
            // Mutual example: A costs 1000 over 100 units (20 to B, 80 outside) and B costs 500
            // over 50 units (10 to A, 40 outside), so both rates are 10. A gives B 200 and
            // receives 500 × 10 / 50 = 100, leaving 900 for its 80 outside units. B gives 100 and
            // receives 1000 × 20 / 100 = 200, leaving 600, and 900 + 600 = 1500.
            BigDecimal rate = mutual ? amount.divide(totals.get(center), 10, RoundingMode.HALF_UP)
                    : BigDecimal.valueOf(unitCosts[centers.indexOf(center)]);
            // For the algebraic method, the amount to spread starts at unit cost × total quantity,
            // which already includes what the center received from other centers, so no inflow
            // step follows.
            BigDecimal outAmount = mutual ? amount : rate.multiply(totals.get(center));
            for (DynamicObject in : inRows) {
                in.set("subinamt", rate.multiply(in.getBigDecimal("subinqty")).setScale(2, RoundingMode.HALF_UP));
                outAmount = outAmount.subtract(in.getBigDecimal("subinamt"));
            }
            if (mutual) {
                // 交互分入：其他辅助成本中心按其耗用量比例分给本中心的费用
                for (Long other : centers) {
                    BigDecimal qty = qtys.get(other).get(center);
                    if (other != center && qty != null) {
                        outAmount = outAmount.add(costs.get(other).multiply(qty)
                                .divide(totals.get(other), 2, RoundingMode.HALF_UP));
                    }
                }
            }
            // No outer rows means a zero quantity total, so share fails and the bill is not
            // allocated.
            if (!share(outAmount.setScale(2, RoundingMode.HALF_UP), outRows, "suboutqty", "suboutamt")) {
                return false;
            }
            for (DynamicObject sub : com.getDynamicObjectCollection("comsubentity")) {
                sub.set("subamt", sub.getBigDecimal("subinamt").add(sub.getBigDecimal("suboutamt")));
            }
        }
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        return true;
    }

    /** 代数分配法的单位成本：解 x_i × 总耗用量_i − Σ x_j × 中心 i 耗用 j 的量 = 费用_i；无解时为 null。 */
    private static double[] solveUnitCosts(List<Long> centers, Map<Long, BigDecimal> costs,
            Map<Long, Map<Long, BigDecimal>> qtys, Map<Long, BigDecimal> totals) {
        // Row i states x_i × total_i − Σ qty(i took from j) × x_j = cost_i. With the example above
        // this gives 100·xA − 10·xB = 1000 and −20·xA + 50·xB = 500, so xA ≈ 11.46 and xB ≈ 14.58.
        int n = centers.size();
        double[][] a = new double[n][n + 1];
        for (int i = 0; i < n; i++) {
            Long center = centers.get(i);
            a[i][i] = totals.get(center).doubleValue();
            a[i][n] = costs.get(center).doubleValue();
            for (int j = 0; j < n; j++) {
                BigDecimal qty = qtys.get(centers.get(j)).get(center);
                if (j != i && qty != null) {
                    a[i][j] -= qty.doubleValue();
                }
            }
        }
        // This is Gauss-Jordan elimination with partial pivoting: for each column, the row with
        // the largest absolute value becomes the pivot and that column is cleared in all other
        // rows.
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int row = col + 1; row < n; row++) {
                if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
                    pivot = row;
                }
            }
            // A pivot below 1e-12 is treated as singular, and the null result makes allocAmongAux
            // fail.
            if (Math.abs(a[pivot][col]) < 1e-12) {
                return null;
            }
            double[] swap = a[col];
            a[col] = a[pivot];
            a[pivot] = swap;
            for (int row = 0; row < n; row++) {
                double factor = row == col ? 0 : a[row][col] / a[col][col];
                // Columns left of col are already zero, so the update starts at col; the factor of
                // 0 for the pivot row leaves that row unchanged.
                for (int k = col; k <= n; k++) {
                    a[row][k] -= factor * a[col][k];
                }
            }
        }
        double[] x = new double[n];
        // After elimination the matrix is diagonal, so each unknown is its right-hand side divided
        // by its diagonal entry.
        for (int i = 0; i < n; i++) {
            x[i] = a[i][n] / a[i][i];
        }
        return x;
    }
}
