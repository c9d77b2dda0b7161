/*
 * Answers group-cost questions by querying cal_bd_costaccount for its accountcosttype code and
 * cad_grpcostsetting for the eliminPrice scenario. The three ledger-type checks all go through
 * isAccountType, each with one exists query per call. isEliminPriceBatch simply repeats
 * isEliminPrice for each id. resetOrgCostAccountFilter combines both concerns: isGroupCostAccount
 * decides which group fields replace the caller's organisation and ledger conditions. The class
 * keeps no state between calls.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集团成本：成本账簿类型（cal_bd_costaccount.accountcosttype：A 成本账簿，B 集团组织的集团成本账，D 法人的集团成本账）
 * 与集团成本设置（cad_grpcostsetting）。
 */
public class GroupCostHelper {

    /** 集团组织的集团成本账（类型 B）。 */
    public static boolean isGroupCostAccount(long costAccountId) {
        return isAccountType(costAccountId, "B");
    }

    /** 法人的集团成本账（类型 D）。 */
    public static boolean isCropGroupCostAccount(long costAccountId) {
        return isAccountType(costAccountId, "D");
    }

    /**
     * 该集团成本账的集团成本设置是否为“剔除加价”场景。
     */
    public static boolean isEliminPrice(long costAccountId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("grpcostscen", "=", "eliminPrice");
        return QueryServiceHelper.exists("cad_grpcostsetting", filter.toArray());
    }

    /**
     * 存货核算维护的集团账设置（cal_grpcostcalset）：(是否启用集团账, 集团账模式，"C" 为按集团组织)；未维护时为 (false, "")。
     */
    public static Tuple2<Boolean, String> getGrpCostCalSetInfo() {
        // Passing null as the filter reads whichever single row the query returns first, so only
        // one setting row is ever considered. A null mode is turned into an empty string so
        // callers can compare it without a null check.
        DynamicObject set = QueryServiceHelper.queryOne("cal_grpcostcalset", "enable,grpcostmode", null);
        if (set == null) {
            return new Tuple2<>(Boolean.FALSE, "");
        }
        String mode = set.getString("grpcostmode");
        return new Tuple2<>(set.getBoolean("enable"), mode == null ? "" : mode);
    }

    /**
     * 其中有集团成本账的组织：type 为 "group" 时看集团组织的集团成本账（B），否则看法人的（D）。
     */
    public static Set<Long> getGroupOrgIds(Set<Long> orgIds, String type) {
        QFilter filter = new QFilter("calorg", "in", orgIds);
        // Any type other than exactly "group", null included, selects legal-entity group ledgers
        // (D).
        filter.and("accountcosttype", "=", "group".equals(type) ? "B" : "D");
        // A set is used, so an organisation with several matching ledgers appears once.
        Set<Long> groupOrgIds = new HashSet<>();
        for (DynamicObject costAccount : QueryServiceHelper.query("cal_bd_costaccount", "calorg", filter.toArray())) {
            groupOrgIds.add(costAccount.getLong("calorg"));
        }
        return groupOrgIds;
    }

    /**
     * Shared by the three type checks. An id that does not exist and an id of another type both
     * give false.
     */
    private static boolean isAccountType(long costAccountId, String type) {
        QFilter filter = new QFilter("id", "=", costAccountId);
        filter.and("accountcosttype", "=", type);
        return QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray());
    }

    /** 普通成本账簿（类型 A）。 */
    public static boolean isCommonCostAccount(Long costAccountId) {
        return isAccountType(costAccountId, "A");
    }

    /**
     * 集团成本账的单据按集团组织、集团成本账簿（grporg、grpcostacccount）查，法人集团成本账按 cropcostaccount 查：
     * 去掉原有的核算组织与成本账簿条件，换成这些条件。
     */
    public static void resetOrgCostAccountFilter(List<QFilter> filters, String orgField, Long orgId,
            String costAccountField, Long costAccountId) {
        // Removes a condition when its property is the field itself or a path under it. For
        // example, with orgField "org", both "org" and "org.id" are removed but "orgtype" stays.
        // Null entries and conditions without a property are kept. The list must be modifiable.
        filters.removeIf(f -> f != null && f.getProperty() != null && (f.getProperty().equals(orgField)
                || f.getProperty().startsWith(orgField + ".") || f.getProperty().equals(costAccountField)
                || f.getProperty().startsWith(costAccountField + ".")));
        // Only type B takes the group-organisation branch; type D and ordinary A ledgers both end
        // up filtered by cropcostaccount.
        if (isGroupCostAccount(costAccountId)) {
            filters.add(new QFilter("grporg", "=", orgId));
            filters.add(new QFilter("grpcostacccount", "=", costAccountId));
        } else {
            filters.add(new QFilter("cropcostaccount", "=", costAccountId));
        }
    }

    /**
     * 组织是否参与“剔除加价”场景的集团成本：集团成本设置的组织或成员组织是它。
     */
    public static boolean existEliminPriceByGroup(long orgId) {
        QFilter filter = new QFilter("grpcostscen", "=", "eliminPrice");
        // The org test is ORed before being ANDed onto the scenario, so a match on either the
        // setting's own organisation or a member row counts.
        filter.and(new QFilter("org", "=", orgId).or(new QFilter("grpcostentry.corporg", "=", orgId)));
        return QueryServiceHelper.exists("cad_grpcostsetting", filter.toArray());
    }

    /**
     * 集团组织的集团成本账（B）所属集团成本核算体系下的法人组织：同一核算体系中法人集团成本账（D）的组织。
     */
    public static List<Long> getGroupCropOrgIds(Long groupOrgId) {
        QFilter group = new QFilter("calorg", "=", groupOrgId);
        group.and("accountcosttype", "=", "B");
        // The first pass collects the accounting systems of the group organisation's B ledgers.
        // The second pass returns the organisations of D ledgers in those systems, one entry per
        // ledger, so an organisation with two D ledgers appears twice.
        Set<Long> calSystems = new HashSet<>();
        for (DynamicObject costAccount : QueryServiceHelper.query("cal_bd_costaccount", "calsystem", group.toArray())) {
            calSystems.add(costAccount.getLong("calsystem"));
        }
        QFilter crop = new QFilter("calsystem", "in", calSystems);
        crop.and("accountcosttype", "=", "D");
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject costAccount : QueryServiceHelper.query("cal_bd_costaccount", "calorg", crop.toArray())) {
            orgIds.add(costAccount.getLong("calorg"));
        }
        return orgIds;
    }

    /**
     * 其中集团成本设置为“剔除加价”场景的成本账簿。
     */
    public static List<Long> isEliminPriceBatch(Set<Long> costAccountIds) {
        List<Long> result = new ArrayList<>();
        // Issues one exists query per id. The result order follows the set's iteration order.
        for (Long costAccountId : costAccountIds) {
            if (isEliminPrice(costAccountId)) {
                result.add(costAccountId);
            }
        }
        return result;
    }
}
