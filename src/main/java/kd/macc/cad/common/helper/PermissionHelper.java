/*
 * Permission and lock checks for cost documents. checkPermission asks the permission service for
 * every org where the current user holds a permission item on an entity, then tests whether one
 * org is among them. isLock reports a network-control mutex that cannot be re-entered.
 * setBillPermission runs checkPermission with the modify item against the cost account's
 * accounting org and, on failure, disables save, submit and the account field.
 */
package kd.macc.cad.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.enums.PermitItemEnum;

/**
 * 权限判断
 */
public class PermissionHelper {

    /**
     * 当前用户在该组织上是否有实体的这个权限项。
     */
    public static boolean checkPermission(String appId, long orgId, String entityId, String permItem) {
        // Fetches the full set of permitted orgs for the current request user; the answer is only
        // whether orgId is in that set.
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entityId, permItem);
        return orgs.getHasPermOrgs().contains(orgId);
    }

    /**
     * 单据是否被网络互斥锁定：有人持有该单据的这项网控。
     */
    public static Boolean isLock(String pk, String netCtrlId, String entityId) {
        // The reentrancy result is inverted, so "locked" means this pk and control item cannot be
        // entered again from here.
        return !MutexHelper.enableReentrant(entityId, pk, netCtrlId);
    }

    /**
     * 单据按成本账簿控权：当前用户对账簿所属核算组织没有该实体的修改权时，单据不能保存、提交，账簿字段锁定。
     */
    public static void setBillPermission(IFormView view, String costAccountField, String costAccountId) {
        // Null, empty or "0" means no account is chosen, and the form is left untouched.
        if (costAccountId == null || costAccountId.isEmpty() || "0".equals(costAccountId)) {
            return;
        }
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(costAccountId))});
        // A missing account row leaves the form enabled. Only an existing account whose calorg
        // fails the modify check disables the form.
        if (account != null && !checkPermission(view.getFormShowParameter().getAppId(), account.getLong("calorg"),
                view.getEntityId(), PermitItemEnum.ITEM_MODIFY.getKey())) {
            view.setEnable(false, "bar_save", "bar_submit", costAccountField);
        }
    }
}
