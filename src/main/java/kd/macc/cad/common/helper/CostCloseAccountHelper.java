/*
 * Checks whether a record marked closed exists for one combination of accounting org,
 * manufacturing org, cost account and period. Every argument is an equality condition, so all four
 * must match.
 */
package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本关账（sca_closeaccount：核算组织 + 生产组织 + 成本账簿 + 期间 的关账记录）
 */
public class CostCloseAccountHelper {

    /**
     * 生产组织在该成本账簿的期间是否已关账。
     */
    public static boolean checkIsCloseAccount(Long orgId, Long manuOrgId, Long costAccountId, Long periodId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("manuorg", "=", manuOrgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        filter.and("isclose", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("sca_closeaccount", filter.toArray());
    }
}
