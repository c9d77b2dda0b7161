/*
 * Backs the edit form of a cost configuration plan, whose header holds organization, cost bill,
 * calculation method, calculation dimension and cost account, and whose entry rows each point to a
 * collection config bill. Before binding, field and toolbar state is set from the form status, the
 * preset flag and the organization chosen on the parent list, which the parent page cache stores
 * under "org". The copy operation runs in two passes: a confirm dialog guarded by the
 * "confirmCopy" page-cache flag, then billCopy after the operation, which copies each row's config
 * bill into the list organization and saves. The config operation saves the plan and opens a
 * config bill form, and the close callbacks of that form save the plan again or write a row's use
 * status back. F7 pickers and hyperlink columns are wired in registerListener and filtered or
 * handled by the listener methods of this class.
 */
package kd.macc.cad.formplugin.basedata;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.constants.CostDimensionConstant;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.PermitItemEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 配置方案编辑界面
 */
public class CostConfigPlanEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener,HyperLinkClickListener{
    /**
     * Log service used only when the change-log link of an entry row is clicked, to record that
     * the log list was opened.
     */
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
    //配置信息分录
    private final static String ENTRY = "configinfoentity";

    /**
     * Runs before the form's controls are used, so the grid's hyperlink clicks reach
     * hyperLinkClick and the F7 pickers reach beforeF7Select from the first interaction on.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //超链查看归集配置单
        EntryGrid entryGrid=this.getView().getControl(ENTRY);
        entryGrid.addHyperClickListener(this);
        //基础资料过滤
        initF7Filter();
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Field enablement is worked out before the data is bound, from the show status, so the form
     * never appears with the wrong fields editable.
     */
    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        //界面控制
        this.initFieldEnable();

    }

    /**
     * 数据绑定后
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The app id of the show parameter is stored in appnum; expirePresetConfig and other plans
        // of the same app are matched on this value.
        String appId = getView().getFormShowParameter().getAppId();
        getModel().setValue("appnum",appId);
        // Setting appnum and any default cost account would otherwise mark the bill as changed and
        // make the form ask to save on close.
        getModel().setDataChanged(Boolean.FALSE);
        setCostAccountVisible();
        // A parent list can ask for a copy by putting "iscopy" in its page cache; the flag is
        // removed right after so a later rebind of this form does not copy again.
        IFormView parentView = this.getView().getParentView();
        if(parentView!=null){
            IPageCache pageCache = parentView.getPageCache();
            if (pageCache.get("iscopy")!=null){
                billCopy();
                pageCache.remove("iscopy");
            }
        }

    }

    /**
     * Keeps the cost account field visible and, only for a new plan with an organization but no
     * account yet, fills in the account when it is the single enabled one.
     */
    private void setCostAccountVisible(){

        getView().setVisible(Boolean.TRUE,"costaccount");
        OperationStatus status = getView().getFormShowParameter().getStatus();

        if (OperationStatus.ADDNEW.equals(status)){

            Object costAccount = getModel().getDataEntity().get("costaccount");
            DynamicObject org = (DynamicObject)getModel().getDataEntity().getDynamicObject("org");
            if(org!=null && costAccount ==null ){

                // The filter selects cost accounts enabled for this organization in the current
                // app; the same helper restricts the costaccount F7 list in beforeF7Select.
                QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnableQfilterByOrg(org.getLong("id"),
                        null, getView().getFormShowParameter().getAppId());
                List<Object> costAccountIds = QueryServiceHelper.queryPrimaryKeys("cal_bd_costaccount", enabledCostAccountIdsFilter.toArray(), null, -1);
                // Only an unambiguous result is applied: with two enabled accounts, say, the field
                // stays empty for the user to choose.
                if(!CadEmptyUtils.isEmpty(costAccountIds) && costAccountIds.size()==1){
                    getModel().setValue("costaccount",costAccountIds.get(0));
                }
            }
        }
    }

    /**
     * 单据复制
     */
    private void billCopy(){
        // Must run before org and preset are overwritten below, because expirePresetConfig reads
        // the plan's own organization and preset flag.
        expirePresetConfig();
        // Target organization of the copy: the organization chosen on the parent list, or 0 when
        // none is cached.
        long selOrgId = getListSelOrg();
        getModel().setValue("org",selOrgId);
        getModel().setValue("preset",false);
        getModel().setValue("remark",null);
        int entryRowCount = getModel().getEntryRowCount(ENTRY);
        // Each row with a config bill gets its own copy in the target organization and points to
        // the new id; rows with no config or an empty id keep their value and are skipped.
        for(int i=0;i<entryRowCount;i++){
            DynamicObject costConfig = (DynamicObject) getModel().getValue("costconfig", i);
            if (costConfig==null || CadEmptyUtils.isEmpty(costConfig.getLong("id"))) {
                continue;
            }
            Long id = CostConfigService.copyConfigBill(selOrgId, costConfig.getLong("id"));
            getModel().setValue("costconfig",id,i);
            // Copied rows keep their source bill locked, since the copied config bill was built
            // from it.
            getView().setEnable(false,i,"sourcebill");
        }
        // The copied plan is saved at once so it exists in the target organization; the toolbar
        // and fields below are then set for further editing with the header keys locked.
        getView().invokeOperation("save", OperateOption.create());
        getView().setVisible(true,"bar_save","bar_disable","config","bar_delete");
        getView().setEnable(false,"number","org","costbill","calmethod","costcalcdimension","preset");
        getView().setEnable(true,"configinfoentity","advconbaritemap","advconbaritemap1","advconbaritemap2","advconbaritemap3");
    }

    /**
     * 复制后，如果界面选择组织为默认值，当前界面组织也是默认值，则置换下
     */
    private void expirePresetConfig(){

        // Acts only when the list organization and the plan's organization are both the root
        // organization and the plan is preset; any other combination returns unchanged.
        long listSelOrg = getListSelOrg();
        long orgId = getModel().getDataEntity().getLong("org.id");
        boolean preset = getModel().getDataEntity().getBoolean("preset");
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        //界面选择组织是否为系统默认，是否是默认方案，当前方案组织是否为系统默认
        if (listSelOrg!=rootOrgId || orgId!=rootOrgId|| !preset){
            return;
        }
        // Looks up the preset root-organization plan with the same cost bill, calculation method,
        // dimension and app, which is the plan the copy replaces.
        QFilter filter = new QFilter("org", "=", rootOrgId);
        filter.and("preset", "=", true);
        filter.and("costbill", "=", getModel().getDataEntity().getString("costbill.id"));
        filter.and("calmethod", "=", getModel().getDataEntity().getString("calmethod"));
        filter.and("costcalcdimension", "=", getModel().getDataEntity().getLong("costcalcdimension.id"));
        filter.and("appnum","=",this.getView().getFormShowParameter().getAppId());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_costconfigplan", "id", new QFilter[]{filter});
        if (dynamicObject!=null){
            long id = dynamicObject.getLong("id");
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_costconfigplan");
            DynamicObject result=BusinessDataServiceHelper.loadSingle(id, mainEntityType);
            // The plan found is detached by setting its organization to 0 and saved directly;
            // plans with organization 0 are refused by the copy check in beforeDoOperation.
            result.set("org",0L);
            SaveServiceHelper.save(new DynamicObject[] { result });

        }

    }

    /**
     * 查看列表组织
     */
    private Long getListSelOrg(){
        // Reads the parent page cache entry "org" as a JSON list and returns its first element as
        // a long, for example "[100]" gives 100; without a parent view or cache entry the result
        // is 0.
        IFormView parentView = this.getView().getParentView();
        if(parentView!=null){
            IPageCache pageCache = parentView.getPageCache();
            String org = pageCache.get("org");
            if(org!=null){
                List<Object> list = (List<Object>)SerializationUtils.fromJsonString(org, List.class);
                return Long.parseLong(list.get(0).toString());
            }
        }
       return 0L;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to header edits: a calculation method change resets the dimension, and a cost
        // bill change decides whether the method may be edited and refreshes the default cost
        // account.
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        switch (proName) {
            case "calmethod":
                dimensionEnable();
                break;
            case "costbill":
                // Only the first change of the set is read; a cleared cost bill gives null and
                // leaves the method field's enable state as it was.
                Object newValue = e.getChangeSet()[0].getNewValue();
                if(newValue!=null){
                    DynamicObject entityDy = (DynamicObject) newValue;
                    String number = entityDy.getString("number");
                    // The calculation method can be edited only for these cost bill numbers; for
                    // any other bill it is disabled.
                    boolean enable =
                            "cad_mfgfeebill".equals(number) || "sca_resourceuse".equals(number)
                            || "sca_diycostdriver".equals(number) || "sca_workqtycollec".equals(number)
                            || "cad_planfeebill".equals(number) || "cad_planresource".equals(number)
                            || "cad_planwork".equals(number) || "cad_plancostdriver".equals(number);
                    this.getView().setEnable(enable,"calmethod");
                }
                //设置成本账簿
                setCostAccountVisible();
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Dispatches on the operation key; any check that fails shows a message and cancels the
        // operation through the event.
        super.beforeDoOperation(e);
        IDataModel model = getModel();
        FormOperate operate=(FormOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "config":
                openPageCostConfigBill(e);break;
            case "deleteentry":
                CostConfigService.deleteEntry(model,getView(),e);break;
            case "delete":
                // A plan that was never saved has id 0 and owns no config bills, so only saved
                // plans get their configs removed together with the plan, scoped to the list
                // organization.
                long id = getModel().getDataEntity().getLong("id");
                if(!CadEmptyUtils.isEmpty(id)){
                    Set<Long> ids=new HashSet<>();
                    ids.add(id);
                    CostConfigService.delCostConfigByPlanBillIds(e, getListSelOrg(),ids,getView());
                }
                break;
            case "copy":
                Long listSelOrg = getListSelOrg();
                // With no list organization cached, none of the checks below run and the copy goes
                // ahead uncancelled.
                if(CadEmptyUtils.isEmpty(listSelOrg)){
                    return;
                }
                // Copying creates a plan in the list organization, so the "new" permission is
                // checked against that organization rather than the plan's own.
                boolean permission= PermissionHelper.checkPermission(this.getView().getFormShowParameter().getAppId(), listSelOrg, getBillEntityId(), PermitItemEnum.ITEM_NEW.getKey());
                if (!permission){
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“复制”权限，请联系管理员。", "CostConfigPlanEditPlugin_11", "macc-cad-formplugin", new Object[0]), this.getBillEntityName()));
                    e.setCancel(true);
                    return;
                }
                long orgId = getModel().getDataEntity().getLong("org.id");
                //无组织的方案不允许复制
                if(orgId==0){
                    String tips = ResManager.loadKDString("当前方案不允许复制。","CostConfigPlanEditPlugin_10","macc-cad-formplugin",new Object[0]);
                    this.getView().showTipNotification(tips);
                    e.setCancel(true);
                    return;
                }
                // A plan can only be copied into another organization; for the same organization
                // the copy is refused.
                if(listSelOrg == orgId){
                    String tips = ResManager.loadKDString("当前组织下已有配置方案，不允许复制。","CostConfigPlanEditPlugin_0","macc-cad-formplugin",new Object[0]);
                    this.getView().showTipNotification(tips);
                    e.setCancel(true);
                    return;
                }
                // Two-pass confirmation: the first pass shows the dialog, cancels and sets the
                // flag; on Yes, confirmCallBack invokes copy again, this pass finds the flag,
                // clears it and lets the copy continue to afterDoOperation.
                if(getPageCache().get("confirmCopy")==null){
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmCopy", this);
                    String confirmTip = ResManager.loadKDString("该操作将在在当前查询组织下创建新方案，现有方案将不再适用于当前组织，确认复制吗？","CostConfigPlanEditPlugin_1","macc-cad-formplugin",new Object[0]);
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    e.setCancel(true);
                    getPageCache().put("confirmCopy", "true");
                    return;
                }
                getPageCache().remove("confirmCopy");
                break;
            case "configenable":
            case "configdisable":
                // Enable and disable apply to every selected row; the new usestatus is only
                // written to the model and is persisted by a later save.
                int[] selectRows = getSelectEntryRowIndex();
                if(null==selectRows || selectRows.length==0){
                    String tips = ResManager.loadKDString("配置单启用/禁用前请先选择行号。","CostConfigPlanEditPlugin_2","macc-cad-formplugin",new Object[0]);
                    this.getView().showTipNotification(tips);
                    e.setCancel(true);
                    return;
                }
                for(int i=0;i<selectRows.length;i++){
                    //禁用状态为0，启用状态为1
                    if("configenable".equals(operateKey)){
                        getModel().setValue("usestatus", "1", selectRows[i]);
                    }else{
                        getModel().setValue("usestatus", "0", selectRows[i]);
                    }
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Completes the copy confirmation; No clears the flag so the next copy shows the dialog
        // again.
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "confirmCopy":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // Re-invoking copy runs beforeDoOperation again, now with the confirmCopy flag
                    // set.
                    this.getView().invokeOperation("copy", OperateOption.create());
                }else{
                    getPageCache().remove("confirmCopy");
                }
                break;
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Rows already present in a new plan get the change-log link text, as setOperateColumn
        // does for rows of bound data.
        DynamicObjectCollection configInfoEntity = (DynamicObjectCollection)getModel().getDataEntity().getDynamicObjectCollection(ENTRY);
        if(configInfoEntity!=null && configInfoEntity.size()>0){
            configInfoEntity.forEach(obj -> obj.set("operate",
                    ResManager.loadKDString("联查变更日志", "CostConfigPlanEditPlugin_7", "macc-cad-formplugin", new Object[0])));
        }
        //外部调用，设置成本单据
        FormShowParameter fsp = getView().getFormShowParameter();
        // A caller can preset the cost bill through the custom parameter costbill; null or an
        // empty string leaves the field as it is.
        Object costBill =fsp.getCustomParam("costbill");
        if (costBill!=null && !CadEmptyUtils.isEmpty(String.valueOf(costBill)) ){
            this.getModel().setValue("costbill",costBill);
        }
        // Plans created in the pct app default to the WBS calculation method.
        if("pct".equals(fsp.getAppId())){
            this.getModel().setValue("calmethod","WBS");
        }
    }

    /**
     * 获取选择行号
     * @return
     */
    private int[] getSelectEntryRowIndex(){
        // Returns the grid's selected row indexes; configenable and configdisable treat null or
        // empty as no selection.
        EntryGrid entryGrid=this.getView().getControl(ENTRY);
        int[] selectRows = entryGrid.getSelectRows();
        return selectRows;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // The copy operation is always followed by billCopy here, which rewrites the organization
        // and config references and saves.
        if("copy".equals(operateKey)){
            billCopy();
        }
        if("save".equals(operateKey) && e.getOperationResult().isSuccess()){
            // After a successful save the entry rows marked for deletion are removed for good, and
            // new and delete become available again.
            CostConfigService.realDeleteEntry(getView());
            getView().setVisible(true,"bar_new","bar_delete");
        }
        // The configs of a deleted plan are removed only once the delete has succeeded.
        if("delete".equals(operateKey) && e.getOperationResult().isSuccess()){
            CostConfigService.realDeleteEntry(getView());
        }
    }

    /**
     * 打开归集配置单
     */
    private void openPageCostConfigBill(BeforeDoOperationEventArgs e){
        // Validates the header in order, organization, cost bill, cost account, calculation
        // method, dimension, and cancels on the first gap so only one tip appears.
        IDataModel model = getModel();
        long orgId = model.getDataEntity().getLong("org.id");
        if (CadEmptyUtils.isEmpty(orgId)) {
            String tips = ResManager.loadKDString("请填写核算组织。","CostConfigPlanEditPlugin_3","macc-cad-formplugin",new Object[0]);
            this.getView().showTipNotification(tips);
            e.setCancel(true);
            return;
        }
        String costBillId = model.getDataEntity().getString("costbill.id");
        if (CadEmptyUtils.isEmpty(costBillId)) {
            String tips = ResManager.loadKDString("请选择成本单据。","CostConfigPlanEditPlugin_4","macc-cad-formplugin",new Object[0]);
            this.getView().showTipNotification(tips);
            e.setCancel(true);
            return;
        }
        // The cost account may stay empty except in two cases: a cad_mfgfeebill plan whose
        // organization belongs to more than one accounting system, and any cad_planresource plan.
        Object costAccount = model.getDataEntity().get("costaccount");
        if (costAccount==null){
            if ( "cad_mfgfeebill".equals(costBillId)){
                QFilter bizOrgQf = new QFilter("bizorgentry.bizacctorg", "=", orgId);
                // Accounting systems are matched through their business organization entries, so
                // one system can return several rows; ids are collected into a set so it is
                // counted once. With two distinct systems the account is required; with zero or
                // one it is not.
                DynamicObjectCollection accSysColl = QueryServiceHelper.query("bd_accountingsys","id,number,name,bizorgentry.bizorg as org",
                        bizOrgQf.toArray(), null);
                Set<Long> accSysCollIds = Sets.newHashSet();
                accSysColl.forEach(obj ->{
                    long id = obj.getLong("id");
                    accSysCollIds.add(id);
                });
                if(accSysCollIds.size()>1){
                    String tips = ResManager.loadKDString("创建组织有多个核算体系，需维护成本账簿。","CostConfigPlanEditPlugin_12","macc-cad-formplugin",new Object[0]);
                    this.getView().showTipNotification(tips);
                    e.setCancel(true);
                    return;
                }
            }
            else if ("cad_planresource".equals(costBillId)){
                String tips = ResManager.loadKDString("请选择成本账簿。","CostConfigPlanEditPlugin_9","macc-cad-formplugin",new Object[0]);
                this.getView().showTipNotification(tips);
                e.setCancel(true);
                return;
            }

        }
        String calMethod = model.getDataEntity().getString("calmethod");
        if (CadEmptyUtils.isEmpty(calMethod)) {
            String tips = ResManager.loadKDString("请选择成本计算方法。","CostConfigPlanEditPlugin_5","macc-cad-formplugin",new Object[0]);
            this.getView().showTipNotification(tips);
            e.setCancel(true);
            return;
        }
        Long dimensionId = model.getDataEntity().getLong("costcalcdimension.id");
        if (CadEmptyUtils.isEmpty(dimensionId)) {
            String tips = ResManager.loadKDString("请选择成本核算维度。","CostConfigPlanEditPlugin_6","macc-cad-formplugin",new Object[0]);
            this.getView().showTipNotification(tips);
            e.setCancel(true);
            return;
        }
        // Gives 0 when no cost account is set, and 0 is passed on to the config form.
        long costAccountId = model.getDataEntity().getLong("costaccount.id");
        // The plan is saved first so it has an id to pass as configPlanId; when the save fails the
        // config form is not opened.
        OperationResult result = getView().invokeOperation("save", OperateOption.create());
        if(result.isSuccess()){
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("cad_costcollectconfig");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.getCustomParams().put("orgId", orgId);
            billShowParameter.getCustomParams().put("costAccountId", costAccountId);
            billShowParameter.getCustomParams().put("costBillId", costBillId);
            billShowParameter.getCustomParams().put("calMethod", calMethod);
            billShowParameter.getCustomParams().put("dimensionId", dimensionId);
            billShowParameter.getCustomParams().put("type", "ADDNEW");
            billShowParameter.setStatus(OperationStatus.ADDNEW);
            billShowParameter.getCustomParams().put("configPlanId",getModel().getDataEntity().getLong("id"));
            // When the config form closes, closedCallBack saves the plan again under this action
            // id.
            billShowParameter.setCloseCallBack(new CloseCallBack(this,"configSaveCallBack"));
            this.getView().showForm(billShowParameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // configSaveCallBack saves the current data entity straight through the save helper rather
        // than the form's save operation; change_usestatus takes the status a config form returned
        // and applies it to the row it came from.
        super.closedCallBack(e);
        if("configSaveCallBack".equals(e.getActionId())){
            SaveServiceHelper.save(new DynamicObject[]{getModel().getDataEntity(true)});
        }else if("change_usestatus".equals(e.getActionId())){
            Map<String, Object> returnData = (Map<String, Object>)e.getReturnData();
            if(!CadEmptyUtils.isEmpty(returnData)){
                String status = returnData.get("usestatus").toString();
                // The row index comes back as it was sent by hyperLinkClick under
                // indexinconfigplan.
                int indexInConfigPlan = (int)returnData.get("indexinconfigplan");
                getModel().setValue("usestatus", status, indexInConfigPlan);
                // The use status already holds on the config bill itself, so this change is not
                // counted as an unsaved edit of the plan.
                getModel().setDataChanged(false);
            }
        }
    }

    /**
     * 编辑界面初始化
     */
    private void initFieldEnable(){
        // Order matters: initBillTitle sets the organization of a new plan to the list
        // organization before initEnable compares the two, and initEnable's isLock step runs last
        // so it overrides the rest.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        initCostDimension(status);
        initBillTitle(status);
        initEnable(status);
        setOperateColumn(status);
    }

    /**
     * 设置变更日志列
     * @param status
     */
    private void setOperateColumn(OperationStatus status){
        // Existing preset plans hide the change-log column; new plans and non-preset plans get the
        // link text in every row.
        Boolean preset = (Boolean)getModel().getValue("preset");
        //默认状态不显示变更日志列
        if(preset && !status.equals(OperationStatus.ADDNEW)){
            getView().setVisible(false,"operate");
            return;
        }
        int count = getModel().getEntryRowCount(ENTRY);
        for (int i=0; i<count;i++){
            getModel().setValue("operate",
                    ResManager.loadKDString("联查变更日志", "CostConfigPlanEditPlugin_7", "macc-cad-formplugin", new Object[0]),i);
        }
    }

    /**
     * 按钮状态控制
     * @param status
     */
    private void initEnable(OperationStatus status){
        // In EDIT or VIEW status, a preset plan or a plan of another organization is read only:
        // for example, list organization 100 and plan organization 200 lock the form.
        Long listSelOrg = getListSelOrg();
        long orgId = getModel().getDataEntity().getLong("org.id");
        //预置方案或非当前查询组织的方案不可编辑
        if(!status.equals(OperationStatus.ADDNEW) && (getModel().getDataEntity().getBoolean("preset") || listSelOrg!=orgId)){
            this.getView().setVisible(false,"bar_save","bar_disable","bar_delete");
            getView().setEnable(false,"fs_baseinfo");
            getView().setEnable(false,"configinfoentity","advconbaritemap","advconbaritemap1","advconbaritemap2","advconbaritemap3");
        }
        //复制按钮
        if(!status.equals(OperationStatus.EDIT) || orgId==listSelOrg){
            this.getView().setVisible(false, "bar_copy");
        }
        // A new plan reopens fields and toolbar, since its organization has just been set to the
        // list organization.
        if (OperationStatus.ADDNEW.equals(status)){
            this.getView().setVisible(false,"bar_new","bar_delete");
            this.getView().setVisible(true,"bar_save","bar_disable","config");
            getView().setEnable(true,"fs_baseinfo");
            getView().setEnable(true,"configinfoentity","advconbaritemap","advconbaritemap1","advconbaritemap2","advconbaritemap3");
        }
        // An isLock custom parameter of true hides save and delete and disables the entry toolbar
        // items, whatever the status; a missing parameter counts as false.
        Boolean isLock = this.getView().getFormShowParameter().getCustomParam("isLock") == null ? Boolean.FALSE
                : (Boolean) this.getView().getFormShowParameter().getCustomParam("isLock");
        if (isLock) {
            this.getView().setVisible(false, "bar_save","bar_delete");
            getView().setEnable(false,"advconbaritemap","advconbaritemap1","advconbaritemap2","advconbaritemap3");
        }

    }

    /**
     * 表头控制
     */
    private void initBillTitle(OperationStatus status){
        // In EDIT, once rows exist the key header fields are locked, since each row's config bill
        // was built for them; an empty plan keeps the whole base info editable.
        if(OperationStatus.EDIT.equals(status)){
            int count = getModel().getEntryRowCount(ENTRY);
            if( count > 0){
                getView().setEnable(false, "number", "org", "costbill", "calmethod", "costcalcdimension");
            }else{
                getView().setEnable(true,"fs_baseinfo");
            }
        }
        if(OperationStatus.ADDNEW.equals(status)){
            // A new plan always belongs to the organization chosen on the list, or 0 when none is
            // cached.
            getModel().setValue("org", getListSelOrg());
            getView().setEnable(Boolean.TRUE,"number","costbill");
        }
    }

    /**
     * 成本计算方法下拉项及成本核算维度初始化
     */
    private void initCostDimension(OperationStatus status){
        // The calculation method choices depend on the current app, so the combo items are rebuilt
        // on each bind.
        String appId = AppIdHelper.getCurAppNum(getView());
        List<ComboItem> comboItems = CostObjectHelper.getCalMthodComboItem(appId);
        ComboEdit calMethodComboEdit = this.getControl("calmethod");
        calMethodComboEdit.setComboItems(comboItems);

        String calMethod = getModel().getDataEntity().getString("calmethod");
        // Only the CU method lets the user choose the dimension; every other method takes a fixed
        // one.
        if(!CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod)){
            getView().setEnable(false,"costcalcdimension");
        }
        // For new plans the dimension follows the method, with PZ and FL sharing one dimension and
        // SP and XM sharing another; methods without a mapping leave it as is.
        if (OperationStatus.ADDNEW.equals(status)){
            if(CostObjectEnum.BIZTYPE_RO.getValue().equals(calMethod)){
                getModel().setValue("costcalcdimension",CostDimensionConstant.RO_ID);
            }else if(CostObjectEnum.BIZTYPE_SO.getValue().equals(calMethod)){
                getModel().setValue("costcalcdimension",CostDimensionConstant.SO_ID);
            }else if(CostObjectEnum.BIZTYPE_PZ.getValue().equals(calMethod) || CostObjectEnum.BIZTYPE_FL.getValue().equals(calMethod)){
                getModel().setValue("costcalcdimension",CostDimensionConstant.PZ_FL_ID);
            }else if(CostObjectEnum.BIZTYPE_SW.getValue().equals(calMethod)){
                getModel().setValue("costcalcdimension",CostDimensionConstant.SW_ID);
            }else if(CostObjectEnum.BIZTYPE_SP.getValue().equals(calMethod) || CostObjectEnum.BIZTYPE_XM.getValue().equals(calMethod)){
                getModel().setValue("costcalcdimension",CostDimensionConstant.SP_ID);
            }else if(CostObjectEnum.BIZTYPE_WBS.getValue().equals(calMethod)){
                getModel().setValue("costcalcdimension",CostDimensionConstant.WBS_ID);
            }
            this.getView().updateView("costcalcdimension");
        }

    }

    /**
     * 基础资料过滤
     */
    protected void initF7Filter() {
        // All four pickers share beforeF7Select, which tells them apart by property name.
        BasedataEdit costAccountInput = this.getControl("costaccount");
        costAccountInput.addBeforeF7SelectListener(this);
        BasedataEdit costBill = this.getControl("costbill");
        costBill.addBeforeF7SelectListener(this);
        BasedataEdit costCalcDimension = this.getControl("costcalcdimension");
        costCalcDimension.addBeforeF7SelectListener(this);
        BasedataEdit costConfig = this.getControl("costconfig");
        costConfig.addBeforeF7SelectListener(this);
    }

    /**
     * 基础资料过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        // Each case appends conditions to the picker's list filter, on top of any it already has.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListFilterParameter filterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        switch (name) {
            case "costaccount":
                DynamicObject org = (DynamicObject)getModel().getDataEntity().getDynamicObject("org");
                // Without an organization the picker is restricted to id -1 instead of the
                // enabled-account filter, so the user must first choose an organization.
                if (CadEmptyUtils.isEmpty(org)) {
                    qFilters.add(new QFilter("id", "=", -1L));
                    return;
                }
                QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnableQfilterByOrg(org.getLong("id"),
                        null,getView().getFormShowParameter().getAppId());
                qFilters.add(enabledCostAccountIdsFilter);
                break;
            case "costbill":
                String appNum= getView().getFormShowParameter().getAppId();
                // The cost bills offered depend on the app: eca and pct have their own fixed sets,
                // and other apps share a base set that aca and sca extend.
                Set<String> numbers = new HashSet<>(10);
                if ("eca".equals(appNum)) {
                    numbers.add("cad_costobject");
                    numbers.add("aca_matalloc");
                    numbers.add("cad_mfgfeebill");
                    numbers.add("eca_workhoursfee");
                    numbers.add("sca_diycostdriver");
                } else if ("pct".equals(appNum)) {
                    numbers.add("pct_costobject");
                    numbers.add("pct_matalloc");
                    numbers.add("pct_resourceuse");
                    numbers.add("pct_mfgfee");
                    numbers.add("sca_diycostdriver");
                } else {
                    numbers.add("cad_costobject");
                    numbers.add("cad_factnedoutputbill");
                    numbers.add("cad_plannedoutputbill");
                    numbers.add("sca_resourceuse");
                    numbers.add("cad_mfgfeebill");
                    numbers.add("sca_diycostdriver");
                    numbers.add("sca_workqtycollec");
                    if("aca".equals(appNum)){
                        // In aca, the DIRECT_MAT_ALLOC parameter decides whether material
                        // allocation or material use collection is offered, never both.
                        if(CadBgParamUtils.getBgParamBoolean(BgParamEnum.DIRECT_MAT_ALLOC)){
                            numbers.add("aca_matalloc");
                        }else{
                            numbers.add("aca_matusecollect");
                        }
                    }
                    if("sca".equals(appNum)){
                        numbers.add("sca_matusecollect");
                        numbers.add("cad_planfeebill");
                        numbers.add("cad_planresource");
                        numbers.add("cad_planwork");
                        numbers.add("cad_plancostdriver");
                        numbers.add("cad_process_structure");
                    }

                }
                QFilter numberFilter = new QFilter("number", "in", numbers);
                qFilters.add(numberFilter);
                break;
            case "costcalcdimension":
                // Dimensions and config bills offered are limited to non-preset, enabled records.
                QFilter filter = new QFilter("preset", "=", false);
                filter.and("enable", "=", true);
                qFilters.add(filter);
                break;
            case "costconfig":
                QFilter filter1 = new QFilter("preset", "=", false);
                filter1.and("enable", "=", true);
                qFilters.add(filter1);
                break;
        }
    }

    /**
     * 根据成本计算方法控制成本核算维度
     */
    private void dimensionEnable(){
        // On a method change, CU clears the dimension and opens it for manual choice; other
        // methods lock it and set their fixed dimension, SP and XM both taking SP_ID, and a method
        // with no mapping keeps the old value.
        String calMethod = getModel().getDataEntity().getString("calmethod");
        if(CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod)){
            getModel().setValue("costcalcdimension",null);
            getView().setEnable(true,"costcalcdimension");
        }else{
            getView().setEnable(false,"costcalcdimension");
            if(CostObjectEnum.BIZTYPE_RO.getValue().equals(calMethod)){
                getModel().setValue("costcalcdimension",CostDimensionConstant.RO_ID);
            }else if(CostObjectEnum.BIZTYPE_SO.getValue().equals(calMethod)){
                getModel().setValue("costcalcdimension",CostDimensionConstant.SO_ID);
            }else if(CostObjectEnum.BIZTYPE_PZ.getValue().equals(calMethod) || CostObjectEnum.BIZTYPE_FL.getValue().equals(calMethod)){
                getModel().setValue("costcalcdimension",CostDimensionConstant.PZ_FL_ID);
            }else if(CostObjectEnum.BIZTYPE_SW.getValue().equals(calMethod)){
                getModel().setValue("costcalcdimension",CostDimensionConstant.SW_ID);
            }else if(CostObjectEnum.BIZTYPE_SP.getValue().equals(calMethod)){
                getModel().setValue("costcalcdimension",CostDimensionConstant.SP_ID);
            }else if(CostObjectEnum.BIZTYPE_XM.getValue().equals(calMethod)){
                getModel().setValue("costcalcdimension",CostDimensionConstant.SP_ID);
            }else if(CostObjectEnum.BIZTYPE_WBS.getValue().equals(calMethod)){
                getModel().setValue("costcalcdimension",CostDimensionConstant.WBS_ID);
            }
        }
        // Refreshes the dimension control so the value set above is shown.
        getView().updateView("costcalcdimension");
    }

    /**
     * 联查归集配置单设置
     * @param e
     */
    public void hyperLinkClick(HyperLinkClickEvent e){
         // Handles two link columns: costconfig opens the row's config bill and operate opens its
         // change log.
         long orgId = getModel().getDataEntity().getLong("org.id");
        String fieldName = e.getFieldName();
        if ("costconfig".equals(fieldName)) {
            long configId =((DynamicObject)getModel().getEntryEntity(ENTRY).get(e.getRowIndex()))
                    .getDynamicObject("costconfig").getLong("id");
            int usestatus = ((DynamicObject)getModel().getEntryEntity(ENTRY).get(e.getRowIndex()))
                    .getInt("usestatus");
            // A row whose config id is empty opens nothing.
            if(!CadEmptyUtils.isEmpty(configId)){
                Long listSelOrg = getListSelOrg();
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.setFormId("cad_costcollectconfig");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setPkId(configId);
                // The row index and usestatus are sent so the config form can return a changed
                // status, which closedCallBack applies to this row under change_usestatus.
                formShowParameter.setCustomParam("parentview","costconfigbill");
                formShowParameter.setCustomParam("type","EDIT");
                formShowParameter.setCustomParam("indexinconfigplan",e.getRowIndex());
                formShowParameter.setCustomParam("usestatus",usestatus);
                formShowParameter.setCustomParam("preset",getModel().getValue("preset"));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "change_usestatus"));
                // The config bill is editable only when the plan belongs to the list organization;
                // otherwise it opens read only.
                if(listSelOrg==orgId){
                    formShowParameter.setStatus(OperationStatus.EDIT);
                }else{
                    formShowParameter.setStatus(OperationStatus.VIEW);
                }
                this.getView().showForm(formShowParameter);
            }
        }
        if("operate".equals(fieldName)){
            DynamicObject costconfig = ((DynamicObject) getModel().getEntryEntity(ENTRY).get(e.getRowIndex()))
                    .getDynamicObject("costconfig");
            // Rows without a config bill have no log to show.
            if (costconfig==null){
                return;
            }
            ListShowParameter showParameter =  new ListShowParameter();
            //打开配置单变更日志列表
            showParameter.setBillFormId("cad_configbilllog");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            // The log list is opened for this plan's organization and the config bill's number,
            // with its filter panels hidden.
            showParameter.getCustomParams().put("org", orgId);
            showParameter.getCustomParams().put("billno", costconfig.getString("number"));
            this.getView().showForm(showParameter);
            String opType = ResManager.loadKDString("联查变更日志","CostConfigPlanEditPlugin_7","macc-cad-formplugin",new Object[0]);
            String checkType = ResManager.loadKDString("配置方案变更日志","CostConfigPlanEditPlugin_8","macc-cad-formplugin",new Object[0]);
            // The opening of the log list is written to the operation log with the current request
            // context and app id.
            WriteLogUtils.writeLog(logService, RequestContext.get(),opType,checkType,"cad_configbilllog",this.getView().getFormShowParameter().getAppId());
        }
    }

    /**
     * 获取实体标识
     * @return 实体标识
     */
    private String getBillEntityId() {
        // The data entity type name is used as the permission entity id in the copy check.
        return this.getModel().getDataEntityType().getName();
    }

    private String getBillEntityName() {
        // The form name is put into the copy permission error message.
        return this.getView().getFormShowParameter().getFormName();
    }

}
