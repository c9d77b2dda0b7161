/*
 * Supplies cost-type lists and material filters used to relate cost types to materials. The type
 * lists apply CostTypeHelper's user control filter. The material filters follow the cost type's
 * creating org. Default sub-elements are found by taking the first org from
 * CostTypeHelper.getOrgByCostType and passing it to ElementHelper.getDefSubEles.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 成本类型与物料的取数关系
 */
public class ElementRelationHelper {

    /**
     * 当前用户管控范围内的模拟成本类型（type 为 "1"），按编码排序。
     */
    public static DynamicObject[] getModeCostTypes() {
        // Both filters must hold. Rows load createorg as a reference, which getMatFiltersBy reads
        // back as an object.
        return BusinessDataServiceHelper.load("cad_costtype", "id,number,name,type,createorg",
                new QFilter[]{new QFilter("type", "=", "1"), CostTypeHelper.getCtrlBaseDataFilter()}, "number");
    }

    /**
     * 当前用户管控范围内的核算与模拟成本类型，按编码排序。
     */
    public static DynamicObject[] getCostTypes() {
        return BusinessDataServiceHelper.load("cad_costtype", "id,number,name,type,createorg",
                new QFilter[]{new QFilter("type", "in", new String[]{"0", "1"}), CostTypeHelper.getCtrlBaseDataFilter()},
                "number");
    }

    /**
     * 成本类型的 id。
     */
    public static Set<Object> getCostTypeIds(DynamicObject[] costTypes) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject costType : costTypes) {
            // Duplicate ids collapse, and the array order is kept.
            ids.add(costType.getPkValue());
        }
        return ids;
    }

    /**
     * 成本类型可用的物料：成本类型创建组织可用的物料；给了物料时只在其中取。返回可再追加条件的清单。
     */
    public static List<QFilter> getMatFiltersBy(DynamicObject costType, Set<Long> materialIds) {
        List<QFilter> filters = new ArrayList<>();
        // A null cost type or a missing creating org adds no org filter, and null materialIds adds
        // no id filter. With both absent, the list is empty and adds no condition.
        DynamicObject createOrg = costType == null ? null : costType.getDynamicObject("createorg");
        if (createOrg != null) {
            filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_material", createOrg.getLong("id")));
        }
        if (materialIds != null) {
            filters.add(new QFilter("id", "in", materialIds));
        }
        return filters;
    }

    /**
     * 物料的默认子要素：成本类型第一个使用组织的物料要素对应关系（含上级组织的）。返回 物料 → 子要素。
     */
    public static Map<Long, Long> getMatDefSubEle(Long costTypeId, Set<Long> materialIds) {
        Map<Long, Long> result = new HashMap<>();
        // A type without a creating org gives an empty map. Otherwise the first org in the list is
        // the one whose relations, including those of its parents, are searched.
        List<Long> orgIds = CostTypeHelper.getOrgByCostType(costTypeId);
        if (orgIds.isEmpty()) {
            return result;
        }
        // Index 1 of each pair is the sub-element. Materials with no relation are absent from the
        // result rather than mapped to null.
        for (Map.Entry<Long, Long[]> entry : ElementHelper.getDefSubEles(orgIds.get(0), materialIds, true).entrySet()) {
            result.put(entry.getKey(), entry.getValue()[1]);
        }
        return result;
    }
}
