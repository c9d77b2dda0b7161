/*
 * Backfills the cost account on records of the given entity that belong to the organization but
 * have none. It loads the account once and updates all such rows in a single call.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 归集范围数据
 */
public class CollectRangeHelper {

    /**
     * 把组织下还没有成本账簿的数据补上该成本账簿（旧数据升级）。
     */
    public static void assignCostAccount(long orgId, long costAccountId, String entityId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(QFilter.isNull("costaccount"));
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityId, "id,costaccount", filter.toArray());
        // Returns before loading the account when no row needs it.
        if (rows.length == 0) {
            return;
        }
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
        for (DynamicObject row : rows) {
            row.set("costaccount", costAccount);
        }
        SaveServiceHelper.update(rows);
    }
}
