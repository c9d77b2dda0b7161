/*
 * Resolves each material's default element and sub-element from cad_matelementrel. It builds the
 * org's parent chain, queries the relations that match the org filter and the materials, and keeps
 * for each material the row whose creating org is nearest on that chain.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 成本要素
 */
public class ElementHelper {

    /**
     * 物料的默认要素与子要素，取自组织的物料要素对应关系（cad_matelementrel）。includeParent 为 true 时上级组织的对应关系也适用，
     * 近的组织优先。返回 物料 → {要素id, 子要素id}。
     */
    public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> materialIds, boolean includeParent) {
        // With includeParent set, the base-data filter decides whose relations are visible;
        // without it, only relations created by the org itself are read.
        QFilter orgFilter = includeParent ? BaseDataServiceHelper.getBaseDataFilter("cad_matelementrel", orgId)
                : new QFilter("createorg", "=", orgId);
        List<Long> orgChain = new ArrayList<>();
        // Position in this list is the distance: 0 for the org, 1 for its parent, and so on. The
        // contains check stops on a repeated org.
        for (Long cur = orgId; cur != null && cur != 0L && !orgChain.contains(cur); ) {
            orgChain.add(cur);
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "parent", new QFilter[]{new QFilter("id", "=", cur)});
            cur = org == null ? null : org.getLong("parent");
        }
        Map<Long, Long[]> result = new HashMap<>();
        Map<Long, Integer> distance = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_matelementrel",
                "createorg,material,element,subelement",
                new QFilter[]{orgFilter, new QFilter("material", "in", materialIds)})) {
            long material = row.getLong("material");
            int idx = orgChain.indexOf(row.getLong("createorg"));
            // Rows from orgs off the chain get the largest distance and rank last. Ties keep the
            // first row returned, because replacement needs a strictly smaller distance. Example:
            // a row for material M from the parent (1) followed by one from the org (0) ends with
            // the org's row.
            int d = idx < 0 ? Integer.MAX_VALUE : idx;
            if (!distance.containsKey(material) || d < distance.get(material)) {
                distance.put(material, d);
                result.put(material, new Long[]{row.getLong("element"), row.getLong("subelement")});
            }
        }
        return result;
    }
}
