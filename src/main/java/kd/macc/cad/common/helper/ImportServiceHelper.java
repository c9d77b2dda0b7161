/*
 * Resolves which organisations, cost centres and cost-collection configuration plans a user may
 * work with, by combining the platform's organisation-relationship and permission services with
 * queries on cost-centre and configuration entities. Several methods share one pattern: start from
 * the organisations related to an accounting organisation, then narrow them to the permitted ones
 * only when the user lacks all-organisation permission. getConfigPlanIds picks, for each cost
 * bill, calculation method and dimension, the plans from the most specific organisation level.
 * seachConfig opens a list of collection configurations matching the selected bills.
 */
package kd.macc.cad.common.helper;

import kd.bos.permission.api.HasPermOrgResult;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.enums.PermitItemEnum;

/**
 * 核算组织下的生产组织（工厂）
 */
public class ImportServiceHelper {

    /**
     * 核算组织（职能 10）关联的工厂（职能 04）中，当前用户对该实体有查看权限的。返回可修改的列表。
     */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId, String appId) {
        List<Long> factories = OrgUnitServiceHelper.getAllToOrg("10", "04", accOrgId, false);
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entityId, PermitItemEnum.ITEM_VIEW.getKey());
        // retainAll runs only when permission is restricted. With all-organisation permission, the
        // related factories are returned unfiltered.
        if (!perm.hasAllOrgPerm()) {
            factories.retainAll(perm.getHasPermOrgs());
        }
        return factories;
    }

    /**
     * 当前用户可用的组织中具有该职能（如 "10" 核算）的组织。
     */
    public static List<Long> getHasPermOrgIdsByOrgViewType(String orgViewType) {
        // Takes every organisation the user has any permission on, then keeps those carrying the
        // given duty.
        return OrgUnitServiceHelper.filterOrgDuty(
                PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs(),
                orgViewType);
    }

    /**
     * 同 getUserHasPermProOrgsByAccOrg，作下拉项（值为 id，显示名称）。
     */
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accOrgId, String entityId, String appId) {
        return OrgHelper.toComboItems(getUserHasPermProOrgsByAccOrg(accOrgId, entityId, appId));
    }

    /**
     * 是否已在使用系统参数的“业务范围”：已保存过按核算组织的业务范围参数（cad_sysparam 归集页带核算组织的行）。
     */
    public static boolean isOldUserForSysParamBizRange() {
        // Only parameter rows saved on the accumulation tab with an accounting organisation id
        // above zero count. Rows not tied to an organisation do not mark the system as already in
        // use.
        QFilter filter = new QFilter("tab", "=", "costaccumultabpage");
        filter.and("accountorg", ">", 0L);
        return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
    }

    /**
     * 组织适用的成本归集配置方案（cad_costconfigplan）：同一成本单据、计算方法与核算维度下，组织自己（成本账簿在
     * costAccountIds 中）的方案优先，其次根组织的方案，再次预置（组织为 0）的方案。返回可修改的集合。
     *
     * @param costBill 成本单据标识，为空时不限
     * @param calMethod 成本计算方法，为空时不限
     */
    public static Set<Long> getConfigPlanIds(long orgId, List<Long> costAccountIds, String costBill, String appId,
                                             String calMethod) {
        QFilter filter = new QFilter("appnum", "=", appId);
        if (costBill != null) {
            filter.and("costbill.number", "=", costBill);
        }
        if (calMethod != null) {
            filter.and("calmethod", "=", calMethod);
        }
        // Priority order by index: 0 is the organisation itself, 1 the root organisation, 2 the
        // preset plans stored with organisation 0. A lower index wins.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        long[] orgOrder = {orgId, rootOrgId, 0L};
        Map<String, Integer> bestLevel = new LinkedHashMap<>();
        Map<String, Set<Long>> bestPlans = new LinkedHashMap<>();
        for (DynamicObject plan : QueryServiceHelper.query("cad_costconfigplan",
                "id,org,costaccount,costbill,calmethod,costcalcdimension", filter.toArray(), "number")) {
            int level = -1;
            // Scanning from the end keeps the lowest matching index. So when orgId is itself the
            // root organisation, a plan is treated as the organisation's own (level 0).
            for (int i = orgOrder.length - 1; i >= 0; i--) {
                if (plan.getLong("org") == orgOrder[i]) {
                    level = i;
                }
            }
            // Plans of other organisations are dropped, and organisation-level plans count only
            // for a listed ledger. Such a plan is skipped even when orgId is the root; it does not
            // fall back to level 1.
            if (level < 0 || level == 0 && !costAccountIds.contains(plan.getLong("costaccount"))) {
                continue;
            }
            // Plans compete only within the same cost bill, calculation method and dimension.
            String key = plan.getString("costbill") + "|" + plan.getString("calmethod") + "|"
                    + plan.getLong("costcalcdimension");
            Integer best = bestLevel.get(key);
            // Worked trace for one key: a root plan (level 1) arrives first and is stored alone.
            // An own plan (level 0) then replaces that set. A second own plan with the same key is
            // added beside it. A preset plan (level 2) arriving afterwards is ignored.
            if (best == null || level < best) {
                bestLevel.put(key, level);
                bestPlans.put(key, new HashSet<>());
            }
            if (best == null || level <= best) {
                bestPlans.get(key).add(plan.getLong("id"));
            }
        }
        // The ids are merged into a HashSet, so the insertion order kept by the maps does not
        // survive.
        Set<Long> ids = new HashSet<>();
        bestPlans.values().forEach(ids::addAll);
        return ids;
    }

    /**
     * 核算组织（职能 10）关联的某职能（如 "04" 工厂）组织中当前用户可用的。
     */
    public static List<Long> getUserHasPermOrgs(long accOrgId, String orgViewType) {
        List<Long> orgs = OrgUnitServiceHelper.getAllToOrg("10", orgViewType, accOrgId, false);
        // Both the all-permission check and the narrowing list come from the user's general
        // organisation permissions, not from a specific entity or permission item.
        if (!PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).hasAllOrgPerm()) {
            orgs.retainAll(getHasPermOrgIdsByOrgViewType(orgViewType));
        }
        return orgs;
    }

    /**
     * 成本中心中用户有数据权限的：属于这些核算组织、且用户在其核算组织上对该实体有查看权限的。
     */
    public static List<Long> getCostCenterByDataRule(long userId, List<Long> accOrgIds, Set<Long> costCenterIds,
                                                     String entityId, String appId) {
        // The list is copied so that retainAll does not change the caller's list.
        List<Long> orgIds = new ArrayList<>(accOrgIds);
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId,
                PermitItemEnum.ITEM_VIEW.getKey());
        if (!perm.hasAllOrgPerm()) {
            orgIds.retainAll(perm.getHasPermOrgs());
        }
        // Cost centres outside the given ids, or whose accounting organisation was filtered out,
        // are dropped.
        QFilter filter = new QFilter("id", "in", costCenterIds);
        filter.and("accountorg", "in", orgIds);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 是否已启用归集配置方案：存在成本归集配置方案（cad_costconfigplan）。
     */
    public static boolean isStartCollConfigScheme() {
        // An empty filter array matches any row, so a single plan anywhere makes this true.
        return QueryServiceHelper.exists("cad_costconfigplan", new QFilter[0]);
    }

    /**
     * 组织、成本账簿下该成本单据、这些核算维度适用的启用的归集配置单（见 CommonCollConfigService.getCollConfigs）。
     */
    public static List<DynamicObject> getCollConfigs(Long orgId, long costAccountId, Set<Long> dimensionIds,
                                                     String costBill, String appId) {
        return CommonCollConfigService.getCollConfigs(orgId, costAccountId, dimensionIds, costBill, appId);
    }

    /**
     * 查看所选单据的归集配置：打开成本归集配置单列表，只含该成本单据、源单为这些单据来源单据类型的配置。
     */
    public static void seachConfig(Object[] pks, String entityId, IFormView view) {
        Set<String> srcBillTypes = new HashSet<>();
        // Collects the distinct source bill types of the selected rows. The configuration list
        // then shows configurations whose cost bill is this entity and whose source bill is one of
        // those types.
        for (DynamicObject row : QueryServiceHelper.query(entityId, "srcbilltype",
                new QFilter[]{new QFilter("id", "in", pks)})) {
            srcBillTypes.add(row.getString("srcbilltype"));
        }
        QFilter filter = new QFilter("costbill.number", "=", entityId);
        filter.and("sourcebill", "in", srcBillTypes);
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("cad_costcollectconfig");
        param.getListFilterParameter().setFilter(filter);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }

    /**
     * 数据规则限定的成本中心：用户对该实体、权限项有全部组织权限时不限定（空集）；否则为这些核算组织中用户有权限的
     * 组织下的成本中心（没有时只含 0，即都不可用）。
     */
    public static Set<Long> getDyDataRuleCostCenter(long userId, String appId, String entityId, String permItemId,
                                                    List<Long> orgIds) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId);
        Set<Long> costCenterIds = new HashSet<>();
        // An empty set means unrestricted, so callers must treat empty as "no filter" rather than
        // "nothing allowed".
        if (perm.hasAllOrgPerm()) {
            return costCenterIds;
        }
        List<Long> permOrgIds = new ArrayList<>(orgIds);
        permOrgIds.retainAll(perm.getHasPermOrgs());
        // The 0 entry keeps a restricted result non-empty even when no cost centre qualifies. That
        // way it is never mistaken for the unrestricted empty set.
        costCenterIds.add(0L);
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id",
                new QFilter[]{new QFilter("accountorg", "in", permOrgIds)})) {
            costCenterIds.add(row.getLong("id"));
        }
        return costCenterIds;
    }
}
