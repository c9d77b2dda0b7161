/*
 * Checks one permission item for a user through the platform permission service, which returns
 * whether all orgs are granted or which specific orgs are.
 */
package kd.macc.cad.common.utils;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能权限校验
 */
public class CadPermissionUtil {

    /**
     * 用户在该组织（或 allOrg 为真时任一组织）上是否有实体的权限项。
     */
    public static boolean check(Long userId, String orgId, boolean allOrg, String appId, String entityId,
            String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId);
        if (result.hasAllOrgPerm()) {
            return true;
        }
        // When allOrg is false, orgId must parse as a long. With allOrg, any single granted org is
        // enough.
        return allOrg ? !result.getHasPermOrgs().isEmpty() : result.getHasPermOrgs().contains(Long.valueOf(orgId));
    }
}
