/*
 * Finds the default element and subelement of a given type for a cost type. It first reads the
 * cost type's element type, then takes the first matching element-detail row.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 子要素
 */
public class SubElementHelper {

    /**
     * 成本类型的要素类型下，给定类型的默认要素与子要素：要素明细（cad_elementdetail）中要素与子要素都是该类型的第一行
     * （按要素、子要素编码）。返回 {要素id, 子要素id}，没有时为 null。
     */
    public static Long[] getDefSubEleAndEleIdByCosttype(long costTypeId, String type) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "elementtype.id",
                new QFilter[]{new QFilter("id", "=", costTypeId)});
        // An unknown cost type returns null rather than an empty array.
        if (costType == null) {
            return null;
        }
        QFilter filter = new QFilter("elementtype", "=", costType.getLong("elementtype.id"));
        filter.and("element.type", "=", type);
        filter.and("subelement.type", "=", type);
        // The limit of 1 with element-then-subelement number order picks the lowest pair. The
        // array is ordered {element id, subelement id}.
        DynamicObjectCollection details = QueryServiceHelper.query("cad_elementdetail", "element.id,subelement.id",
                new QFilter[]{filter}, "element.number,subelement.number", 1);
        if (details.isEmpty()) {
            return null;
        }
        return new Long[]{details.get(0).getLong("element.id"), details.get(0).getLong("subelement.id")};
    }
}
