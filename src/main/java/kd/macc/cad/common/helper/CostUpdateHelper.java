package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本更新
 */
public class CostUpdateHelper {

    /**
     * 目标成本类型是否按期间更新："true"、"false"；成本类型不存在时为提示文本。
     */
    public static String getIsUpdateByPeriod(Long costTypeId) {
        DynamicObject costType = CostTypeHelper.getCostType(costTypeId, "updatebyperiod");
        if (costType == null) {
            return ResManager.loadKDString("成本类型不存在。", "CostUpdateHelper_0", "macc-cad-common");
        }
        return String.valueOf(costType.getBoolean("updatebyperiod"));
    }

    /**
     * 本层及下层：更新单物料分录的物料及其成本BOM（逐层展开）用到的物料的核算主键，id -> 物料 id。
     */
    public static Map<Long, String> getRelatedKeyCols(DynamicObject updateBill) {
        Set<Long> materials = new HashSet<>();
        for (DynamicObject entry : updateBill.getDynamicObjectCollection("entryentity")) {
            DynamicObject material = entry.getDynamicObject("material");
            if (material != null) {
                materials.add(material.getLong("id"));
            }
        }
        Set<Long> level = new HashSet<>(materials);
        while (!level.isEmpty()) {
            Set<Long> next = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("cad_costbom", "entryentity.entrymaterial sub",
                    new QFilter[]{new QFilter("material", "in", level)})) {
                long sub = row.getLong("sub");
                if (sub != 0L && materials.add(sub)) {
                    next.add(sub);
                }
            }
            level = next;
        }
        Map<Long, String> keyCols = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_keycol", "id,material",
                new QFilter[]{new QFilter("material", "in", materials)})) {
            keyCols.put(row.getLong("id"), row.getString("material"));
        }
        return keyCols;
    }
}
