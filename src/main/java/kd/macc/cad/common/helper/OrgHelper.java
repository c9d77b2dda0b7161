/*
 * Lists the accounting organisations a user may pick and looks up their ledgers, cost centres and
 * factories. The permitted-organisation lists start from getHasPermAccountOrgIds. They are
 * narrowed with further queries or permission items, then optionally turned into combo items
 * through toComboItems. getCenterIdsByManuOrgIds and getCostAccountByOrg only delegate to
 * CostCenterHelper and CostAccountHelper. The class keeps no state between calls.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.enums.PermitItemEnum;

/**
 * 核算组织
 */
public class OrgHelper {

    /**
     * 当前用户对该实体有查看权限的核算组织（职能 10）。
     */
    public static List<Long> getHasPermAccountOrgIds(String entityId, String appId) {
        List<Long> permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entityId, PermitItemEnum.ITEM_VIEW.getKey()).getHasPermOrgs();
        // The accounting duty "10" is applied after the entity view permission, so organisations
        // without that duty are dropped even if permitted.
        return OrgUnitServiceHelper.filterOrgDuty(permOrgs, "10");
    }

    /**
     * 当前用户可用的核算组织，同 getHasPermAccountOrgIds。
     */
    public static List<Long> getCurrAccountOrg(String entityId, String appId) {
        return getHasPermAccountOrgIds(entityId, appId);
    }

    /**
     * 有权限且已在本应用启用成本核算（sca_startstdcost 有启用的账簿）的核算组织，应用为空时按 "sca"。
     */
    public static List<Long> getCurrStartCalcAccountOrg(String entityId, String appId) {
        List<Long> orgIds = getHasPermAccountOrgIds(entityId, appId);
        QFilter filter = new QFilter("org", "in", orgIds);
        // A null or empty appId falls back to "sca".
        filter.and("appnum", "=", appId == null || appId.isEmpty() ? "sca" : appId);
        // An organisation counts as started if any of its start rows has an enabled entry. The set
        // removes duplicate organisations before narrowing.
        filter.and("entryentity.isenabled", "=", Boolean.TRUE);
        Set<Long> started = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "org", filter.toArray())) {
            started.add(row.getLong("org"));
        }
        orgIds.retainAll(started);
        return orgIds;
    }

    /**
     * 过滤面板的核算组织下拉项：getCurrStartCalcAccountOrg 的组织，显示名称。
     */
    public static List<ComboItem> getOrgComboItems(String entityId, String appId) {
        return toComboItems(getCurrStartCalcAccountOrg(entityId, appId));
    }

    /**
     * 同 getOrgComboItems(entityId, appId)，且当前用户在组织上有该权限项。
     */
    public static List<ComboItem> getOrgComboItems(String entityId, String permItemId, String appId) {
        List<Long> orgIds = getCurrStartCalcAccountOrg(entityId, appId);
        // Keeps only organisations where the user also holds the given permission item on this
        // entity, in addition to the view permission applied earlier.
        orgIds.retainAll(PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entityId, permItemId).getHasPermOrgs());
        return toComboItems(orgIds);
    }

    /**
     * 当前用户对该实体有查看权限的核算组织，作下拉项（值为 id，显示名称）。
     */
    public static List<ComboItem> getAccountOrg(String entityId, String appId) {
        return toComboItems(getHasPermAccountOrgIds(entityId, appId));
    }

    /**
     * 核算组织是否对接多工厂：它有启用的、启用多工厂的成本账簿。
     */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and("enable", "=", Boolean.TRUE);
        filter.and("enablemulfactory", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray());
    }

    /**
     * 其中对接多工厂的组织，保持顺序。
     */
    public static List<Long> getOrgEnableMultiFactory(List<Long> orgIds) {
        List<Long> result = new ArrayList<>();
        // One exists query per organisation; the input order is kept.
        for (Long orgId : orgIds) {
            if (isOrgEnableMultiFactory(orgId)) {
                result.add(orgId);
            }
        }
        return result;
    }

    /**
     * 核算组织下属于这些工厂的成本中心（当前生效的成本中心工厂关系 cad_centermanuorg）。
     */
    public static Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuOrgIds, String appId) {
        return CostCenterHelper.getCostCentersOfFactories(orgId, manuOrgIds);
    }

    /**
     * 组织按编码升序排列后的 id。
     */
    public static List<Long> getOrgOrderByNumber(List<Long> orgIds) {
        List<Long> result = new ArrayList<>(orgIds.size());
        // Ids not found in bos_org are dropped, so the result can be shorter than the input.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter("id", "in", orgIds).toArray(),
                "number")) {
            result.add(org.getLong("id"));
        }
        return result;
    }

    /**
     * 组织在本应用启用的主成本账簿，没有时为 null。
     */
    public static Long getCostAccountByOrg(long orgId, String appId) {
        return CostAccountHelper.getMainCostAccount(orgId, appId);
    }

    /**
     * 组织 id 转下拉项（值为 id，显示名称），保持顺序。
     */
    public static List<ComboItem> toComboItems(List<Long> orgIds) {
        List<ComboItem> items = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            // Organisations missing from the cache lookup are skipped, so there may be fewer items
            // than ids.
            if (org != null) {
                items.add(new ComboItem(new LocaleString(org.getString("name")), String.valueOf(orgId)));
            }
        }
        return items;
    }

    /**
     * 核算组织下当前生效的成本中心与工厂的对应（cad_centermanuorg）中属于这些工厂的行：
     * 成本中心（costcenterid、costcenter）与工厂（manuorg）。
     */
    public static DynamicObjectCollection getCenterManyByManuOrgIds(Long orgId, List<Long> manuOrgIds, String appId) {
        // A single timestamp serves both bounds so the effective and expiry checks agree. Both
        // bounds are inclusive.
        Date now = new Date();
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("manuorg", "in", manuOrgIds);
        // Only relation bills with status "C" are read.
        filter.and("billstatus", "=", "C");
        filter.and("effectdate", "<=", now);
        filter.and("expdate", ">=", now);
        // The entry cost centre is selected twice under two aliases, costcenterid and costcenter,
        // so callers can read it by either name. One row is returned per entry.
        return QueryServiceHelper.query("cad_centermanuorg",
                "entryentity.costcenter costcenterid,entryentity.costcenter costcenter,manuorg", filter.toArray());
    }
}
