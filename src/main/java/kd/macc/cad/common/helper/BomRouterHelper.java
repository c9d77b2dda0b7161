/*
 * Answers BOM and routing questions from material flags and cost-type rows. These cover whether a
 * material uses versions or auxiliary properties, whether a cost type has type "1", which cost
 * types the current org or app can use, and how production and purchase flags read as a label.
 * Both getMatBizCtrl overloads build their labels through bizCtrlName.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本 BOM 与工艺路线的物料规则
 */
public class BomRouterHelper {

    /**
     * 物料是否启用物料版本。
     */
    public static boolean isEnableMatversion(DynamicObject material) {
        return material != null && material.getBoolean("isenablematerialversion");
    }

    /**
     * 物料是否启用辅助属性（可录入辅助属性，不论其是否影响成本）。
     */
    public static boolean enableAuxNotEffCost(DynamicObject material) {
        return material != null && material.getBoolean("isuseauxpty");
    }

    /**
     * 成本类型是否模拟成本类型（type 为 "1"）；模拟成本类型的 BOM、工艺路线可手工编辑。
     */
    public static boolean isAnalogCostType(Long costTypeId) {
        // When the lookup returns no row, the method gives false instead of failing.
        DynamicObject costType = CostTypeHelper.getCostType(costTypeId, "type");
        return costType != null && "1".equals(costType.getString("type"));
    }

    /**
     * 当前组织创建的某类型成本类型（按编码取第一个），没有时为 null。
     */
    public static Long getCurOrgCostTypeId(String type) {
        QFilter filter = new QFilter("createorg", "=", RequestContext.get().getOrgId());
        filter.and("type", "=", type);
        // Rows are sorted by number and limited to one, so with several matches the first by
        // number wins. An empty result gives null.
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_costtype", "id", filter.toArray(), "number", 1);
        return rows.isEmpty() ? null : rows.get(0).getLong("id");
    }

    /**
     * 应用可用、当前用户管控范围内的成本类型。
     */
    public static DynamicObject[] getAllCostTypes(String appNum) {
        return BusinessDataServiceHelper.load("cad_costtype", "id,number,name,type",
                new QFilter[]{CostTypeHelper.getCostTypeByAppNum(appNum), CostTypeHelper.getCtrlBaseDataFilter()});
    }

    /**
     * 物料的业务控制：可生产为“自制”，可采购为“外购”，都可时以逗号相连；都不可时为空串。
     */
    public static String getMatBizCtrl(DynamicObject material) {
        // There is no null check here, unlike isEnableMatversion, so material must not be null.
        return bizCtrlName(material.getBoolean("enableproduct"), material.getBoolean("enablepur"));
    }

    /**
     * 按行 id（文本）汇总各行物料（字段 enableproduct、enablepur）的业务控制。
     */
    public static Map<Object, String> getMatBizCtrl(DynamicObjectCollection rows) {
        // The flags are OR-ed per id, so rows that share an id combine. For example, one row with
        // only enableproduct and one with only enablepur give "自制,外购" for that id.
        Map<Object, boolean[]> flags = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            boolean[] f = flags.computeIfAbsent(row.getString("id"), k -> new boolean[2]);
            f[0] |= row.getBoolean("enableproduct");
            f[1] |= row.getBoolean("enablepur");
        }
        // The result is a HashMap, so the first-seen order kept above is not carried into the
        // returned map.
        Map<Object, String> result = new HashMap<>(flags.size());
        flags.forEach((id, f) -> result.put(id, bizCtrlName(f[0], f[1])));
        return result;
    }

    private static String bizCtrlName(boolean product, boolean purchase) {
        // With both flags false nothing is added, and the result is the empty string.
        StringJoiner name = new StringJoiner(",");
        if (product) {
            name.add(ResManager.loadKDString("自制", "BomRouterHelper_0", "macc-cad-common"));
        }
        if (purchase) {
            name.add(ResManager.loadKDString("外购", "BomRouterHelper_1", "macc-cad-common"));
        }
        return name.toString();
    }
}
