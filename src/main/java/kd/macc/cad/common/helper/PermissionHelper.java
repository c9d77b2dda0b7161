package kd.macc.cad.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限判断
 */
public class PermissionHelper {

    /**
     * 当前用户在该组织上是否有实体的这个权限项。
     */
    public static boolean checkPermission(String appId, long orgId, String entityId, String permItem) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entityId, permItem);
        return orgs.getHasPermOrgs().contains(orgId);
    }
}
