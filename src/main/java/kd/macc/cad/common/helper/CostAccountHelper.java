/*
 * Answers cost account questions from two sources. One is the account master data
 * (cal_bd_costaccount); the other is the per-organization start records (sca_startstdcost), whose
 * entry rows list the accounts started for an app. startedAccounts builds the shared filter for an
 * org's enabled, started accounts, which isOrgEnableMulFactory and getMainCostAccount narrow
 * further. A null or empty app id is treated as "sca" there and in getCostAccounts.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本账簿
 */
public class CostAccountHelper {

    /**
     * 成本账簿是否启用多工厂。
     */
    public static boolean isEnableMulFactory(Long costAccountId) {
        QFilter filter = new QFilter("id", "=", costAccountId);
        filter.and("enablemulfactory", "=", Boolean.TRUE);
        // True only when an account with this id exists and has multi-factory enabled.
        return QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray());
    }

    /**
     * 组织在本应用启用的成本账簿中是否有启用多工厂的。
     */
    public static boolean isOrgEnableMulFactory(Long orgId, String appId) {
        QFilter filter = startedAccounts(orgId, appId);
        filter.and("entryentity.costaccount.enablemulfactory", "=", Boolean.TRUE);
        // Any matching entry row is enough; the result is only checked for emptiness.
        return !QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount", filter.toArray())
                .isEmpty();
    }

    /**
     * 组织在本应用启用的主账簿，没有时为 null。
     */
    public static Long getMainCostAccount(long orgId, String appId) {
        QFilter filter = startedAccounts(orgId, appId);
        filter.and("entryentity.costaccount.ismainaccount", "=", Boolean.TRUE);
        DynamicObject row = QueryServiceHelper.queryOne("sca_startstdcost", "entryentity.costaccount costaccount",
                filter.toArray());
        return row == null ? null : row.getLong("costaccount");
    }

    /**
     * 组织（id 或其文本）在本应用登记的成本账簿；onlyEnabled 为真时只取启用的。
     */
    public static List<Long> getCostAccounts(List<?> orgIds, Boolean onlyEnabled, String appId) {
        List<Long> orgs = new ArrayList<>(orgIds.size());
        for (Object org : orgIds) {
            // Orgs may arrive as numbers or as text: "100" and 100L both become 100. Non-numeric
            // text throws NumberFormatException.
            orgs.add(Long.valueOf(org.toString()));
        }
        QFilter filter = new QFilter("org", "in", orgs);
        filter.and("appnum", "=", appId == null || appId.isEmpty() ? "sca" : appId);
        // A null onlyEnabled acts like false and returns every registered account, including
        // disabled ones.
        if (Boolean.TRUE.equals(onlyEnabled)) {
            filter.and("entryentity.isenabled", "=", Boolean.TRUE);
            filter.and("entryentity.costaccount.enable", "=", Boolean.TRUE);
        }
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount",
                filter.toArray())) {
            result.add(row.getLong("costaccount"));
        }
        return result;
    }

    /**
     * 其中已禁用（enable 不为 "1"）的成本账簿。
     */
    public static Set<Long> getUnableCostAccountSet(List<Long> costAccountIds) {
        QFilter filter = new QFilter("id", "in", costAccountIds);
        // enable is compared with the text "1", so the set holds accounts whose enable value
        // differs from it. Ids not found in cal_bd_costaccount are not in the set.
        filter.and("enable", "!=", "1");
        Set<Long> result = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "id", filter.toArray())) {
            result.add(row.getLong("id"));
        }
        return result;
    }

    /** 组织在应用（为空时 "sca"）中启用的、启用状态的成本账簿。 */
    private static QFilter startedAccounts(Long orgId, String appId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", appId == null || appId.isEmpty() ? "sca" : appId);
        filter.and("entryentity.isenabled", "=", Boolean.TRUE);
        filter.and("entryentity.costaccount.enable", "=", Boolean.TRUE);
        return filter;
    }
}
