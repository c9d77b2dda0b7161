/*
 * Builds cost center filters and lists for an accounting organization. getCostCenterFilter
 * restricts by accounting org. When real factory ids are given, it also restricts to the cost
 * centers linked to those factories in currently effective cost center–factory relations, taken
 * from getCostCentersOfFactories. getCostCenterByMultFactoryForList passes factories on only when
 * the org has multi-factory enabled.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本中心
 */
public class CostCenterHelper {

    /**
     * 核算组织的成本中心；给了工厂时只取当前生效的成本中心工厂关系（cad_centermanuorg）中属于这些工厂的。工厂 id 为 0 即没有工厂。
     */
    public static QFilter getCostCenterFilter(Long orgId, List<Long> manuOrgIds, String appId, String entityId) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        List<Long> factoryIds = new ArrayList<>();
        if (manuOrgIds != null) {
            // Null and zero ids are dropped, so a list holding only 0 behaves like no factories.
            manuOrgIds.stream().filter(id -> id != null && id != 0L).forEach(factoryIds::add);
        }
        if (!factoryIds.isEmpty()) {
            filter.and("id", "in", getCostCentersOfFactories(orgId, factoryIds));
        }
        return filter;
    }

    /**
     * 列表用：组织对接多工厂时按工厂取，否则取组织的全部成本中心。
     */
    public static QFilter getCostCenterByMultFactoryForList(long orgId, List<Long> manuOrgIds, String appId,
                                                            String entityId) {
        return getCostCenterFilter(orgId, OrgHelper.isOrgEnableMultiFactory(orgId) ? manuOrgIds : null, appId,
                entityId);
    }

    /**
     * 当前用户有权的核算组织（对该实体、应用）下的成本中心。
     */
    public static List<Long> getCostCenterByUser(String entityId, String appId) {
        // Covers every accounting org the current user has permission for on this entity and app.
        QFilter filter = new QFilter("accountorg", "in", OrgHelper.getHasPermAccountOrgIds(entityId, appId));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    static Set<Long> getCostCentersOfFactories(Long orgId, List<Long> manuOrgIds) {
        Date now = new Date();
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("manuorg", "in", manuOrgIds);
        filter.and("billstatus", "=", "C");
        // Both dates are compared with the current time, inclusive, so a relation counts only
        // while now lies between its effective and expiry dates.
        filter.and("effectdate", "<=", now);
        filter.and("expdate", ">=", now);
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg", "entryentity.costcenter costcenter",
                filter.toArray())) {
            ids.add(row.getLong("costcenter"));
        }
        return ids;
    }
}
