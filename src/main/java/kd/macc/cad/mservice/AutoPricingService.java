/*
 * Auto-pricing for price lists. execute hands cad_resourcerate to ResourceRateAutoService; for
 * other entities it reads the pricing rules enabled for the cost type in cad_calcruleplan. Manual
 * rules are skipped, the calculated-balance rule on cad_purprices runs importBalancePrices, and
 * every other rule is reported as failed. importBalancePrices sums current-period inventory
 * balances per material across the matching cost accounts, derives a unit price, creates or
 * updates material price bills, saves them and records their keys with
 * RecordCalcDataChangeServiceHelper.
 */
package kd.macc.cad.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.macc.cad.algox.price.ResourceRateAutoService;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.servicehelper.PlannedOutputServiceHelper;
import kd.macc.cad.servicehelper.RecordCalcDataChangeServiceHelper;

/**
 * 价目表自动取价服务（物料标准价目表、产品委外标准价目表、外协资源价目表、自制资源标准费率）：按成本类型启用的计算规则方案
 * （cad_calcruleplan）中该价目表的取价规则取价。手工编辑规则不取价；本应用没有取价来源的规则记为取价失败的规则。
 */
public class AutoPricingService {

    private static final String PURPRICES = "cad_purprices";
    private static final String RESOURCERATE = "cad_resourcerate";

    /** 价目表 → 计算规则方案中它的取价规则字段 */
    private static final Map<String, String> RULE_FIELDS = new HashMap<>(4);

    static {
        RULE_FIELDS.put(PURPRICES, "purentry.purrule");
        RULE_FIELDS.put("cad_outsourceprice", "outsourceentry.outsourcerule");
        RULE_FIELDS.put("cad_resourceout", "outresourceentry.outresrule");
    }

    /**
     * 取价。自制资源标准费率按 ResourceRateAutoService 取价；其余价目表按规则取价，“计算结存单价”取成本类型的组织
     * （accountIds 不为空时只取这些成本账簿）各成本账簿当前期间的存货结存（cal_balance）单价。
     *
     * @return status（是否成功）、errMsg（失败原因）、count（新增或价格变动的价格数）、existFailedCalcRule（是否有取价失败的规则）、
     * failedCalcRuleTips（取价失败的规则提示）
     */
    public Map<String, Object> execute(String entity, List<Long> orgIds, List<Long> accountIds, Long userId,
                                       Long costTypeId, String appId, String progressId) {
        Map<String, Object> result;
        if (RESOURCERATE.equals(entity)) {
            result = ResourceRateAutoService.autoImportRateResource(appId, costTypeId, progressId);
            // The other service's map gets existFailedCalcRule set to false, so results from both
            // paths carry the key.
            result.put("existFailedCalcRule", Boolean.FALSE);
            return result;
        }
        result = new HashMap<>(8);
        result.put("existFailedCalcRule", Boolean.FALSE);
        Map<Long, String> rules = getRules(entity, costTypeId);
        // No enabled plan, or no plan with a non-zero rule, leaves nothing to price: status false
        // with errMsg and no count.
        if (rules.isEmpty()) {
            result.put("status", Boolean.FALSE);
            result.put("errMsg", ResManager.loadKDString("取价失败，成本类型未设置取价规则。", "AutoPricingService_0",
                    "macc-cad-mservice"));
            return result;
        }
        int count = 0;
        List<String> failedRules = new ArrayList<>();
        for (Map.Entry<Long, String> rule : rules.entrySet()) {
            // Manual-edit rules neither price nor count as failures.
            if (PriceRuleConstants.isManualRule(rule.getKey())) {
                continue;
            }
            // Only the calculated-balance rule on material standard prices has a source here; e.g.
            // rules {manual, calculated balance, another rule} import balances once and list the
            // third as failed.
            if (PURPRICES.equals(entity) && rule.getKey() == PriceRuleConstants.PUR_CALBAL_ID) {
                count += importBalancePrices(orgIds, accountIds, costTypeId);
            } else {
                failedRules.add(rule.getValue());
            }
        }
        PlannedOutputServiceHelper.setProgress(progressId, count, count);
        if (!failedRules.isEmpty()) {
            result.put("existFailedCalcRule", Boolean.TRUE);
            // Failed rule names are joined with "、" into one tip, and status is still true.
            result.put("failedCalcRuleTips", String.format(ResManager.loadKDString("取价规则“%s”没有可取价的来源，未取价。",
                    "AutoPricingService_1", "macc-cad-mservice"), String.join("、", failedRules)));
        }
        result.put("status", Boolean.TRUE);
        result.put("count", count);
        return result;
    }

    /** 成本类型启用的计算规则方案中该价目表的取价规则：id → 名称。 */
    private Map<Long, String> getRules(String entity, long costTypeId) {
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("enable", "=", Boolean.TRUE);
        String field = RULE_FIELDS.get(entity);
        Map<Long, String> rules = new LinkedHashMap<>();
        // The select aliases the rule id as rule and its name as rulename; for cad_purprices this
        // reads purentry.purrule and purentry.purrule.name.
        for (DynamicObject row : QueryServiceHelper.query("cad_calcruleplan", field + " rule," + field + ".name rulename",
                filter.toArray())) {
            // Rows without a rule (id 0) are skipped; the LinkedHashMap keeps query order and
            // keeps one entry per rule id when several plans share it.
            if (row.getLong("rule") != 0L) {
                rules.put(row.getLong("rule"), row.getString("rulename"));
            }
        }
        return rules;
    }

    /**
     * 结存单价（结存金额 / 结存数量）写入物料标准价目表：已有该规则的价格更新单价，没有价格的物料新增一张；手工编辑的价格不动。
     * 返回保存的价格数。
     */
    private int importBalancePrices(List<Long> orgIds, List<Long> accountIds, long costTypeId) {
        // Cost accounts are those of the given orgs, narrowed to accountIds when any are given.
        QFilter accountFilter = new QFilter("calorg", "in", orgIds);
        if (accountIds != null && !accountIds.isEmpty()) {
            accountFilter.and("id", "in", accountIds);
        }
        Set<Long> costAccountIds = new LinkedHashSet<>();
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id", accountFilter.toArray())) {
            costAccountIds.add(account.getLong("id"));
        }
        Map<Long, BigDecimal[]> balances = new LinkedHashMap<>();
        // Each account is read at its own current period, and balances of all accounts add into
        // one total per material.
        for (Map.Entry<Long, Long> period : PeriodHelper.getAccountCurrentPeriod(costAccountIds).entrySet()) {
            QFilter filter = new QFilter("org", "in", orgIds);
            filter.and("costaccount", "=", period.getKey());
            filter.and("period", "=", period.getValue());
            for (DynamicObject row : QueryServiceHelper.query("cal_balance", "material,qty,amount", filter.toArray())) {
                // Index 0 accumulates quantity and index 1 amount.
                BigDecimal[] sum = balances.computeIfAbsent(row.getLong("material"),
                        m -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                sum[0] = sum[0].add(row.getBigDecimal("qty"));
                sum[1] = sum[1].add(row.getBigDecimal("amount"));
            }
        }
        Map<Long, DynamicObject> prices = new HashMap<>(16);
        for (DynamicObject price : BusinessDataServiceHelper.load(PURPRICES,
                "billno,costtype,currency,material,amount,pricerule,datasrc,billstatus,effectdate,expdate,"
                        + "entryentity.element,entryentity.subelement,entryentity.price",
                new QFilter[]{new QFilter("costtype", "=", costTypeId)})) {
            // putIfAbsent keeps the first bill loaded for each material; further bills for that
            // material are not touched.
            prices.putIfAbsent(price.getLong("material.id"), price);
        }
        long currency = CostTypeHelper.getCostType(costTypeId, "currency").getLong("currency");
        // When this returns null, new bills are created without an entry row.
        Long[] defElement = SubElementHelper.getDefSubEleAndEleIdByCosttype(costTypeId, "001");
        Date now = new Date();
        List<DynamicObject> changed = new ArrayList<>();
        for (Map.Entry<Long, BigDecimal[]> balance : balances.entrySet()) {
            // A zero or negative total quantity gives no usable price and also avoids dividing by
            // zero.
            if (balance.getValue()[0].signum() <= 0) {
                continue;
            }
            // E.g. amount 1000 over qty 3 gives 333.3333333333 (10 places, half-up); 10 over 4
            // gives 2.5 once trailing zeros are stripped.
            BigDecimal unitPrice = balance.getValue()[1].divide(balance.getValue()[0], 10, RoundingMode.HALF_UP)
                    .stripTrailingZeros();
            DynamicObject price = prices.get(balance.getKey());
            if (price == null) {
                price = BusinessDataServiceHelper.newDynamicObject(PURPRICES);
                price.set("billno", CodeRuleServiceHelper.getNumber(PURPRICES, price, ""));
                price.set("costtype", costTypeId);
                price.set("currency", currency);
                price.set("material", balance.getKey());
                CalcKeyHelper.setPriceKey(price);
                // New bills are saved with status C, effective from now until the default expiry
                // date.
                price.set("billstatus", "C");
                price.set("effectdate", now);
                price.set("expdate", DateUtils.getDeFaultExpDate());
                if (defElement != null) {
                    DynamicObject row = price.getDynamicObjectCollection("entryentity").addNew();
                    row.set("element", defElement[0]);
                    row.set("subelement", defElement[1]);
                }
            } else if (price.getLong("pricerule.id") != PriceRuleConstants.PUR_CALBAL_ID
                    || price.getBigDecimal("amount") != null && unitPrice.compareTo(price.getBigDecimal("amount")) == 0) {
                continue;
            }
            price.set("amount", unitPrice);
            // 单价记在第一行要素上
            BigDecimal rowPrice = unitPrice;
            // The whole unit price goes to the first entry row and later rows get zero, so the
            // rows add up to the header amount.
            for (DynamicObject row : price.getDynamicObjectCollection("entryentity")) {
                row.set("price", rowPrice);
                rowPrice = BigDecimal.ZERO;
            }
            price.set("pricerule", PriceRuleConstants.PUR_CALBAL_ID);
            price.set("datasrc", "auto");
            changed.add(price);
        }
        if (changed.isEmpty()) {
            return 0;
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        List<Object> pks = new ArrayList<>(changed.size());
        changed.forEach(price -> pks.add(price.getPkValue()));
        RecordCalcDataChangeServiceHelper.recordCalcChangedData(PURPRICES, pks, "autopricing");
        // The count covers both new and re-priced bills; execute adds it across rules.
        return changed.size();
    }
}
