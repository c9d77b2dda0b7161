/*
 * Fills cad_resourcerate for a cost type from one or both configured sources and reports how many
 * rates were written. autoImportRateResource collects the rule ids from the cost type's enabled
 * plans. For each recognised rule, a loader builds two maps keyed resource#element#subelement, one
 * holding the source row and one its price, and saveRates compares them with the stored rates.
 * Only new rates and rates whose price changed are saved, and their ids are passed to
 * RecordCalcDataChangeServiceHelper as autopricing changes.
 */
package kd.macc.cad.algox.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.servicehelper.RecordCalcDataChangeServiceHelper;

/**
 * 自制资源标准费率（cad_resourcerate）的普通取价：按成本类型启用的计算规则方案（cad_calcruleplan）中的自制资源取价规则取价。
 * 规则为“取资源费率”时，取该成本类型当前生效的已审核外购资源价目表（cad_resourceout）的资源费率及其供应商；
 * 规则为“取计划资源费率”时，取成本类型所用成本账簿当前期间已审核的计划资源费率（cad_resourcplanrate）。
 */
public class ResourceRateAutoService {

    private static final String ENTITY = "cad_resourcerate";

    /** 计算基础：活动工时，费率记在 qty */
    private static final String CALCBASIS_RESOURCE = "001";

    /**
     * 取价。返回 status（是否成功）、errMsg（失败原因）、count（新增或价格变动的费率数）。
     */
    public static Map<String, Object> autoImportRateResource(String appId, long costTypeId, String progressId) {
        // A failure carries only status and errMsg. A success carries status and count, with no
        // errMsg.
        Map<String, Object> result = new HashMap<>(4);
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("enable", "=", Boolean.TRUE);
        Set<Long> rules = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_calcruleplan", "selfresourceentry.seresrule rule",
                filter.toArray())) {
            // Plan rows without a rule give 0 and are skipped. The set removes duplicate rules
            // across plans.
            if (row.getLong("rule") != 0L) {
                rules.add(row.getLong("rule"));
            }
        }
        if (rules.isEmpty()) {
            result.put("status", Boolean.FALSE);
            result.put("errMsg", ResManager.loadKDString("取价失败，成本类型未设置取价规则。", "ResourceRateAutoService_0",
                    "macc-cad-algox"));
            return result;
        }
        int count = 0;
        // Rules other than the two handled here are ignored, so such a plan still succeeds with
        // count 0. When both rules are present, plan rates run second and can overwrite a price
        // just saved for the same key.
        if (rules.contains(PriceRuleConstants.SELFRES_RATE_ID)) {
            count += importResourceRates(costTypeId);
        }
        if (rules.contains(PriceRuleConstants.SELFRES_PLANRESOURCERATE_ID)) {
            count += importPlanRates(appId, costTypeId);
        }
        result.put("status", Boolean.TRUE);
        result.put("count", count);
        return result;
    }

    /**
     * 外购资源价目表（当天生效、已审核）的费率按资源、成本要素、子要素写入费率，带上其供应商；
     * 同一键有多张价目表时取生效日期靠后的。返回保存的费率数。
     */
    private static int importResourceRates(long costTypeId) {
        // Validity is tested against the current time.
        Date now = new Date();
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("billstatus", "=", "C");
        Map<String, DynamicObject> outRates = new LinkedHashMap<>(16);
        Map<String, BigDecimal> prices = new HashMap<>(16);
        // Rows are sorted by effect date ascending, so for a repeated key the later-effective bill
        // replaces the earlier one in both maps. The key keeps its first position in the map.
        for (DynamicObject row : QueryServiceHelper.query("cad_resourceout", "resource,element,subelement,calcbasis,"
                + "resourceunit,qty,amount,supplierinfo,effectdate,expdate", filter.toArray(), "effectdate")) {
            boolean effective = (row.getDate("effectdate") == null || !row.getDate("effectdate").after(now))
                    && (row.getDate("expdate") == null || !row.getDate("expdate").before(now));
            // Rows without a resource are skipped.
            if (effective && row.getLong("resource") != 0L) {
                String key = key(row.getLong("resource"), row.getLong("element"), row.getLong("subelement"));
                outRates.put(key, row);
                // Each row's price is read from the field named by that row's own basis.
                prices.put(key, row.getBigDecimal(CALCBASIS_RESOURCE.equals(row.getString("calcbasis")) ? "qty"
                        : "amount"));
            }
        }
        return saveRates(costTypeId, PriceRuleConstants.SELFRES_RATE_ID, outRates, prices);
    }

    /**
     * 计划资源费率按资源、成本要素、子要素写入费率；同一键有多张计划费率时取单据编号靠后的。返回保存的费率数。
     */
    private static int importPlanRates(String appId, long costTypeId) {
        Map<String, DynamicObject> planRates = new LinkedHashMap<>(16);
        // There is one current period per cost account, and each account's audited plan rates for
        // that period are read.
        Map<Long, Long> periods = PeriodHelper.getAccountCurrentPeriod(CostTypeHelper.getCostAccountIds(costTypeId, appId));
        for (Map.Entry<Long, Long> period : periods.entrySet()) {
            QFilter filter = new QFilter("costaccount", "=", period.getKey());
            filter.and("period", "=", period.getValue());
            filter.and("billstatus", "=", "C");
            // Rows are ordered by bill number, so a later bill replaces an earlier one for the
            // same key. Keys from an account read later also replace those from an earlier
            // account.
            for (DynamicObject row : QueryServiceHelper.query("cad_resourcplanrate",
                    "entryentity.resource resource,entryentity.element element,entryentity.subelement subelement,"
                            + "entryentity.amount amount", filter.toArray(), "billno")) {
                if (row.getLong("resource") != 0L) {
                    planRates.put(key(row.getLong("resource"), row.getLong("element"), row.getLong("subelement")), row);
                }
            }
        }
        Map<String, BigDecimal> prices = new HashMap<>(16);
        for (Map.Entry<String, DynamicObject> plan : planRates.entrySet()) {
            // Plan rates always use the amount column as the price.
            prices.put(plan.getKey(), plan.getValue().getBigDecimal("amount"));
        }
        return saveRates(costTypeId, PriceRuleConstants.SELFRES_PLANRESOURCERATE_ID, planRates, prices);
    }

    /**
     * 取到的费率（键为资源#要素#子要素）写入成本类型的费率：已有的价格有变动时更新（按其计算基础记在 qty 或 amount），
     * 没有的新增（取价来源有计算基础、资源单位时沿用，否则为活动工时费率）；“取资源费率”带上来源的供应商。返回保存的费率数。
     */
    private static int saveRates(long costTypeId, long ruleId, Map<String, DynamicObject> sources,
            Map<String, BigDecimal> prices) {
        // With no sources there is nothing to compare, so it returns 0 without loading stored
        // rates.
        if (sources.isEmpty()) {
            return 0;
        }
        Map<String, DynamicObject> rates = new HashMap<>(16);
        for (DynamicObject rate : BusinessDataServiceHelper.load(ENTITY,
                "billno,costtype,currency,resource,element,subelement,calcbasis,qty,amount,pricerule,datasrc,billstatus,"
                        + "effectdate,expdate,resourceunit,supplierinfo",
                new QFilter[]{new QFilter("costtype", "=", costTypeId)})) {
            // Stored rates of the cost type are indexed by the same key. If two share a key, the
            // last one loaded is the one compared.
            rates.put(key(rate.getLong("resource.id"), rate.getLong("element.id"), rate.getLong("subelement.id")), rate);
        }
        // New rates take the cost type's currency.
        long currency = CostTypeHelper.getCostType(costTypeId, "currency").getLong("currency");
        Date now = new Date();
        List<DynamicObject> changed = new ArrayList<>(sources.size());
        boolean fromResourceRate = ruleId == PriceRuleConstants.SELFRES_RATE_ID;
        for (Map.Entry<String, DynamicObject> source : sources.entrySet()) {
            BigDecimal price = prices.get(source.getKey());
            DynamicObject rate = rates.get(source.getKey());
            if (rate == null) {
                rate = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                // The number comes from the code rule for the new, still empty object.
                rate.set("billno", CodeRuleServiceHelper.getNumber(ENTITY, rate, ""));
                rate.set("costtype", costTypeId);
                rate.set("currency", currency);
                rate.set("resource", source.getValue().getLong("resource"));
                rate.set("element", source.getValue().getLong("element"));
                rate.set("subelement", source.getValue().getLong("subelement"));
                // Plan sources have no basis, so their new rates get 001 and the price is written
                // to qty.
                rate.set("calcbasis", fromResourceRate ? source.getValue().getString("calcbasis") : CALCBASIS_RESOURCE);
                if (fromResourceRate) {
                    rate.set("resourceunit", source.getValue().getLong("resourceunit"));
                }
                rate.set("billstatus", "C");
                rate.set("effectdate", now);
                rate.set("expdate", DateUtils.getDeFaultExpDate());
            } else if (price.compareTo(priceOf(rate)) == 0) {
                continue;
            }
            // For an existing rate, the field follows the stored basis rather than the source's,
            // so the price can land in a different column from the one it was read from.
            String priceField = CALCBASIS_RESOURCE.equals(rate.getString("calcbasis")) ? "qty" : "amount";
            rate.set(priceField, price);
            if (fromResourceRate) {
                // A source with supplier 0 clears the supplier.
                rate.set("supplierinfo", source.getValue().getLong("supplierinfo") == 0L ? null
                        : source.getValue().getLong("supplierinfo"));
            }
            rate.set("pricerule", ruleId);
            rate.set("datasrc", "auto");
            // New and changed rates are both marked auto, together with the rule that produced
            // them.
            changed.add(rate);
        }
        if (changed.isEmpty()) {
            return 0;
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        List<Object> pks = new ArrayList<>(changed.size());
        for (DynamicObject rate : changed) {
            pks.add(rate.getPkValue());
        }
        // Change records are written after the save because they need the assigned primary keys.
        RecordCalcDataChangeServiceHelper.recordCalcChangedData(ENTITY, pks, "autopricing");
        return changed.size();
    }

    private static BigDecimal priceOf(DynamicObject rate) {
        // Uses the same basis test as saving, so the comparison reads the field that a save would
        // write.
        BigDecimal price = rate.getBigDecimal(CALCBASIS_RESOURCE.equals(rate.getString("calcbasis")) ? "qty" : "amount");
        return price == null ? BigDecimal.ZERO : price;
    }

    private static String key(long resource, long element, long subelement) {
        return resource + "#" + element + "#" + subelement;
    }
}
