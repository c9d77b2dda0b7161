/*
 * Builds QFilters on cost account ids from the account enable records (sca_startstdcost) and
 * CostAccountHelper, plus a period filter from an account's current period. Most methods return
 * "id in ..." filters for queries on cost accounts, while getCostAccounts returns raw rows
 * instead. Where this class builds the app condition itself, a null or empty app id defaults to
 * "sca".
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
     * 本应用（为空时 "sca"）中已启用的成本账簿（任一组织）：id in 这些账簿。
     */
    public static QFilter getEnabledCostAccountFilter(String appId) {
        QFilter filter = new QFilter("appnum", "=", appId == null || appId.isEmpty() ? "sca" : appId);
        filter.and("entryentity.isenabled", "=", Boolean.TRUE);
        // Each enabled entry row across all orgs adds one id. An account enabled in several rows
        // appears more than once, which does not change the in filter.
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount",
                filter.toArray())) {
            ids.add(row.getLong("costaccount"));
        }
        return new QFilter("id", "in", ids);
    }

    /**
     * 组织在本应用启用的成本账簿：id in 这些账簿。
     */
    public static QFilter getEnabledCostAccountIdsFilter(long orgId, String appId) {
        // This gives the same filter as getEndInitCostAccountIdsFilter, so the two are
        // interchangeable.
        return getEndInitCostAccountIdsFilter(orgId, appId);
    }

    /**
     * 组织在本应用启用的成本账簿：id in 这些账簿；给了账簿时只在其中取。
     */
    public static QFilter getEnableQfilterByOrg(long orgId, Long costAccountId, String appId) {
        // 取值为账簿 id 的 Set（调用方按 Set 或单个 Long 读取）
        QFilter filter = new QFilter("id", "in", new LinkedHashSet<>(CostAccountHelper.getCostAccounts(
                Collections.singletonList(orgId), Boolean.TRUE, appId)));
        // The equality is ANDed with the in list, so an account outside the org's enabled set
        // yields a filter that matches nothing.
        if (costAccountId != null) {
            filter.and("id", "=", costAccountId);
        }
        return filter;
    }

    /**
     * 计划阶段的期间：成本账簿当前期间及以后的期间；账簿未启用时不限制。
     */
    public static QFilter getPlanPeriodFilter(Long costAccountId) {
        DynamicObject current = PeriodHelper.getCurrentPeriod(costAccountId);
        // Without a current period the filter is the always-true "1 = 1", so no period is
        // excluded.
        return current == null ? new QFilter("1", "=", 1) : PeriodHelper.notBefore(current);
    }

    /**
     * 组织在本应用（为空时 "sca"）启用的成本账簿（sca_startstdcost 的行）：costaccount；
     * onlyEnabled 为真时只取已启用且账簿可用的。
     */
    public static DynamicObjectCollection getCostAccounts(Long orgId, Boolean onlyEnabled, String appId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", appId == null || appId.isEmpty() ? "sca" : appId);
        filter.and("entryentity.isenabled", "=", Boolean.TRUE);
        // Boolean.TRUE.equals treats null like false, so no account-enable condition is added.
        if (Boolean.TRUE.equals(onlyEnabled)) {
            filter.and("entryentity.costaccount.enable", "=", Boolean.TRUE);
        }
        return QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount", filter.toArray());
    }
}
