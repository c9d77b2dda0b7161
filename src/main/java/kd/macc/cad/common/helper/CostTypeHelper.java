/*
 * Reads and filters cost types (cad_costtype) for orgs, apps, users and cost accounts. Most
 * single-type lookups go through getCostType(long, String), which returns null for a missing type,
 * so callers here turn that null into false, an empty list or null. Type codes are strings, "0"
 * for calculating and "1" for simulated, as the type filters use them. Links from cost types to
 * cost accounts and orgs come from the entry rows of cal_sysctrlentity, and each row is checked
 * again in code before it is used.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 成本类型（cad_costtype）
 */
public class CostTypeHelper {

    /**
     * 组织可用的成本类型：由该组织或其上级组织创建的成本类型。
     */
    public static List<Long> getCostTypeIdsByOrg(long orgId) {
        // Walks up the parent chain from orgId. The walk stops at a null or zero parent or at a
        // missing org, and LinkedHashSet.add returns false on a repeat, so a chain that loops back
        // ends instead of spinning. Example: org 5 with parent 3, whose parent is 0, gives {5, 3}.
        Set<Long> orgIds = new LinkedHashSet<>();
        Long cur = orgId;
        while (cur != null && cur != 0L && orgIds.add(cur)) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "parent", new QFilter[]{new QFilter("id", "=", cur)});
            cur = org == null ? null : org.getLong("parent");
        }
        List<Long> ids = new ArrayList<>();
        // Only types whose creating org lies on that chain are returned, in query order.
        for (DynamicObject costType : QueryServiceHelper.query("cad_costtype", "id",
                new QFilter[]{new QFilter("createorg", "in", orgIds)})) {
            ids.add(costType.getLong("id"));
        }
        return ids;
    }

    /**
     * 成本类型的指定字段；不存在时为 null。
     */
    public static DynamicObject getCostType(long costTypeId, String fields) {
        return QueryServiceHelper.queryOne("cad_costtype", fields, new QFilter[]{new QFilter("id", "=", costTypeId)});
    }

    /**
     * 某类型（type 为该值）的全部成本类型。
     */
    public static DynamicObject[] getCostType(int type) {
        // The type field is stored as a string, so the int argument is converted before it is
        // compared.
        return BusinessDataServiceHelper.load("cad_costtype", "id,number,name,type",
                new QFilter[]{new QFilter("type", "=", String.valueOf(type))});
    }

    /**
     * 使用成本类型的组织：创建组织在前，再是其下级核算组织。
     */
    public static List<Long> getOrgByCostType(long costTypeId) {
        DynamicObject costType = getCostType(costTypeId, "createorg");
        // A missing type, or one without a creating org, gives an empty list and the org service
        // is not called.
        if (costType == null || costType.getLong("createorg") == 0L) {
            return new ArrayList<>();
        }
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(costType.getLong("createorg"));
        return OrgUnitServiceHelper.getAllSubordinateOrgs("10", orgIds, true);
    }

    /**
     * 是否核算成本（type 为 "0"）的成本类型。
     */
    public static boolean isCalcCostType(long costTypeId) {
        DynamicObject costType = getCostType(costTypeId, "type");
        // Any type other than "0", null included, gives false, and so does a missing cost type.
        return costType != null && "0".equals(costType.getString("type"));
    }

    /**
     * 成本类型的管控过滤：当前用户有权的组织可以使用的成本类型。
     */
    public static QFilter getCtrlBaseDataFilter() {
        // Uses the orgs the current user holds permissions on. The base-data filter then limits
        // cost types to those these orgs may use under control rules.
        List<Long> orgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
        return BaseDataServiceHelper.getBaseDataFilter("cad_costtype", orgIds, true);
    }

    /**
     * 当前用户可用的成本类型：即管控过滤，当前用户有权的组织可以使用的成本类型。
     */
    public static QFilter getCurrUserUsableCostTypeFilter() {
        // Delegates, so both filter names always give the same condition.
        return getCtrlBaseDataFilter();
    }

    /**
     * 使用成本类型的成本账簿：成本日历（cal_sysctrlentity）中启用且用此成本类型的账簿；给了应用时只取在该应用启用
     * （sca_startstdcost）的账簿。
     */
    public static Set<Long> getCostAccountIds(long costTypeId, String appId) {
        QFilter filter = new QFilter("entry.costtype", "=", costTypeId);
        filter.and("entry.isenabled", "=", Boolean.TRUE);
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity",
                "entry.costaccount costaccount,entry.costtype costtype,entry.isenabled isenabled", filter.toArray())) {
            // A row adds its account only when it has this exact cost type, is enabled and has a
            // nonzero account. The set drops duplicate accounts and keeps the order of first
            // appearance.
            if (row.getLong("costtype") == costTypeId && row.getBoolean("isenabled") && row.getLong("costaccount") != 0L) {
                ids.add(row.getLong("costaccount"));
            }
        }
        // With no accounts found, or with a null or empty app id, the unfiltered set is returned
        // and the second query is skipped.
        if (ids.isEmpty() || appId == null || appId.isEmpty()) {
            return ids;
        }
        Set<Long> enabled = new LinkedHashSet<>();
        // Keeps only the accounts that also pass the app's enabled-account filter from
        // StartCostHelper, so the result is a subset of the first set.
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "id",
                new QFilter[]{new QFilter("id", "in", ids), StartCostHelper.getEnabledCostAccountFilter(appId)})) {
            enabled.add(row.getLong("id"));
        }
        return enabled;
    }

    /**
     * 当前应用可用的成本类型：实际成本（aca）只用模拟成本类型（type 为 "1"），其他应用用核算与模拟成本类型。
     */
    public static QFilter getCostTypeByAppNum(IFormView view) {
        return getCostTypeByAppNum(AppIdHelper.getCurAppNum(view));
    }

    /**
     * 应用可用的成本类型，同上。
     */
    public static QFilter getCostTypeByAppNum(String appNum) {
        // Only "aca" is limited to simulated types; any other app number, null included, gets both
        // "0" and "1".
        if ("aca".equals(appNum)) {
            return new QFilter("type", "=", "1");
        }
        return new QFilter("type", "in", new String[]{"0", "1"});
    }

    /**
     * 页面可选的成本类型：当前应用可用、当前用户管控范围内的，按编码排序。
     */
    public static DynamicObject[] getCostType(IFormView view) {
        // Both filters must hold, and the rows are ordered by number.
        return BusinessDataServiceHelper.load("cad_costtype", "id,number,name,type",
                new QFilter[]{getCostTypeByAppNum(view), getCtrlBaseDataFilter()}, "number");
    }

    /**
     * 成本类型是否启用物料版本。
     */
    public static boolean isUseMatVersion(long costTypeId) {
        DynamicObject costType = getCostType(costTypeId, "enablematversion");
        // A missing cost type counts as not using material versions.
        return costType != null && costType.getBoolean("enablematversion");
    }

    /**
     * 按类型（核算 "0" 在前）再按编码排序。
     */
    public static void sortByType(List<DynamicObject> costTypes) {
        // Compares type strings first, so "0" sorts before "1", then number strings in text order.
        // The list is sorted in place.
        costTypes.sort(Comparator.comparing((DynamicObject c) -> c.getString("type"))
                .thenComparing(c -> c.getString("number")));
    }

    /**
     * 成本核算（cal_sysctrlentity）中核算组织的成本账簿所用的成本类型：先取该生产组织的行，没有时取不分生产组织（为空）的行；
     * 都没有时为 null。
     */
    public static Long getCostTypeIdByManuOrgIdFromCal(long costAccountId, long orgId, Long manuOrgId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("entry.costaccount", "=", costAccountId);
        // Rows with no cost type are excluded by the query, so a zero result is never returned.
        filter.and("entry.costtype", "!=", 0L);
        Long common = null;
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity", "entry.manuorg manuorg,entry.costtype costtype",
                filter.toArray())) {
            long manuOrg = row.getLong("manuorg");
            // An exact production-org match returns at once, and the first such row wins. A common
            // row (manuorg 0) is only kept as a fallback. Example: with rows (manuorg 0, type 7)
            // and (manuorg 9, type 8), manuOrgId 9 gives 8, while null or 4 gives 7.
            if (manuOrgId != null && manuOrgId != 0L && manuOrg == manuOrgId) {
                return row.getLong("costtype");
            }
            // Only the first common row is kept, so later common rows cannot replace it.
            if (manuOrg == 0L && common == null) {
                common = row.getLong("costtype");
            }
        }
        return common;
    }

    /**
     * 成本核算（cal_sysctrlentity）中成本账簿所用的成本类型：isManuOrg 为真时 orgId 为生产组织，取该生产组织的行；
     * 否则 orgId 为核算组织（同 getCostTypeIdByManuOrgIdFromCal）。没有时为 null。
     */
    public static Long getCostTypeByOrgAndCostAccount(Long orgId, long costAccountId, boolean isManuOrg) {
        if (orgId == null) {
            return null;
        }
        // For an accounting org, the call passes a null production org, so only common rows can
        // match.
        if (!isManuOrg) {
            return getCostTypeIdByManuOrgIdFromCal(costAccountId, orgId, null);
        }
        QFilter filter = new QFilter("entry.manuorg", "=", orgId);
        filter.and("entry.costaccount", "=", costAccountId);
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity",
                "entry.manuorg manuorg,entry.costaccount costaccount,entry.costtype costtype", filter.toArray())) {
            // Each row is checked again for the org, the account and a nonzero cost type; the
            // first row that passes wins, and null means none passed.
            if (row.getLong("manuorg") == orgId && row.getLong("costaccount") == costAccountId
                    && row.getLong("costtype") != 0L) {
                return row.getLong("costtype");
            }
        }
        return null;
    }

    /**
     * 核算成本类型对应的模拟成本类型（type 为 "1"）：同一创建组织、同一币别的，按编码排序。
     */
    public static List<Long> getMnCostByHs(Long hsCostTypeId) {
        List<Long> ids = new ArrayList<>();
        // A null id, or an id with no cost type, gives an empty list without the second query.
        DynamicObject hs = hsCostTypeId == null ? null : getCostType(hsCostTypeId, "createorg,currency");
        if (hs == null) {
            return ids;
        }
        QFilter filter = new QFilter("type", "=", "1");
        // Matching needs the same creating org and the same currency as the calculating type.
        filter.and("createorg", "=", hs.getLong("createorg"));
        filter.and("currency", "=", hs.getLong("currency"));
        for (DynamicObject row : QueryServiceHelper.query("cad_costtype", "id", filter.toArray(), "number")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 模拟成本类型对应的核算成本类型（type 为 "0"）：同一创建组织、同一币别的，按编码排序。
     */
    public static List<Long> getHsCostByMn(Long mnCostTypeId) {
        // Mirrors getMnCostByHs with the types swapped; a missing simulated type gives an empty
        // list.
        DynamicObject mn = getCostType(mnCostTypeId, "createorg,currency");
        List<Long> ids = new ArrayList<>();
        if (mn == null) {
            return ids;
        }
        QFilter filter = new QFilter("type", "=", "0");
        filter.and("createorg", "=", mn.getLong("createorg"));
        filter.and("currency", "=", mn.getLong("currency"));
        for (DynamicObject row : QueryServiceHelper.query("cad_costtype", "id", filter.toArray(), "number")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
