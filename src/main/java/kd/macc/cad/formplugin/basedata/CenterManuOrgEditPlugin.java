/*
 * Drives the edit form of a bill that links an accounting org ("org") and a factory ("manuorg") to
 * a set of cost centers in "entryentity". Listeners registered at startup route both F7 pickers
 * through beforeF7Select, which narrows each list using the org already on the bill, so org must
 * be chosen before either picker gives useful results. Before-operation checks block delete once
 * effectdate is set and block unaudit once the stored expdate has passed. After audit or unaudit
 * the form is refreshed. New bills take defaults from the show parameters, and billno is locked
 * once effectdate exists.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CenterManuOrgEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Operation key invoked after audit and unaudit so the form re-runs its refresh operation and
     * shows the bill's new state.
     */
    private static final String KEY_REFRESH = "refresh";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here attaches this plugin to both pickers every time the form sets up its
        // listeners, so every F7 opening passes through beforeF7Select.
        initFilter();
    }

    /**
     * 过滤成本中心和厂别
     */
    private void initFilter() {
        BasedataEdit costCenterInput = getControl("costcenter");
        costCenterInput.addBeforeF7SelectListener(this);
        BasedataEdit manuOrg = getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        // Only the two registered fields are handled; any other property leaves the event
        // untouched.
        switch (fieldName) {
            case "costcenter":
                this.filterCostCenter(evt);
                break;
            case "manuorg":
                this.filterManuOrg(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 过滤成本中心
     */
    private void filterCostCenter(BeforeF7SelectEvent evt) {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        List<QFilter> qFilters = this.getInputQFilters(evt);
        // With no org, the picker is still opened but limited to id -1 instead of being cancelled,
        // which is unlike the factory picker below.
        if (CadEmptyUtils.isEmpty(org)) {
            qFilters.add(new QFilter("id", "=", -1L));
            return;
        }
        QFilter orgQf;
        // Restricts the list to the cost centers the helper allows for this org id; the three
        // remaining arguments are passed as null.
        orgQf = CostCenterHelper.getCostCenterFilter(org.getLong("id"), null, null, null);
        qFilters.add(orgQf);
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
        Set<Long> centerIds = new HashSet<>();
        // Collects the cost centers already on entry rows so they can be hidden, for example rows
        // with centers 101 and 102 give "id not in (101, 102)" and the same center cannot be
        // picked twice.
        for (DynamicObject dynamicObject : dynamicObjects) {
            centerIds.add(dynamicObject.getLong("costcenter.id"));
        }
        // An empty set is skipped so no "not in" with an empty list is built.
        if (!centerIds.isEmpty()) {
            QFilter existSelectFilter = new QFilter("id", "not in", centerIds);
            qFilters.add(existSelectFilter);
        }
    }

    /**
     * 过滤厂别
     */
    private void filterManuOrg(BeforeF7SelectEvent evt) {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            // Conditions added to this list become part of the picker's query, the same list that
            // getInputQFilters returns.
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
        DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject("org");
        // A missing org cancels the picker and shows a tip, because the permission lookup below
        // needs the org id.
        if (CadEmptyUtils.isEmpty(dynamicObject)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CenterManuOrgEditPlugin_0", "macc-cad-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        //只能过滤有权限的工厂
        Long org = dynamicObject.getLong("id");
        // Factory ids come from the helper for this org, this bill's entity name and the current
        // app id, and the list is limited to them.
        List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org, this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        filters.add(new QFilter("id","in",hasPermOrgIdsByOrgViewType));
    }
    /**
     * 单据实体标识
     */
    protected String getBillEntityId() {
        // The entity type name of the current model, used as the bill key in the permission
        // lookup.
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
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "unaudit":
                this.checkUnAudit(args);
                break;
            //删除操作
            case "delete":
                this.checkDelete(args);
                break;
            default:
                break;
        }
    }

    /**
     * 删除操作(生效时间/失效时间存在时，不可删除)
     */
    private void checkDelete(BeforeDoOperationEventArgs e) {
        // Reads the value held in the form, so an effectdate set but not yet saved also blocks the
        // delete; only effectdate is tested.
        Date effectdate = this.getModel().getDataEntity().getDate("effectdate");
        if (effectdate != null) {
            String tips = String.format(ResManager.loadKDString("删除失败，%s单据已经填充了生效时间/失效时间，需要通过反审核走变更流程修改数据。", "CenterManuOrgEditPlugin_1", "macc-cad-formplugin", new Object[0]), getModel().getDataEntity().getString("billno"));
            this.getView().showTipNotification(tips);
            e.setCancel(true);
        }
    }

    /**
     * 反审核操作
     */
    private void checkUnAudit(BeforeDoOperationEventArgs e) {
        QFilter qFilter = new QFilter("id", "=", getModel().getDataEntity().getLong("id"));
        // Reads expdate from the database rather than from the form, so the saved value decides.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_centermanuorg", "id,billno,expdate", qFilter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Cancels only when expdate is strictly before now. A null expdate, or an expdate
            // later than now, lets unaudit go ahead.
            if (dynamicObject.getDate("expdate") != null && dynamicObject.getDate("expdate").before(new Date())) {
                String tips = String.format(ResManager.loadKDString("%s：反审核失败，数据已经失效，无法进行反审核。", "CenterManuOrgEditPlugin_3", "macc-cad-formplugin", new Object[0]), dynamicObject.getString("billno"));
                this.getView().showTipNotification(tips);
                e.setCancel(true);
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initBillDefaultValue();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Date effectdate = this.getModel().getDataEntity().getDate("effectdate");
        // Once effectdate is filled, billno can no longer be edited.
        if(effectdate != null){
            this.getView().setEnable(Boolean.FALSE, new String[]{"billno"});
        }
    }

    /**
     * 初始化新增单据默认值
     */
    private void initBillDefaultValue() {
        IDataModel model = this.getModel();
        // Custom params are cast to String and parsed as long, so a non-numeric value throws
        // NumberFormatException; a null or empty value leaves the field unset.
        String org = (String) this.getView().getFormShowParameter().getCustomParam("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            model.setValue("org", Long.parseLong(org));
        }
        String manuorg = (String) this.getView().getFormShowParameter().getCustomParam("manuorg");
        if (!CadEmptyUtils.isEmpty(manuorg)) {
            model.setValue("manuorg", Long.parseLong(manuorg));
        }
        // 设置应用标识默认值
        String appId = this.getView().getFormShowParameter().getAppId();
        if (!CadEmptyUtils.isEmpty(appId)) {
            model.setValue("appnum", appId);
        }
    }

    /**
     * 获取F7列表过滤条件
     */
    private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {
        // The cast assumes the F7 opens a list form.
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        return filterParameter.getQFilters();
    }
}
