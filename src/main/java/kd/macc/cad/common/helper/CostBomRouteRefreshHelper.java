/*
 * Keeps cost-type routing settings in line with routings. getMaterialIds decides which materials
 * to refresh, either from a JSON id list or from every active routing of the accounting org.
 * refreshRoute pairs each material with its lowest-numbered active routing and with its existing
 * setting, then updates or creates settings and saves them in one call. activeRouters supplies the
 * shared filter on creating org, status "C" and the enable flag.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 刷新成本工艺路线设置（cad_routersetting）：按核算组织的已审核、启用的工艺路线（cad_router）为物料生成或更新成本类型下的设置。
 */
public class CostBomRouteRefreshHelper {

    /**
     * 要刷新的物料：materialTag 为物料 id 的 JSON 数组；为空时取核算组织下已审核、启用的来源单据（entity）上的全部物料。
     */
    public static Set<Long> getMaterialIds(Long calOrgId, String materialTag, String entity) {
        Set<Long> ids = new LinkedHashSet<>();
        if (materialTag != null && !materialTag.trim().isEmpty()) {
            // The tag is parsed as a JSON array, so "[101,102]" gives {101, 102}. Each element
            // goes through toString, so numbers and numeric strings both work.
            for (Object id : JSON.parseArray(materialTag)) {
                ids.add(Long.valueOf(id.toString()));
            }
            return ids;
        }
        // Without a tag, materials come from the given entity under the active-routing filter.
        // Rows with material id 0 are skipped.
        for (DynamicObject row : QueryServiceHelper.query(entity, "material", activeRouters(calOrgId, null).toArray())) {
            if (row.getLong("material") != 0L) {
                ids.add(row.getLong("material"));
            }
        }
        return ids;
    }

    /**
     * 为物料取核算组织（给了生产组织时只取该生产组织的）按编码第一条有效工艺路线，写入成本类型下该物料的设置：已有设置时更新其工艺路线，
     * 没有时新建；onlyNewMaterial 为真时只为还没有设置的物料新建。返回新建与更新的设置数。
     */
    public static int refreshRoute(Long calOrgId, Long manuOrgId, long costTypeId, Set<Long> materialIds,
                                   Boolean onlyNewMaterial) {
        QFilter routerFilter = activeRouters(calOrgId, manuOrgId);
        routerFilter.and("material", "in", materialIds);
        Map<Long, DynamicObject> routerByMaterial = new HashMap<>();
        for (DynamicObject router : BusinessDataServiceHelper.load("cad_router", "id,number,material,processtype",
                routerFilter.toArray(), "number")) {
            // Routings are loaded ordered by number, so putIfAbsent keeps the lowest-numbered
            // routing for each material.
            routerByMaterial.putIfAbsent(router.getLong("material.id"), router);
        }
        Map<Long, DynamicObject> settingByMaterial = new HashMap<>();
        QFilter settingFilter = new QFilter("costtype", "=", costTypeId);
        settingFilter.and("materialentry.material", "in", materialIds);
        for (DynamicObject setting : BusinessDataServiceHelper.load("cad_routersetting",
                "id,costtype,router,routertype,materialentry.material", settingFilter.toArray())) {
            for (DynamicObject entry : setting.getDynamicObjectCollection("materialentry")) {
                // A setting can list several materials, and each material points to the first
                // loaded setting that contains it.
                settingByMaterial.putIfAbsent(entry.getLong("material.id"), setting);
            }
        }
        List<DynamicObject> changed = new ArrayList<>();
        // This set compares by identity. A setting shared by several materials is changed and
        // saved once, with the routing of whichever of those materials the loop meets first.
        Set<DynamicObject> updatedSettings = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map.Entry<Long, DynamicObject> e : routerByMaterial.entrySet()) {
            DynamicObject setting = settingByMaterial.get(e.getKey());
            // With onlyNewMaterial true, materials that already have a setting are skipped; null
            // counts as false.
            if (setting != null && Boolean.TRUE.equals(onlyNewMaterial)) {
                continue;
            }
            if (setting != null && !updatedSettings.add(setting)) {
                continue;
            }
            if (setting == null) {
                // Each material with a routing but no setting gets its own new setting with one
                // material entry.
                setting = BusinessDataServiceHelper.newDynamicObject("cad_routersetting");
                setting.set("costtype", costTypeId);
                setting.set("status", "A");
                DynamicObjectCollection entries = setting.getDynamicObjectCollection("materialentry");
                entries.addNew().set("material", e.getKey());
            }
            setting.set("router", e.getValue());
            setting.set("routertype", e.getValue().getString("processtype"));
            changed.add(setting);
        }
        // The count is of settings saved, not materials: two materials sharing one setting count
        // as 1.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        return changed.size();
    }

    /** 核算组织（及给定生产组织）已审核、启用的工艺路线。 */
    private static QFilter activeRouters(Long calOrgId, Long manuOrgId) {
        QFilter filter = new QFilter("createorg", "=", calOrgId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", Boolean.TRUE);
        // A null or zero manufacturing org adds no manuorg condition.
        if (manuOrgId != null && manuOrgId != 0L) {
            filter.and("manuorg", "=", manuOrgId);
        }
        return filter;
    }
}
