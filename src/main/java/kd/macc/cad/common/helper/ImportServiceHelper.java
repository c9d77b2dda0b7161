package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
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
        factories.retainAll(PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entityId, PermitItemEnum.ITEM_VIEW.getKey()).getHasPermOrgs());
        return factories;
    }

    /**
     * 同 getUserHasPermProOrgsByAccOrg，作下拉项（值为 id，显示名称）。
     */
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accOrgId, String entityId, String appId) {
        return OrgHelper.toComboItems(getUserHasPermProOrgsByAccOrg(accOrgId, entityId, appId));
    }
}
