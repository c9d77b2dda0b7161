/*
 * Looks up the purchase pricing rule for a cost type and checks it before pricing. The rule entity
 * comes from the param, so the same code serves material and resource rules. checkData copies
 * resource fields into the param when the rule has them. The class also extracts material ids from
 * priced keys and reads a cost type's currency.
 */
package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.dto.PurPriceParamDto;

/**
 * 采购取价规则（cad_purpricingrule 物料、cad_purpricingrule_res 资源）：每个成本类型一条。
 */
public class PurPricingRuleHelper {

    /**
     * 成本类型的取价规则（param 的规则实体），没有时为 null。
     */
    public static DynamicObject getSinglePurPricingRule(PurPriceParamDto param) {
        return BusinessDataServiceHelper.loadSingleFromCache(param.getEntity(),
                new QFilter[]{new QFilter("costtype", "=", param.getCostTypeId())});
    }

    /**
     * 取价前校验：成本类型须已设置取价规则，否则提示并返回 false。资源规则上的要素、子要素、计算依据、资源单位带入 param。
     */
    public static boolean checkData(PurPriceParamDto param) {
        DynamicObject rule = getSinglePurPricingRule(param);
        if (rule == null) {
            param.getView().showTipNotification(ResManager.loadKDString("当前成本类型未设置采购取价规则。",
                    "PurPricingRuleHelper_0", "macc-cad-common"));
            return false;
        }
        // The presence of subelement marks a resource-type rule. Without it, the element,
        // subelement, basis and unit in the param are left unset.
        if (rule.containsProperty("subelement")) {
            param.setElementId(rule.getLong("element.id"));
            param.setSubelementId(rule.getLong("subelement.id"));
            param.setCalcbasis(rule.getString("calcbasis"));
            param.setResourceUnit(rule.getLong("resourceunit.id"));
        }
        return true;
    }

    /**
     * 取价结果（键为 物料ID#物料版本#辅助属性）中的物料 id。
     */
    public static Set<Long> splitMatIds(Map<String, PurPriceParamDto> matWithPriceMap, String split) {
        Set<Long> matIds = new LinkedHashSet<>();
        for (String key : matWithPriceMap.keySet()) {
            // split is a regex for String.split, so a separator such as "|" needs escaping. For
            // example, "100#2#0" split on "#" gives 100, and a non-numeric first part throws
            // NumberFormatException.
            matIds.add(Long.valueOf(key.split(split)[0]));
        }
        return matIds;
    }

    /**
     * 成本类型的币别，没有时为 null。
     */
    public static Long getCostTypeCurrency(Long costTypeId) {
        DynamicObject costType = CostTypeHelper.getCostType(costTypeId, "currency");
        return costType == null ? null : costType.getLong("currency");
    }
}
