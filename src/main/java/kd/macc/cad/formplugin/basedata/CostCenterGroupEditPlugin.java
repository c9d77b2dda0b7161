/*
 * Edit-form plugin for cost center group bills stored as cad_costcentergroup. It narrows the cost
 * center and manufacturing org pickers by the chosen accounting org and checks save, unaudit and
 * delete before they run. Binding data sets up the manuorg field. Save takes two passes: the first
 * looks for an audited, enabled, currently effective group in the same org with the same centers,
 * and if one is found it cancels and asks the user. Answering Yes calls save again with the
 * CONFIRM_BACK option variable set, which skips the check. Audit and unaudit end with a refresh.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Descriptiion 成本中心组合维护表单插件
 */

public class CostCenterGroupEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Operation key invoked after audit or unaudit so the form reloads the record with its new
     * status.
     */
    private static final String KEY_REFRESH = "refresh";
    /**
     * Used both as the confirm callback id and as the option variable that marks a save the user
     * already confirmed; beforeDoOperation tests only whether the variable exists, not its value.
     */
    private static final String CONFIRM_BACK = "confirmSave";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooking the pickers here puts the listeners in place before the user can open either
        // field.
        initFilter();
    }

    private void initFilter() {
        // Both fields report to beforeF7Select, which dispatches on the property name; any other
        // field passes through the switch untouched.
        BasedataEdit costCenterInput = this.getControl("costcenter");
        costCenterInput.addBeforeF7SelectListener(this);

        BasedataEdit manuOrg = this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        switch (fieldName) {
            case "costcenter":
                filterCostCenter(evt);
                break;
            case "manuorg":
                filterManuOrg(evt);
                break;
        }
    }


    /**
     * Adds conditions straight into the picker's live filter list. An accounting org is required
     * first. In a multi-factory org a manuorg is also required and the list is limited to that
     * manuorg's centers; otherwise the helper's org filter applies. Centers already on entry rows
     * are then excluded, so one center cannot be picked twice.
     */
    private void filterCostCenter(BeforeF7SelectEvent evt) {
        DynamicObject object = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
        List<QFilter> qFilters = getInputQFilters(evt);
        if(CadEmptyUtils.isEmpty(object)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CostCenterGroupEditPlugin_0", "macc-cad-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        Long orgId = object.getLong("id");
        if(OrgHelper.isOrgEnableMultiFactory(orgId)){
            List<Long> manuOrgList =new ArrayList<>();
            DynamicObject dynamicObject = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("manuorg");
            if(CadEmptyUtils.isEmpty(dynamicObject)){
                this.getView().showTipNotification(ResManager.loadKDString("请填写“生产日期”。", "CostCenterGroupEditPlugin_1", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            manuOrgList.add( dynamicObject.getLong("id"));
            Set<Long> costCenterIds = OrgHelper.getCenterIdsByManuOrgIds(orgId,manuOrgList,
                    this.getView().getFormShowParameter().getAppId());
            // When the manuorg has no cost centers, a filter on id -1 keeps the picker list empty
            // instead of leaving it unrestricted.
            if(costCenterIds.isEmpty()){
                qFilters.add(new QFilter("id", "=", -1 ));
            }else{
                qFilters.add(new QFilter("id", "in", costCenterIds ));
            }
        }else{

            QFilter orgQf = CostCenterHelper.getCostCenterFilter(orgId,null,null,null);
            qFilters.add( orgQf );
        }
        // Example: if entry rows already hold centers 10 and 11, the picker gets "id not in {10,
        // 11}".
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        Set<Long> centerIds = new HashSet<>();
        for(DynamicObject dynamicObject : dynamicObjects ){
            centerIds.add(dynamicObject.getLong("costcenter.id"));
        }
        // No filter is added while the entry is still empty.
        if(!centerIds.isEmpty()){
            QFilter existSelectFilter = new QFilter("id", "not in", centerIds);
            qFilters.add(existSelectFilter);
        }
    }

    /**
     * Limits the manuorg picker to the production orgs the user holds permission for under the
     * chosen accounting org, for this bill entity and app; an accounting org must be chosen first.
     */
    private void filterManuOrg(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        List<QFilter> filters=param.getListFilterParameter().getQFilters();
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
        if(CadEmptyUtils.isEmpty(org)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CostCenterGroupEditPlugin_0", "macc-cad-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        Long orgId = org.getLong("id");
        List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId,this.getBillEntityId(),this.getView().getFormShowParameter().getAppId());
        filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
    }

    /**
     * The entity name passed to the permission lookup in filterManuOrg.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "audit":
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "unaudit":
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "save":
                RefObject<String> afterConfirm = new RefObject<>();
                // The check runs only when the variable is absent, that is on a user-started save;
                // the save sent again from confirmCallBack carries it, so a confirmed save is not
                // stopped a second time.
                if (!operate.getOption().tryGetVariableValue(CONFIRM_BACK,afterConfirm)){
                    checkCenterGroupIsExist(args);
                }
                break;
            case "unaudit":
                checkUnAudit(args);
                break;
            case "delete":
                checkDelete(args);
                break;
            default:
                break;
        }
    }

    /**
     * Always true in the SCA app; otherwise it reads the org's system parameter for the current
     * app and cad_costcentergroup, and it is false while no org is set.
     */
    private boolean isEnableEffect() {
        if (AppIdHelper.isSCA(this.getView())) {
            return true;
        }
        DynamicObject org = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("org");
        boolean enableEffect = false;
        if(!CadEmptyUtils.isEmpty(org)){
            enableEffect = SysParamHelper.getEnableEffectByOrg(org.getLong("id"),AppIdHelper.getCurAppNum(this.getView()),"cad_costcentergroup");
        }
        return enableEffect;
    }

    /**
     * With effect dating on, a bill that already has an effectdate cannot be deleted; a tip names
     * its number and the delete is cancelled. With effect dating off, nothing is checked.
     */
    private void checkDelete(BeforeDoOperationEventArgs e) {
        boolean enableEffect = isEnableEffect();
        if (enableEffect) {
            Date effectdate = (Date) this.getModel().getDataEntity().getDate("effectdate");
            if (effectdate != null) {
                String tips = String.format(ResManager.loadKDString("删除失败。%s单据已经填充了生效时间/失效时间，需要通过反审核走变更流程修改数据。",
                        "CostCenterGroupEditPlugin_2", "macc-cad-formplugin", new Object[0]), this.getModel().getDataEntity().getString("number"));
                this.getView().showTipNotification(tips);
                e.setCancel(true);
            }
        }
    }

    private void checkUnAudit(BeforeDoOperationEventArgs e) {
        // The flag is handed to the unaudit operation as the string option variable "enableEffect"
        // whether it is true or false, so later stages of the operation can read it.
        boolean enableEffect = isEnableEffect();
        ((FormOperate) e.getSource()).getOption().setVariableValue("enableEffect", String.valueOf(enableEffect));
        if (enableEffect) {
            // Expiry is read from the stored record by id, not from the form. Example: an expdate
            // of yesterday is before now, so a tip is shown and the unaudit is cancelled; a null
            // expdate never blocks.
            QFilter qFilter = new QFilter("id", "=", this.getModel().getDataEntity().getLong("id"));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costcentergroup", "id,number,expdate", qFilter.toArray());
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (dynamicObject.getDate("expdate") != null && dynamicObject.getDate("expdate").before(new Date())) {
                    String tips = String.format(ResManager.loadKDString("%s：反审核失败，数据已经失效，无法进行反审核。",
                            "CostCenterGroupEditPlugin_4", "macc-cad-formplugin", new Object[0]), dynamicObject.getString("number"));
                    this.getView().showTipNotification(tips);
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * 校验当前的成本中心组合在成本中心组合里是否存在
     *
     * @param args
     */
    private void checkCenterGroupIsExist(BeforeDoOperationEventArgs args) {
        // Gathers the distinct centers on this bill's entry rows; the query below returns one row
        // for each entry row of another group that holds one of these centers.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        Set<Long> centerIds = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            centerIds.add(dynamicObject.getLong("costcenter.id"));
        }
        Date nowTime = new Date();
        // A match must be in the same org, enabled, in status C, and have an effect window that
        // contains the current moment.
        QFilter qFilter = new QFilter("entryentity.costcenter", "in", centerIds);
        qFilter.and("org", "=", this.getModel().getDataEntity().getLong("org.id"));
        qFilter.and("enable", "=", true);
        qFilter.and("status", "=","C");
        qFilter.and("effectdate", "<=", nowTime);
        qFilter.and("expdate", ">=", nowTime);
        DynamicObjectCollection collection = QueryServiceHelper.query("cad_costcentergroup", "id,number,entryentity.costcenter",
                qFilter.toArray());
        if (!collection.isEmpty()) {
            // Groups the returned rows by group id. A group counts as the same combination when
            // its matching row count equals this bill's distinct center count. Example: this bill
            // has {10, 11} and group G holds 10, 11 and 12; only 10 and 11 match, so 2 == 2 and
            // the confirm is shown.
            Map<Long,List<DynamicObject>> map=new HashMap<>();
            for (DynamicObject dynamicObject : collection) {
                map.computeIfAbsent(dynamicObject.getLong("id"), s -> new ArrayList<>()).add(dynamicObject);
            }
            for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
                if(entry.getValue().size()==centerIds.size()){
                    String number = entry.getValue().get(0).getString("number");
                    String tip = String.format(ResManager.loadKDString("当前成本中心组合在成本中心组编码“%s”中已经维护了成本中心组，请确认是否继续保存？",
                            "CostCenterGroupEditPlugin_6", "macc-cad-formplugin", new Object[0]), number);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_BACK, this);
                    this.getView().showConfirm(tip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    // The save is cancelled now and goes ahead only through confirmCallBack; only
                    // the first group found in map order is named.
                    args.setCancel(true);
                    return ;
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only Yes on this callback sends save again with CONFIRM_BACK set; No or any other
        // callback leaves the save cancelled.
        if (e.getResult() == MessageBoxResult.Yes && StringUtils.equals(CONFIRM_BACK,e.getCallBackId())) {

            OperateOption operationOption = OperateOption.create();
            operationOption.setVariableValue( CONFIRM_BACK ,"true");
            this.getView().invokeOperation("save", operationOption);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initBillDefaultValue();
        // Once an effectdate is set, the number can no longer be edited.
        Date effectdate = (Date) this.getModel().getDataEntity().getDate("effectdate");
        if (effectdate != null) {
            this.getView().setEnable(false,new String[]{"number"});
        }
    }

    /**
     * 初始化默认值，根据核算组织是否启用多工厂控制制造组织字段
     *
     */
    private void initBillDefaultValue() {
        // In ADDNEW mode, org and manuorg come from string custom params parsed with
        // Long.parseLong, so a non-numeric value throws NumberFormatException. A multi-factory org
        // shows manuorg and makes it required; otherwise manuorg is hidden and set to 0. EDIT mode
        // reapplies this from the saved org. Any other status leaves the field as the form defines
        // it.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        IDataModel model = this.getModel();
        if(OperationStatus.ADDNEW.equals(status)){
            String org = (String)this.getView().getFormShowParameter().getCustomParam("org");

            if(!CadEmptyUtils.isEmpty(org)){
                model.setValue("org",Long.parseLong(org));
                boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(org));
                if(orgEnableMultiFactory){
                    setVisibleAndMust(true);

                    String manuorg = (String)this.getView().getFormShowParameter().getCustomParam("manuorg");
                    if(!CadEmptyUtils.isEmpty(manuorg)){
                        model.setValue("manuorg",Long.parseLong(manuorg));
                    }

                }else {
                    setVisibleAndMust(false);
                    model.setValue("manuorg",0L);
                }
            }


        }

        if(OperationStatus.EDIT.equals(status)){

            long org= this.getModel().getDataEntity().getLong("org.id");
            boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org);
            if(orgEnableMultiFactory){
                setVisibleAndMust(true);

            }else {
                setVisibleAndMust(false);
                model.setValue("manuorg",0L);
            }
        }


    }

    /**
     * Returns the picker's own filter list, so anything callers add to it changes what the picker
     * shows.
     */
    private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        return filterParameter.getQFilters();
    }

    /**
     * 设置单据的制造组织字段是否必填、可见
     * @param flag
     */
    private void setVisibleAndMust(boolean flag  ) {
        // Required input and visibility are always set together here, so a hidden manuorg is never
        // required.
        BasedataEdit wareHouse = this.getControl("manuorg");
        wareHouse.setMustInput(flag);
        this.getView().setVisible(flag, new String[]{"manuorg"});
    }

}
