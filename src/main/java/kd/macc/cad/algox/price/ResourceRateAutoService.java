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
        Map<String, Object> result = new HashMap<>(4);
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("enable", "=", Boolean.TRUE);
        Set<Long> rules = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_calcruleplan", "selfresourceentry.seresrule rule",
                filter.toArray())) {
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
        if (rules.contains(PriceRuleConstants.SELFRES_PLANRESOURCERATE_ID)) {
            count = importPlanRates(appId, costTypeId);
        }
        result.put("status", Boolean.TRUE);
        result.put("count", count);
        return result;
    }

    /**
     * 计划资源费率按资源、成本要素、子要素写入费率：已有的更新价格（按其计算基础记在 qty 或 amount），没有的新增为活动工时费率；
     * 同一键有多张计划费率时取单据编号靠后的。返回保存的费率数。
     */
    private static int importPlanRates(String appId, long costTypeId) {
        Map<String, DynamicObject> planRates = new LinkedHashMap<>(16);
        Map<Long, Long> periods = PeriodHelper.getAccountCurrentPeriod(CostTypeHelper.getCostAccountIds(costTypeId, appId));
        for (Map.Entry<Long, Long> period : periods.entrySet()) {
            QFilter filter = new QFilter("costaccount", "=", period.getKey());
            filter.and("period", "=", period.getValue());
            filter.and("billstatus", "=", "C");
            for (DynamicObject row : QueryServiceHelper.query("cad_resourcplanrate",
                    "entryentity.resource resource,entryentity.element element,entryentity.subelement subelement,"
                            + "entryentity.amount amount", filter.toArray(), "billno")) {
                if (row.getLong("resource") != 0L) {
                    planRates.put(key(row.getLong("resource"), row.getLong("element"), row.getLong("subelement")), row);
                }
            }
        }
        if (planRates.isEmpty()) {
            return 0;
        }
        Map<String, DynamicObject> rates = new HashMap<>(16);
        for (DynamicObject rate : BusinessDataServiceHelper.load(ENTITY,
                "billno,costtype,currency,resource,element,subelement,calcbasis,qty,amount,pricerule,datasrc,billstatus,"
                        + "effectdate,expdate",
                new QFilter[]{new QFilter("costtype", "=", costTypeId)})) {
            rates.put(key(rate.getLong("resource.id"), rate.getLong("element.id"), rate.getLong("subelement.id")), rate);
        }
        long currency = CostTypeHelper.getCostType(costTypeId, "currency").getLong("currency");
        Date now = new Date();
        List<DynamicObject> changed = new ArrayList<>(planRates.size());
        for (Map.Entry<String, DynamicObject> plan : planRates.entrySet()) {
            BigDecimal price = plan.getValue().getBigDecimal("amount");
            DynamicObject rate = rates.get(plan.getKey());
            if (rate == null) {
                rate = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                rate.set("billno", CodeRuleServiceHelper.getNumber(ENTITY, rate, ""));
                rate.set("costtype", costTypeId);
                rate.set("currency", currency);
                rate.set("resource", plan.getValue().getLong("resource"));
                rate.set("element", plan.getValue().getLong("element"));
                rate.set("subelement", plan.getValue().getLong("subelement"));
                rate.set("calcbasis", CALCBASIS_RESOURCE);
                rate.set("billstatus", "C");
                rate.set("effectdate", now);
                rate.set("expdate", DateUtils.getDeFaultExpDate());
            } else if (price.compareTo(priceOf(rate)) == 0) {
                continue;
            }
            String priceField = CALCBASIS_RESOURCE.equals(rate.getString("calcbasis")) ? "qty" : "amount";
            rate.set(priceField, price);
            rate.set("pricerule", PriceRuleConstants.SELFRES_PLANRESOURCERATE_ID);
            rate.set("datasrc", "auto");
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
        RecordCalcDataChangeServiceHelper.recordCalcChangedData(ENTITY, pks, "autopricing");
        return changed.size();
    }

    private static BigDecimal priceOf(DynamicObject rate) {
        BigDecimal price = rate.getBigDecimal(CALCBASIS_RESOURCE.equals(rate.getString("calcbasis")) ? "qty" : "amount");
        return price == null ? BigDecimal.ZERO : price;
    }

    private static String key(long resource, long element, long subelement) {
        return resource + "#" + element + "#" + subelement;
    }
}
