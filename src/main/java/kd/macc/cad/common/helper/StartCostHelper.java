package kd.macc.cad.common.helper;

import java.util.Collections;

import kd.bos.orm.query.QFilter;

/**
 * 成本账簿启用（sca_startstdcost）
 */
public class StartCostHelper {

    /**
     * 组织在本应用已启用（结束初始化）的成本账簿：id in 这些账簿。
     */
    public static QFilter getEndInitCostAccountIdsFilter(long orgId, String appId) {
        return new QFilter("id", "in", CostAccountHelper.getCostAccounts(Collections.singletonList(orgId),
                Boolean.TRUE, appId));
    }

    /**
     * 组织在本应用启用的成本账簿：id in 这些账簿。
     */
    public static QFilter getEnabledCostAccountIdsFilter(long orgId, String appId) {
        return new QFilter("id", "in", CostAccountHelper.getCostAccounts(Collections.singletonList(orgId),
                Boolean.TRUE, appId));
    }
}
