/*
 * Tells whether any cost account of an accounting org has profit-center accounting enabled, using
 * an existence check on cal_bd_costaccount.
 */
package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 利润中心
 */
public class ProfitCenterHelper {

    /**
     * 核算组织是否启用利润中心核算：其成本账簿中有启用利润中心的。
     */
    public static boolean isEnableProfitCenter(long orgId) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and("enableprofitcenter", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray());
    }
}
