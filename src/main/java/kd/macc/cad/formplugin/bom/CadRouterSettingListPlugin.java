/*
 * Backs the routing-setting list by adding three toolbar actions on top of the shared cost-setting
 * base list: syncing cost types, opening the routing refresh dialog, and opening automatic
 * execution rules. The last two read the cost type id that the base class keeps in the page cache
 * under "costtype" and only go on when that cost type's type value is "1", the simulated type. A
 * refresh starts when the modal dialog closes: closedCallBack takes a per-cost-type mutex,
 * refreshes routes in batches of material ids and releases the lock on both success and failure.
 */
package kd.macc.cad.formplugin.bom;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.helper.CostBomRouteRefreshHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.formplugin.common.Util;
import kd.macc.cad.formplugin.price.PriceCommon;

public class CadRouterSettingListPlugin extends CadSettingBaseListPlugin {

    private static final String MATERIAL_ROUTER_TYPE = "A";
    private static final String REFRESHROUTE = "refreshroute";

    private static final Log logger = LogFactory.getLog(CadRouterSettingListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("syncosttype");
        this.addItemClickListeners("autoexecrule");
    }

    /**
     * Ignores the passed fields and entity and always queries cad_routersetting for each row's id
     * and its materials' enableproduct and enablepur flags, so the base class can build the
     * bizctrl column from them.
     */
    @Override
    protected Map<Object, String> getBizCtrl(ListSelectedRowCollection rows, String fields, String entity) {
        fields = "id,materialentry.material.enableproduct enableproduct,materialentry.material.enablepur enablepur";
        return super.getBizCtrl(rows, fields, "cad_routersetting");
    }

    /*
     * 非sca应用时隐藏自动执行规则设置按钮
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String appId = getView().getFormShowParameter().getAppId();
        if(!"sca".equals(appId)){
            this.getView().setVisible(false, "autoexecrule");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Every branch first checks the same permission item for the current user under the
        // current app id and returns silently when it is denied.
        switch (itemKey) {
            case "syncosttype":
                if(!PriceCommon.isPermItemPermission(Long.valueOf(RequestContext.get().getCurrUserId()), "cad_routersetting", "47156aff000000ac", this.getView().getFormShowParameter().getAppId())){
                    return;
                }
                // The synced rows are whatever is selected in the list control at click time; an
                // empty selection is passed on as is.
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                Util.openSyncCostTypeView(this.getView(), "cad_routersetting", rows);
                break;
            case REFRESHROUTE:
                if(!PriceCommon.isPermItemPermission(Long.valueOf(RequestContext.get().getCurrUserId()), "cad_routersetting", "47156aff000000ac", this.getView().getFormShowParameter().getAppId())){
                    return;
                }
                // The cost type comes from the page cache that the base class fills from the
                // filter, so nothing happens until a cost type has been chosen there.
                String costTypeId = this.getPageCache().get("costtype");
                if(costTypeId == null) return;
                // getCostType returns "0" when no cost type record is found, so a missing record
                // fails this check the same way a non-simulated type does.
                String costType = getCostType(costTypeId);
                if(!"1".equals(costType)){// 只能使用模拟成本
                    String lockErr = ResManager.loadKDString("刷新工艺路线失败，属性为非模拟类型的成本类型不允许操作刷新工艺路线。", "CadRouterSettingListPlugin_5", "macc-cad-formplugin");
                    this.getView().showErrorNotification(lockErr);
                    return;
                }
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("cad_refreshbomsetting");
                fsp.setCaption(ResManager.loadKDString("刷新工艺路线设置", "CadRouterSettingListPlugin_6", "macc-cad-formplugin"));
                // The close callback id "refreshRouterSetting" must match the case in
                // closedCallBack, because that is where the refresh actually runs.
                fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "refreshRouterSetting"));
                fsp.setCustomParam("costTypeId", Long.parseLong(costTypeId));
                fsp.setCustomParam("entity", "cad_routersetting");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
                break;
            case "autoexecrule": // 自动执行规则设置
                if(!PriceCommon.isPermItemPermission(Long.valueOf(RequestContext.get().getCurrUserId()), "cad_routersetting", "47156aff000000ac", this.getView().getFormShowParameter().getAppId())){
                    return;
                }
                String costTypeId2 = this.getPageCache().get("costtype");
                if(costTypeId2 == null) return;
                String costType2 = getCostType(costTypeId2);
                if(!"1".equals(costType2)){// 只能使用模拟成本
                    String lockErr = ResManager.loadKDString("操作自动执行规则设置失败，属性为非模拟类型的成本类型不允许操作自动执行规则设置。", "CadRouterSettingListPlugin_7", "macc-cad-formplugin");
                    this.getView().showErrorNotification(lockErr);
                    return;
                }
                // Opened as a list in a new main tab rather than a modal form, so there is no
                // close callback for this action.
                ListShowParameter autoExecRuleFsp = new ListShowParameter();
                autoExecRuleFsp.setBillFormId("cad_autoexecrulesetting");
                autoExecRuleFsp.setCustomParam("costTypeId", Long.parseLong(costTypeId2));
                autoExecRuleFsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(autoExecRuleFsp);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        BillList billList = (BillList) this.getControl("billlistap");
        switch (e.getActionId()) {
            case "refreshRouterSetting":
                // The dialog returns a null map when it is cancelled, and then nothing is
                // refreshed.
                HashMap<String, Object> returnData = (HashMap<String, Object>) e.getReturnData();
                if(returnData == null) return;
                String materialStr = (String) returnData.get("material_tag");
                Long manuorgId = (Long) returnData.get("manuorgId");
                Long calorg = (Long) returnData.get("calorgId");
                Boolean isRefreshNewMat = (Boolean) returnData.get("refreshNewMat");
                String costTypeId = this.getPageCache().get("costtype");
                // manuorgId and isRefreshNewMat are not checked here and may reach refreshRoute as
                // null; only the cost type and the calculation org are required.
                if(costTypeId == null || calorg == null) return;
                try {
                    // The reentrant check runs before require, so a second refresh on the same
                    // cost type shows a busy message instead of blocking. The lock key is the
                    // entity, the cost type id and REFRESHROUTE, and the same triple must be used
                    // in both release calls.
                    boolean isSuccess = MutexHelper.enableReentrant("cad_routersetting", costTypeId, REFRESHROUTE);
                    if (!isSuccess) {
                        String lockErr = ResManager.loadKDString("该成本类型正在进行刷新成本工艺路线，请稍后执行。", "CadRouterSettingListPlugin_2", "macc-cad-formplugin");
                        this.getView().showErrorNotification(lockErr);
                        return;
                    } else {
                        MutexHelper.require("cad_routersetting", costTypeId, REFRESHROUTE, true, new StringBuilder());
                    }
                    Set<Long> materialIds = CostBomRouteRefreshHelper.getMaterialIds(calorg, materialStr, "cad_router");
                    // AtomicInteger is used because the lambda cannot reassign a local counter; it
                    // adds up the counts that refreshRoute returns for each batch.
                    AtomicInteger size = new AtomicInteger();
                    // 按批次刷新物料的工艺路线
                    Lists.partition(new ArrayList<>(materialIds), 100000).forEach((materialIdList) ->{
                        size.addAndGet(CostBomRouteRefreshHelper.refreshRoute(calorg, manuorgId, Long.parseLong(costTypeId), new HashSet<>(materialIdList), isRefreshNewMat));
                    });
                    MutexHelper.release("cad_routersetting", REFRESHROUTE, costTypeId);//释放互斥锁
                    // The list is reloaded only when at least one route was refreshed, but the
                    // success message shows either way.
                    if(size.get() > 0){
                        billList.refresh();
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("成功刷新成本工艺路线", "CadRouterSettingListPlugin_3", "macc-cad-formplugin"));
                } catch (Exception ex) {
                    logger.error("刷新成本工艺路线报错。错误信息：", ex);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("刷新成本工艺路线报错：%s。", "CadRouterSettingListPlugin_4", "macc-cad-formplugin"), ex.toString()));
                    // Releasing here as well keeps a failed refresh from leaving the cost type
                    // locked for later attempts.
                    MutexHelper.release("cad_routersetting", REFRESHROUTE, costTypeId);//释放互斥锁
                }
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Records the entity name in the page cache before the base class runs its cost-type edit
        // checks.
        this.getPageCache().put("EntityName", "cad_routersetting");
        super.beforeItemClick(evt);
    }

    /*
     * 固定成本类型、编码、工艺路线编码和名称列
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        @SuppressWarnings("unchecked")
        List<IListColumn> listColumns = o.getListColumns();
        for(IListColumn column:listColumns) {
            // Columns are matched by their toString value, so a column is frozen only when that
            // value equals one of these field keys exactly.
            switch(column.toString()) {
                case "costtype.name":
                    column.setFixed(true);
                    break;
                case "number":
                    column.setFixed(true);
                    break;
                case "router.number":
                    column.setFixed(true);
                    break;
                case "router.name":
                    column.setFixed(true);
                    break;
            }
        }
    }

    private String getCostType(String costTypeId) {
        // Loads only the "type" property of the cost type record.
        DynamicObject type = CostTypeHelper.getCostType(Long.valueOf(Long.parseLong(costTypeId)), "type");
        if(type == null) return "0";
        return type.getString("type");
    }


}
