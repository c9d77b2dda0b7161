// Stand-in for the host platform: user permissions, from bos_user, perm_userorg and perm_denied rows.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Store;
import standin.Values;

/**
 * The rules:
 * <ul>
 * <li>A super user (bos_user "superuser" true) may use every org and every permission item.</li>
 * <li>Orgs: the perm_userorg rows (user, org) of a user list the orgs the user may use; a user with
 * no such row at all may use every org in bos_org.</li>
 * <li>Permission items (hasSpecificPerm, checkPermission, getAllPermOrgs) are granted unless a
 * perm_denied row (user, entity, permitem) refuses them; an empty user, entity or permitem in that
 * row matches any. A refused item gives no org at all.</li>
 * </ul>
 */
public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        DynamicObject user = Store.load("bos_user", userId);
        return user != null && user.getBoolean("superuser");
    }

    /** The orgs the user may use. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        Set<Long> listed = new LinkedHashSet<>();
        if (!isSuperUser(userId)) {
            for (DynamicObject stored : Store.rows("perm_userorg")) {
                DynamicObject row = Store.copy(stored);
                if (refId(row, "user") == userId && refId(row, "org") != 0L) {
                    listed.add(refId(row, "org"));
                }
            }
        }
        if (!listed.isEmpty()) {
            return new HasPermOrgResult(false, new ArrayList<>(listed));
        }
        List<Long> all = new ArrayList<>();
        for (DynamicObject org : Store.rows("bos_org")) {
            all.add(Values.toLong(org.getPkValue()));
        }
        return new HasPermOrgResult(true, all);
    }

    /** The orgs where the user holds the permission item on the entity. */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        long user = userId == null ? 0L : userId;
        if (denied(user, entityNum, permItemId)) {
            return new HasPermOrgResult(false, new ArrayList<>());
        }
        return getUserHasPermOrgs(user);
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return !denied(userId, entityNum, permItemId);
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return !denied(userId, entityNum, permItemId);
    }

    private static boolean denied(long userId, String entityNum, String permItemId) {
        if (isSuperUser(userId)) {
            return false;
        }
        for (DynamicObject stored : Store.rows("perm_denied")) {
            DynamicObject row = Store.copy(stored);
            long user = refId(row, "user");
            if ((user == 0L || user == userId) && matches(row.getString("entity"), entityNum)
                    && matches(row.getString("permitem"), permItemId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String rule, String value) {
        return rule == null || rule.trim().isEmpty() || rule.trim().equals(value);
    }

    private static long refId(DynamicObject row, String field) {
        Long id = Values.toLong(row.get(field));
        return id == null ? 0L : id;
    }
}
