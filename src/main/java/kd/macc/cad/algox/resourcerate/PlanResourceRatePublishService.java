/*
 * Publishes a plan scheme's approved plan resource rates as self-made resource rates of one cost
 * type. publish reads the latest enabled plan period's dates through getPlanPeriod and the rate
 * entries for the period ids from PlanFeeAllocHelper. It collapses the entries to one per
 * resource, element and subelement, then builds and saves one rate object for each. The result map
 * carries status, plus errMsg on failure or count on success.
 */
package kd.macc.cad.algox.resourcerate;

import java.math.BigDecimal;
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
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;

/**
 * 计划资源费率发布：计划方案最新启用的计划期间中已审核的计划资源费率（cad_resourcplanrate），
 * 按资源、成本要素、子要素发布为目标成本类型的自制资源费率（cad_resourcerate），取价规则为“计划费率发布”，
 * 生效日期为该计划期间的开始日期、失效日期为其结束日期。
 */
public class PlanResourceRatePublishService {

    private static final String ENTITY = "cad_resourcerate";

    /** 计算基础：活动工时，费率记在 qty */
    private static final String CALCBASIS_RESOURCE = "001";

    /**
     * 发布。返回 status（是否成功）、errMsg（失败原因）、count（发布的费率数）。
     */
    public static Map<String, Object> publish(Long orgId, Long costAccountId, Long planSchemeId, long costTypeId,
            String progressId) {
        // The result map is sized for its few keys: status, and then errMsg or count.
        Map<String, Object> result = new HashMap<>(4);
        List<Long> periodIds = PlanFeeAllocHelper.getPlanLastEnablePeriods(planSchemeId);
        // When no enabled period is found, the query below is skipped, planRates stays empty and
        // the method returns the failure message.
        DynamicObject planPeriod = getPlanPeriod(planSchemeId);
        // Key is "resource#element#subelement", for example "5#7#0". Because rows arrive sorted by
        // billno, a later bill with the same key overwrites the amount from an earlier one. The
        // key keeps the position where it was first inserted, so output order follows first
        // appearance.
        Map<String, DynamicObject> planRates = new LinkedHashMap<>(16);
        if (planPeriod != null) {
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and("costaccount", "=", costAccountId);
            filter.and("planscheme", "=", planSchemeId);
            // The period ids come from the helper, independently of the period row used for the
            // dates; "in" with these ids limits the entries to those periods.
            filter.and("period", "in", periodIds);
            // Only bills with status "C" are read; the class comment treats this as approved.
            filter.and("billstatus", "=", "C");
            for (DynamicObject row : QueryServiceHelper.query("cad_resourcplanrate",
                    "entryentity.resource resource,entryentity.element element,entryentity.subelement subelement,"
                            + "entryentity.amount amount", filter.toArray(), "billno")) {
                // Entries without a resource (id 0) are dropped, so they can never produce a rate.
                if (row.getLong("resource") != 0L) {
                    planRates.put(row.getLong("resource") + "#" + row.getLong("element") + "#"
                            + row.getLong("subelement"), row);
                }
            }
        }
        // An empty map means either no enabled period or no qualifying entry; both cases give the
        // same failure message and nothing is saved.
        if (planRates.isEmpty()) {
            result.put("status", Boolean.FALSE);
            result.put("errMsg", ResManager.loadKDString("发布失败，计划方案最新启用的计划期间没有已审核的计划费率。",
                    "PlanResourceRatePublishService_0", "macc-cad-algox"));
            return result;
        }
        // Every published rate takes the target cost type's currency, read once before the loop.
        long currency = CostTypeHelper.getCostType(costTypeId, "currency").getLong("currency");
        DynamicObject[] rates = new DynamicObject[planRates.size()];
        int i = 0;
        for (DynamicObject plan : planRates.values()) {
            DynamicObject rate = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // The bill number is requested from the code rule of the rate entity while the new
            // object still has only its default values.
            rate.set("billno", CodeRuleServiceHelper.getNumber(ENTITY, rate, ""));
            rate.set("costtype", costTypeId);
            rate.set("currency", currency);
            rate.set("resource", plan.getLong("resource"));
            rate.set("element", plan.getLong("element"));
            rate.set("subelement", plan.getLong("subelement"));
            rate.set("calcbasis", CALCBASIS_RESOURCE);
            // A missing plan amount is published as a rate of zero instead of null.
            rate.set("qty", plan.getBigDecimal("amount") == null ? BigDecimal.ZERO : plan.getBigDecimal("amount"));
            rate.set("pricerule", PriceRuleConstants.SELFRES_PLANRATE_PUBLISH_ID);
            rate.set("billstatus", "C");
            // Effective and expiry dates are the same for every rate: the begin date and end date
            // of the period row from getPlanPeriod.
            rate.set("effectdate", planPeriod.getDate("begindate"));
            rate.set("expdate", planPeriod.getDate("enddate"));
            rates[i++] = rate;
        }
        // All rates are saved in a single call, so count equals the number of distinct keys
        // collected above.
        SaveServiceHelper.save(rates);
        result.put("status", Boolean.TRUE);
        result.put("count", rates.length);
        return result;
    }

    /** 计划方案最新启用的计划期间：开始期间的开始日期 begindate、结束期间的结束日期 enddate；没有时为 null。 */
    private static DynamicObject getPlanPeriod(Long planSchemeId) {
        QFilter filter = new QFilter("id", "=", planSchemeId);
        filter.and("entryentity.enabled", "=", "1");
        // One row is produced per enabled entry of the scheme. Ordering by the start period's year
        // and number, both descending, puts the latest-starting entry first.
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_planscheme",
                "entryentity.startperiod.begindate begindate,entryentity.endperiod.enddate enddate",
                new QFilter[]{filter},
                "entryentity.startperiod.periodyear desc,entryentity.startperiod.periodnumber desc");
        // Only the first row is used; for example, entries starting in periods 2024-03 and 2024-09
        // yield the 2024-09 entry's dates.
        return rows.isEmpty() ? null : rows.get(0);
    }
}
