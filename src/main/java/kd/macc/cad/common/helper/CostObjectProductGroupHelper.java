/*
 * Reassigns the product group of classification-type (FL) cost objects. It loads the given
 * objects, limited to the FL business type and to the ispct flag taken from appId. For each object
 * it looks up a currently effective ordinary group in the same accounting org that holds the
 * object's material, and the BOM version too when one is set. Objects whose group id differs from
 * the found one are changed, saved in one batch, and counted for the return value.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;

/**
 * 成本核算对象的产品组（cad_productintogroup）。
 */
public class CostObjectProductGroupHelper {

    /**
     * 重建分类法（FL）成本核算对象的产品组：取核算组织下当前生效、含其物料（及版本）的普通产品组，与原产品组不同时改为它，
     * 产品类型取该物料在组中的产品类型。
     *
     * @return 改了产品组的核算对象数
     */
    public static int fixProductGroupByCostObject(Object[] costObjectIds, String appId) {
        QFilter filter = new QFilter("id", "in", costObjectIds);
        filter.and("biztype", "=", CostObjectEnum.BIZTYPE_FL.getValue());
        // The ispct flag is true only when appId is exactly "pct", so a null or any other app id
        // matches only objects flagged false.
        filter.and("ispct", "=", "pct".equals(appId));
        DynamicObject[] costObjects = BusinessDataServiceHelper.load("cad_costobject",
                "org,material,bomversion,productgroup,producttype", filter.toArray());
        Date now = new Date();
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject costObject : costObjects) {
            QFilter groupFilter = new QFilter("calorg", "=", costObject.getLong("org.id"));
            groupFilter.and("grouptype", "=", "1");
            groupFilter.and("entryentity.material", "=", costObject.getLong("material.id"));
            // A zero BOM version means the object has no version, so a group entry for the
            // material matches whatever version it carries.
            if (costObject.getLong("bomversion.id") != 0L) {
                groupFilter.and("entryentity.matversion", "=", costObject.getLong("bomversion.id"));
            }
            // A null effective or expiry date counts as open-ended, so a group with both dates
            // null is in effect at any time.
            groupFilter.and(new QFilter("effectdate", "<=", now).or(QFilter.isNull("effectdate")));
            groupFilter.and(new QFilter("expdate", ">=", now).or(QFilter.isNull("expdate")));
            DynamicObject group = QueryServiceHelper.queryOne("cad_productintogroup",
                    "id,entryentity.producttype producttype", groupFilter.toArray());
            // When no group matches, the object keeps its current group and is not counted; an
            // object already on the found group is not counted either.
            if (group != null && group.getLong("id") != costObject.getLong("productgroup.id")) {
                costObject.set("productgroup", group.getLong("id"));
                costObject.set("producttype", group.getString("producttype"));
                changed.add(costObject);
            }
        }
        // No save call is made when nothing changed, and the method then returns 0.
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
        return changed.size();
    }
}
