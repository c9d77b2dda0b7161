/*
 * Reads flags from cad_sysparam. It tells whether a cost account has process costing on, and gives
 * three standard-calculation switches for each org that uses a cost type, keyed by org id.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工序成本
 */
public class ProcessCostHelper {

    /**
     * 成本账簿是否开启“核算工序成本”参数（cad_sysparam.processcost）。
     */
    public static boolean isEnableProcessCost(Long costAccountId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("processcost", "=", Boolean.TRUE);
        // Any one matching parameter row is enough to turn the flag on.
        return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
    }

    /**
     * 使用该成本类型的各核算组织在本应用的标准卷算参数（cad_sysparam）：组织 id -> {stdcalcbyroute 标准加工费按工艺路线计算,
     * relatmatbygroup 工艺路线关联物料按分类, itembysubelement 关联费用按成本要素}；没有参数的组织不在其中。
     */
    public static Map<Long, Map<String, Boolean>> getStdCalcParamMap(long costTypeId, String appId) {
        QFilter filter = new QFilter("org", "in", CostTypeHelper.getOrgByCostType(costTypeId));
        // A null or empty app id falls back to "sca".
        filter.and("appnum", "=", appId == null || appId.isEmpty() ? "sca" : appId);
        Map<Long, Map<String, Boolean>> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam",
                "org,stdcalcbyroute,relatmatbygroup,itembysubelement", filter.toArray())) {
            Map<String, Boolean> params = new HashMap<>(3);
            for (String key : new String[]{"stdcalcbyroute", "relatmatbygroup", "itembysubelement"}) {
                params.put(key, row.getBoolean(key));
            }
            // If one org has several matching rows, the last row read replaces the earlier ones in
            // the map.
            result.put(row.getLong("org"), params);
        }
        return result;
    }
}
