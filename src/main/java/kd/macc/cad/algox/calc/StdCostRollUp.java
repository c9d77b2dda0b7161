/*
 * Computes standard unit costs recursively, reusing results already computed. cost first looks in
 * costs, then either sums its BOM components through recursive calls or falls back to
 * purchasePrice. The instance keeps costs, made and rolling across calls, so repeated calls on one
 * object reuse the first result for a material. rolling holds the materials on the current
 * recursion path and catches BOM cycles. made records which materials had a BOM so that callers
 * can route their results. scopeMaterials is static and only decides which top materials are
 * passed in.
 */
package kd.macc.cad.algox.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * 标准成本卷算：物料的单位标准成本按子要素（"要素id,子要素id" → 单价）。有启用的成本 BOM 的物料为自制件，成本为各组件
 * 用量 × 组件单位成本之和；否则为外购件，取成本类型下卷算日生效的已审核外购价目表。取不到成本的物料，及用到它的上层物料，卷算失败。
 */
public class StdCostRollUp {

    private final long costTypeId;
    private final Date calcDate;
    /** 已卷算的物料 → 成本，失败为 null；按完成先后 */
    private final Map<Long, Map<String, BigDecimal>> costs = new LinkedHashMap<>();
    /** 自制件 */
    private final Set<Long> made = new HashSet<>();
    /**
     * Materials whose cost call is still open on the current path. Meeting one of them again
     * closes a cycle.
     */
    private final Set<Long> rolling = new HashSet<>();

    public StdCostRollUp(long costTypeId, Date calcDate) {
        this.costTypeId = costTypeId;
        // A null date falls back to the current time, which purchasePrice uses to test whether a
        // bill is valid.
        this.calcDate = calcDate == null ? new Date() : calcDate;
    }

    /**
     * 参与卷算的物料：参数给了物料时为这些物料；按范围卷算（scopetype 1）时为卷算范围（matEntryInfos，
     * "物料@辅助属性@配置号@…"）中的物料；否则为全部有启用成本 BOM 的物料。
     */
    public static List<Long> scopeMaterials(StandCostCalcParam param) {
        // Explicit ids take precedence over scopetype and are returned as this same list,
        // duplicates included. cost reuses stored results, so a duplicate is computed once.
        if (param.getMatids() != null && !param.getMatids().isEmpty()) {
            return param.getMatids();
        }
        Set<Long> materials = new LinkedHashSet<>();
        if (param.getScopetype() == 1 && param.getMatEntryInfos() != null) {
            for (String matInfo : param.getMatEntryInfos()) {
                // Only the segment before the first @ is used, so "1001@0@x" gives 1001. Id 0 is
                // skipped and repeats collapse in first-seen order. A non-numeric first segment
                // makes parseLong throw.
                long materialId = Long.parseLong(matInfo.split("@")[0]);
                if (materialId != 0L) {
                    materials.add(materialId);
                }
            }
            return new ArrayList<>(materials);
        }
        // Fallback: every material with an enabled cost BOM, each once, in BOM number order.
        for (DynamicObject bom : QueryServiceHelper.query("cad_costbom", "material",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)}, "number")) {
            materials.add(bom.getLong("material"));
        }
        return new ArrayList<>(materials);
    }

    /** 物料（及其下层）的单位成本，取不到时为 null。 */
    public Map<String, BigDecimal> cost(long materialId) {
        // A stored null is also returned from here, so a failed material is not retried.
        if (costs.containsKey(materialId)) {
            return costs.get(materialId);
        }
        // For a cycle A → B → A, the inner cost(A) returns null without storing anything. B is
        // then stored as null, and A after it.
        if (!rolling.add(materialId)) {
            // BOM 循环引用
            return null;
        }
        DynamicObject bom = QueryServiceHelper.queryOne("cad_costbom", "id", new QFilter[]{
                new QFilter("material", "=", materialId), new QFilter("enable", "=", Boolean.TRUE)});
        Map<String, BigDecimal> cost;
        if (bom != null) {
            // The material is marked as made before its components are costed, and it stays marked
            // even if its roll-up fails.
            made.add(materialId);
            cost = new LinkedHashMap<>();
            // A BOM with no entry rows yields an empty map rather than null, so it counts as a
            // success with no prices.
            for (DynamicObject entry : QueryServiceHelper.query("cad_costbom",
                    "entryentity.entrymaterial material,entryentity.entryqty qty",
                    new QFilter[]{new QFilter("id", "=", bom.getLong("id"))})) {
                Map<String, BigDecimal> part = cost(entry.getLong("material"));
                // One uncosted component fails the whole parent, and the break leaves later
                // components uncosted in this call.
                if (part == null) {
                    cost = null;
                    break;
                }
                BigDecimal qty = entry.getBigDecimal("qty");
                for (Map.Entry<String, BigDecimal> price : part.entrySet()) {
                    // For each key, the component price is scaled by quantity and added.
                    // Components at 5 × 3 and 2 × 2 on the same key give 19.
                    cost.merge(price.getKey(), price.getValue().multiply(qty), BigDecimal::add);
                }
            }
        } else {
            cost = purchasePrice(materialId);
        }
        // The material is removed from rolling before the result is stored, whether or not it
        // succeeded.
        rolling.remove(materialId);
        costs.put(materialId, cost);
        return cost;
    }

    /**
     * Bills are read newest effective date first. The first row valid on calcDate fixes the bill,
     * and only that bill's rows are summed per element and sub-element key. A material with no
     * valid row gets null and fails.
     */
    private Map<String, BigDecimal> purchasePrice(long materialId) {
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("material", "=", materialId);
        filter.and("billstatus", "=", "C");
        Map<String, BigDecimal> price = null;
        long billId = 0L;
        for (DynamicObject row : QueryServiceHelper.query("cad_purprices", "id,effectdate,expdate,"
                + "entryentity.element element,entryentity.subelement subelement,entryentity.price price",
                filter.toArray(), "effectdate desc")) {
            Date effect = row.getDate("effectdate");
            Date exp = row.getDate("expdate");
            // A missing date counts as unbounded, and both ends include calcDate itself.
            boolean effective = (effect == null || !effect.after(calcDate)) && (exp == null || !exp.before(calcDate));
            if (!effective || billId != 0L && billId != row.getLong("id")) {
                continue;
            }
            billId = row.getLong("id");
            // The map is created only when a valid row is found, so null still means that no bill
            // was valid.
            price = price == null ? new LinkedHashMap<>() : price;
            price.merge(row.getLong("element") + "," + row.getLong("subelement"), row.getBigDecimal("price"),
                    BigDecimal::add);
        }
        return price;
    }

    /** 已卷算的物料 → 成本（失败为 null）。 */
    public Map<Long, Map<String, BigDecimal>> getCosts() {
        return costs;
    }

    public boolean isMade(long materialId) {
        return made.contains(materialId);
    }
}
