/*
 * Runs the edit form of a planned cost-driver bill. Each base-data lookup (production org, cost
 * center, cost driver, beneficiary cost center, period, plan scheme) is narrowed to values that
 * fit what the header already holds, and dependent header fields are kept in step when one of them
 * changes. On opening, defaults are read from the form's custom show parameters only once per
 * page, tracked by the page-cache flag "hasinit", and the enable, visibility and mandatory states
 * are then applied. Changing the cost driver or cost center while entry rows exist raises a Yes/No
 * confirm, and the answer either clears the rows or restores the old value. The page cache also
 * carries the copy source id from the copy button's before-click event to its click event.
 */
package kd.macc.cad.formplugin.resourcerate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts both as the bill plugin and as its own before-F7 listener, so all lookup filtering goes
 * through beforeF7Select on this instance.
 */
public class PlanCostDriverEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * 成本中心基础资料标识
     */
    private static final String BOS_COSTCENTER = "bos_costcenter";
    /**
     * 成本中心
     */
    private static final String COSTCENTER = "COSTCENTER";
    /**
     * 成本核算对象
     */
    private static final String COSTOBJECT = "COSTOBJECT";
    /**
     * Confirm callback ids. confirmCallBack matches the closed dialog's id against these to decide
     * which field to clear rows for or restore.
     */
    private static final String MANU_ORG_CONFIRM = "manuOrgConfirm";
    private static final String COST_CENTER_CONFIRM = "costcenterconfirm";
    private static final String COST_DRIVER_CONFIRM = "costdriverconfirm";
    private static final String PERIOD = "period";
    /**
     * Toolbar item keys, compared in beforeItemClick and itemClick to tell new, save and copy
     * clicks apart.
     */
    private static final String KEY_BARITEM_NEW = "bar_new";
    private static final String KEY_BARITEM_SAVE = "bar_save";
    private static final String KEY_BARITEM_COPY = "bar_copy";

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Each control key here must match a case in beforeF7Select, or its lookup opens without
        // the extra filters.
        BasedataEdit manuorg = this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(this);
        BasedataEdit costcent = this.getControl("costcenter");
        costcent.addBeforeF7SelectListener(this);
        BasedataEdit costdriver = this.getControl("costdriver");
        costdriver.addBeforeF7SelectListener(this);
        BasedataEdit benefcostcenter = this.getControl("benefcostcenter");
        benefcostcenter.addBeforeF7SelectListener(this);
        BasedataEdit period = this.getControl("period");
        period.addBeforeF7SelectListener(this);
        BasedataEdit planScheme = this.getControl("planscheme");
        planScheme.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Dispatches on the property name of the field whose lookup is opening. Other fields get
        // no extra filters.
        String fieldName = evt.getProperty().getName();
        switch (fieldName){
            case "manuorg":
                filterManuorg(evt);
                break;
            case "costcenter":
                filterCostcenter(evt);
                break;
            case "costdriver":
                filterCostdriver(evt);
                break;
            case "benefcostcenter":
                filterBenefcostcenter(evt);
                break;
            case "period":
                filterPeriod(evt);
                break;
            case "planscheme":
                filterPlanscheme(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 处理生产组织过滤
     * @param evt
     */
    private void filterManuorg(BeforeF7SelectEvent evt){
        // Without an accounting org a tip is shown and the lookup is cancelled. The filter below
        // is still built, using the id = 0 default for this case.
        if (getModel().getValue("org") == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织", "PlanCostDriverEditPlugin_0",
                    "macc-cad-formplugin", new Object[0]));
            evt.setCancel(true);
        }
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
        DynamicObject accountorg = (DynamicObject) getModel().getValue("org");
        // Default filter, used when no accounting org is chosen, so the list is pinned to id 0
        // instead of being left unfiltered.
        QFilter orgfilter = new QFilter("id","=",0L);
        if(accountorg == null){
            formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
        }else {
            // Only production orgs the user is permitted to use under this accounting org are
            // offered, checked against this bill's entity name and the current app number.
            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg.getLong("id"), getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(getView()));
            orgfilter = new QFilter("id", "in", manuorgList);
            formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
        }


    }

    /**
     * 处理成本中心过滤
     * @param evt
     */
    private void filterCostcenter(BeforeF7SelectEvent evt){
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qList= filterParameter.getQFilters();
        // 核算组织
        DynamicObject accountorg = (DynamicObject) getModel().getValue("org");

        // With no accounting org, the choice falls back to cost centers under every accounting org
        // the user may use. Otherwise the helper's filter for the header org is applied.
        if (CadEmptyUtils.isEmpty(accountorg)){
            // 如果核算组织为空，则查询当前用户有权限的核算组织下的成本中心
            List<Long> ids = this.getCostCenterByUser();
            QFilter costcenterFilter = new QFilter("id","in",ids);
            qList.add(costcenterFilter);
        }else{
            // 获取生产组织
            Long manuorgId = getModel().getDataEntity().getLong("manuorg.id");
            // The header's single production org is wrapped in a one-element list, so cost centers
            // are limited to that production org within the accounting org, app and entity.
            List<Long> manuOrgList = new ArrayList<>();
            manuOrgList.add(manuorgId);
            QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(accountorg.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
            qList.add(costCenterIdFilter);
        }
    }

    /**
     * 处理成本动因过滤
     * @param evt
     */
    private void filterCostdriver(BeforeF7SelectEvent evt){
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qList= filterParameter.getQFilters();
        // Only enabled, non-system drivers qualify that are not related to work, not linked to
        // resources, not complex, and whose allocclass is COSTCENTER.
        qList.add(new QFilter("enable","=",'1'));
        qList.add(new QFilter("issys","=",false));
        qList.add(new QFilter("isrelatedwork","=",false));
        qList.add(new QFilter("islinkresource","=",false));
        qList.add(new QFilter("iscomplexcd","=",false));
        qList.add(new QFilter("allocclass","=",COSTCENTER));
        // The current app id restricts drivers to those recorded with the same appnum, matching
        // the appnum written on import.
        String appnum = this.getView().getFormShowParameter().getAppId();
        qList.add(new QFilter("appnum","=",appnum));
    }

    /**
     * 受益成本中心过滤
     * @param evt
     */
    private void filterBenefcostcenter(BeforeF7SelectEvent evt){
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qList= filterParameter.getQFilters();
        DynamicObject accountorg = (DynamicObject) getModel().getValue("org");

        // The beneficiary lookup depends on the driver's allocation class, so it is cancelled
        // until a cost driver is chosen.
        DynamicObject costdriverObject = (DynamicObject)this.getModel().getValue("costdriver");
        if (CadEmptyUtils.isEmpty(costdriverObject)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本动因", "PlanCostDriverEditPlugin_2",
                    "macc-cad-formplugin", new Object[0]));
            evt.setCancel(true);
        }else{
            // For COSTCENTER drivers, cost centers already used on any entry row are excluded, so
            // a center can be chosen at most once. For example, rows holding centers 101 and 102
            // give "id not in {101, 102}". The current row's own value is in that set too.
            String allocClass = costdriverObject.getString("allocclass");
            if(COSTCENTER.equals(allocClass)){
                // 分配给成本中心
                // 过滤条件 成本中心id不在分录里面的成本中心id集合中
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                Set<Object> costcenterId = new HashSet<>();
                if(!CadEmptyUtils.isEmpty(entryEntity)){
                    for(DynamicObject dynamicObject : entryEntity){
                        DynamicObject benefCostcenter = dynamicObject.getDynamicObject("benefcostcenter");
                        if (!CadEmptyUtils.isEmpty(benefCostcenter)){
                            costcenterId.add(benefCostcenter.getLong("id"));
                        }
                    }
                }
                qList.add(new QFilter("id", "not in",costcenterId));
            }else if(COSTOBJECT.equals(allocClass)){
                // For COSTOBJECT drivers the beneficiary must be the header cost center itself, so
                // a header cost center is required first.
                if (getModel().getValue("costcenter") == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本中心", "PlanCostDriverEditPlugin_1",
                            "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                }else{
                    // 分配给成本核算对象
                    // 过滤条件：受益成本中心为主成本中心
                    DynamicObject costCenter = (DynamicObject)this.getModel().getValue("costcenter");
                    qList.add(new QFilter("id", "=",costCenter.getLong("id")));
                }
            }
        }


        // Whatever the branch above did, an org-scope filter is added as well. With an accounting
        // org, the helper is called with null production orgs, app and entity, so only the org
        // scope applies.
        List<Long> ids = new ArrayList<Long>();
        if (CadEmptyUtils.isEmpty(accountorg)){
            // 如果核算组织为空，则查询当前用户有权限的核算组织下的成本中心
            ids = this.getCostCenterByUser();

            QFilter costcenterFilter=new QFilter("id","in",ids);
            qList.add(costcenterFilter);

        }else {
            qList.add(CostCenterHelper.getCostCenterFilter(accountorg.getLong("id"),null,null,null));
        }

    }

    /**
     * 计划期间过滤
     * @param evt
     */
    private void filterPeriod(BeforeF7SelectEvent evt){
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qList= filterParameter.getQFilters();



        // Periods depend on the plan scheme, so without one the lookup is cancelled. With one,
        // only the start periods PlanFeeAllocHelper returns for that scheme are offered.
        Long schemeId = this.getModel().getDataEntity().getLong("planscheme.id");
        if (CadEmptyUtils.isEmpty(schemeId)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择计划方案。", "PlanCostDriverEditPlugin_11",
                    "macc-cad-formplugin", new Object[0]));
            evt.setCancel(true);
        }else{
            List<Long> periodIds = PlanFeeAllocHelper.getPlanStartPeriods(schemeId);
            qList.add(new QFilter("id","in",periodIds));
        }
    }

    /**
     * 计划方案过滤
     */
    private void filterPlanscheme(BeforeF7SelectEvent evt){
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qList= filterParameter.getQFilters();

        // 获取成本账簿
        Long costaccount = this.getModel().getDataEntity().getLong("costaccount.id");
        if (CadEmptyUtils.isEmpty(costaccount)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PlanCostDriverEditPlugin_10",
                    "macc-cad-formplugin", new Object[0]));
            evt.setCancel(true);
        }else{
            qList.add(new QFilter("costaccount","=",costaccount));
        }
    }

    /**
     * 初始化
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The status is read first because initOrgAndCostcenter only fills defaults when the form
        // opens as a new bill.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        // sourcetype is written as "NEW" on every bind, also when an existing bill is opened.
        // Imports set the same value in beforeImportData.
        this.getModel().setValue("sourcetype","NEW");
        // 设置默认值
        // 核算组织
        // 成本中心
        this.initOrgAndCostcenter(status);
        // 设置字段必录
        this.setVisibleByAllocClass();
        // 设置字段
        this.setColumn();
        // 设置是否显示生产组织
        this.setManuOrg();
        // setManuOrg and changManuorgStatus both set manuorg visibility. changManuorgStatus runs
        // last, so its multi-factory check decides what is shown.
        this.changManuorgStatus();
        // qty is derived from the entries by setQty, and costaccount comes from the org or show
        // parameters, so these header fields stay read-only.
        this.getView().setEnable(false, "org", "costaccount", "qty");

        AppIdHelper.setAppIdWhenAddNew(getView(), getModel());

        // Runs after all the default writes so that values set while binding do not mark the bill
        // as changed.
        this.getModel().setDataChanged(false);
    }

    /**
     * 工具栏点击前事件
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Keeps the root source when copying. A bill with sourceid 0 (id 500) stores 500. A copy
        // with id 600 and sourceid 500 also stores 500, so copies of copies point at the same
        // bill.
        if (KEY_BARITEM_COPY.equals(evt.getItemKey())) {
            long sourceId = (long) this.getModel().getValue("sourceid");
            long  recordSourceId;
            if(CadEmptyUtils.isEmpty(sourceId)){
                recordSourceId = (long) this.getModel().getValue("id");
            }else{
                recordSourceId = sourceId;
            }

            // Stored as a string because itemClick reads it later in the same page. copyFlag
            // records that a copy was requested.
            this.getView().getPageCache().put("sourceId", String.valueOf(recordSourceId));
            this.getView().getPageCache().put("copyFlag", "Y");
        }
    }

    /**
     * 单据事件
     * @param
     */
    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            // Re-opens the header and entry fields locked by setEnable and shows the save button
            // again.
            case KEY_BARITEM_NEW:
                this.getView().setVisible(true, KEY_BARITEM_SAVE);
                this.getView().setEnable(true, new String[]{"costcenter", "costdriver"});
                this.setEnable(true);
                break;
            case KEY_BARITEM_COPY:
                this.getView().setVisible(true, KEY_BARITEM_SAVE);
                // A copy keeps the source's org, cost driver and cost center locked.
                // Long.parseLong needs the "sourceId" that beforeItemClick stored for this click.
                this.getView().setEnable(false, new String[]{"org", "costdriver", "costcenter"});
                String recordSourceId = this.getView().getPageCache().get("sourceId");
                this.getModel().setValue("sourceid",Long.parseLong(recordSourceId));
                this.setEnable(true);
                break;
            default:
                break;
        }
    }

    /**
     * 操作前事件
     * */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final OperationStatus operationStatus = formShowParameter.getStatus();
        // For bills that are not new, records whether the model had unsaved edits before the
        // operation ran, as "true" or "false" under "dataChanged" in the page cache.
        if (!OperationStatus.ADDNEW.equals(operationStatus)) {
            boolean dataChanged = this.getModel().getDataChanged();
            this.getPageCache().put("dataChanged", String.valueOf(dataChanged));
        }
    }





    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult opResult = args.getOperationResult();
        // A missing or failed result leaves the form unchanged.
        if (opResult == null || !opResult.isSuccess()) {
            return;
        }
        // After a successful save, the mandatory flags are applied again and the model is marked
        // unchanged.
        if ("save".equals(args.getOperateKey())) {
            this.setVisibleByAllocClass();
            this.getModel().setDataChanged(Boolean.FALSE);
        }
    }


    /**
     * 设置分录列冻结
     */
    private void setColumn(){
        // Freezes the beneficiary cost center, duty name and entry quantity columns so they stay
        // visible while the grid scrolls sideways.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.setColumnProperty("benefcostcenter","isFixed",Boolean.TRUE);
        entryGrid.setColumnProperty("orgdutyname","isFixed",Boolean.TRUE);
        entryGrid.setColumnProperty("entryqty","isFixed",Boolean.TRUE);
    }





    private void setCostAccount(long orgId) {
        // Looks up the org's main cost account for the current app and sets it only when one is
        // found; otherwise the previous cost account stays.
        Long mainCostAccountId = CostAccountHelper.getMainCostAccount(orgId, AppIdHelper.getCurAppNumAndDefaultSca(getView()));
        if(!CadEmptyUtils.isEmpty(mainCostAccountId)){
            this.getModel().setValue("costaccount", mainCostAccountId);
        }

    }


    /**
     * 属性变化
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        // Reacts to header and entry field edits. Each case refreshes the fields that depend on
        // the changed one.
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject dataEntity = getModel().getDataEntity();
        switch (name){
            case "org": {

                DynamicObject org = dataEntity.getDynamicObject("org");
                if (org != null) {
                    this.setCostAccount(org.getLong("id"));

                }
                // A new accounting org makes the old production org invalid, so it is cleared and
                // manuorg's mandatory, enable and visibility states are worked out again.
                this.getModel().setValue("manuorg",null);
                this.setManuOrg();
                this.changManuorgStatus();
                break;
            }
            case "costcenter":
                this.changeCostCenter(e);
                break;
            // Order matters: mandatory flags, base unit and manuorg state are updated for the new
            // driver before the confirm about clearing entry rows is raised.
            case "costdriver":
                // 设置成本基本单位为成本动因的计量单位
                this.setVisibleByAllocClass();
                this.setBaseUnit();
                this.setManuOrg();
                this.changManuorgStatus();
                this.changeCostDriver(e);
                break;
            // Any entry quantity edit recomputes the header qty from all rows.
            case "entryqty":
                this.setQty();
                break;
            case "manuorg":
                // The cost center lookup is filtered by the production org, so a production org
                // change clears the cost center.
                this.getModel().setValue("costcenter", null);
                break;
            case "period":
                // bizdate follows the chosen period: element 1 of the start/end array is the
                // period's end date. If the helper returns null, bizdate is left as it was.
                Date[] periodEndDateArr;
                DynamicObject periodDyn = this.getModel().getDataEntity().getDynamicObject("period");
                if (periodDyn != null) {
                	periodEndDateArr = PeriodHelper.getPeriodStartAndEndTime(periodDyn.getLong("id"));
                	if (periodEndDateArr != null) {
                		this.getModel().setValue("bizdate", periodEndDateArr[1]);
                	}
                }
                break;
            case "planscheme":
                // Periods are limited to the plan scheme's start periods, so changing the scheme
                // clears the period.
                this.getModel().setValue("period", null);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e){
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        // Imported bills get the same sourcetype and appnum that the form sets, so they pass the
        // same appnum-based filters.
        sourceData.put("sourcetype","NEW");
        sourceData.put("appnum", AppIdHelper.getCurAppNum(this.getView()));
    }

    /**
     * 切换成本动因
     * @param e
     */
    private void changeCostDriver(PropertyChangedArgs e){
        // By this point the model already holds the new driver. The old id is passed to the
        // confirm as its custom value so confirmOrNot can put it back.
        ChangeData[] changeData = e.getChangeSet();
        Object oldValue = changeData[0].getOldValue();
        String oldId="";
        if(oldValue!=null){
            oldId = String.valueOf(((DynamicObject) oldValue).getLong("id"));
        }
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
        // Prompts only when entry rows exist and a previous value existed. A first selection, or a
        // change on an empty grid, never asks.
        if(dynamicObjects.size()>0&&!CadEmptyUtils.isEmpty(oldId)){
            this.getView().showConfirm(ResManager.loadKDString("切换成本动因将清空明细信息，是否继续？","PlanCostDriverEditPlugin_7",
                    "macc-cad-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(COST_DRIVER_CONFIRM), null, oldId);
        }
    }

    /**
     * 切换成本中心
     */
    private void changeCostCenter(PropertyChangedArgs e){
        // Same flow as changeCostDriver but for the cost center: the old id travels with the
        // confirm, and the callback id COST_CENTER_CONFIRM routes the answer.
        ChangeData[] changeData = e.getChangeSet();
        Object oldValue = changeData[0].getOldValue();
        String oldId="";
        if(oldValue!=null){
            oldId = String.valueOf(((DynamicObject) oldValue).getLong("id"));
        }
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
        if(dynamicObjects.size()>0&&!CadEmptyUtils.isEmpty(oldId)){
            this.getView().showConfirm(ResManager.loadKDString("切换成本中心将清空明细信息，是否切换？","PlanCostDriverEditPlugin_8",
                    "macc-cad-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(COST_CENTER_CONFIRM), null, oldId);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Each callback id maps to the field that triggered the confirm, and the shared handler
        // clears rows or restores that field.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MANU_ORG_CONFIRM.equals(callBackId)) {
            confirmOrNot(messageBoxClosedEvent,"manuorg");
        }
        if (COST_CENTER_CONFIRM.equals(callBackId)) {
            confirmOrNot(messageBoxClosedEvent,"costcenter");
        }
        if (COST_DRIVER_CONFIRM.equals(callBackId)) {
            confirmOrNot(messageBoxClosedEvent,"costdriver");
        }
    }

    private void confirmOrNot(MessageBoxClosedEvent messageBoxClosedEvent, String field) {
        String oldValue = messageBoxClosedEvent.getCustomVaule();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Yes keeps the new value and deletes every entry row.
        if (MessageBoxResult.Yes.equals(result)) {
            getModel().deleteEntryData("entryentity");
        } else {
            // No restores the old id, or null when none was kept. beginInit/endInit wrap the write
            // so it is treated as initialization rather than a user edit, and updateView redraws
            // the control.
            getModel().beginInit();
            getModel().setValue(field, StringUtils.isEmpty(oldValue) ? null : Long.valueOf(oldValue));
            getModel().endInit();
            getView().updateView(field);
            if ("costdriver".equals(field)) {
                this.setVisibleByAllocClass();
                this.setBaseUnit();
                this.setManuOrg();
                this.changManuorgStatus();
            }
        }
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {

    }

    /**
     * 成本基本单位
     */
    private void setBaseUnit(){
        // 成本动因
        DynamicObject costdriver = (DynamicObject) getModel().getValue("costdriver");

        // costbaseunit follows the driver's unit and is cleared when no driver is set.
        if (CadEmptyUtils.isEmpty(costdriver)){
            getModel().setValue("costbaseunit", null);
            return;
        }
        getModel().setValue("costbaseunit", costdriver.getLong("unit.id"));
    }

    /**
     * 设置数量
     */
    private void setQty(){
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // With no rows, qty is left as it was rather than set to zero.
        if (CadEmptyUtils.isEmpty(entryEntity)){
            return;
        }
        // Sums every row's entryqty into the header, for example rows of 2.5 and 4 give qty 6.5.
        BigDecimal sum = new BigDecimal(0);
        for (DynamicObject dynamicObject : entryEntity) {
            BigDecimal entryQty = dynamicObject.getBigDecimal("entryqty");
            sum = sum.add(entryQty);
        }
        getModel().setValue("qty", sum);
    }

    /**
     * 处理生产组织，当核算组织启用多工厂后，生产组织必录、可编辑并显示
     */
    public void setManuOrg(){
        // 组织
        long orgId = (long)this.getModel().getDataEntity().getLong("org.id");
        // Multi-factory is checked for the header org under "sca". The one flag sets manuorg's
        // mandatory, enabled and visible states together.
        boolean enableMulFactory = CostAccountHelper.isOrgEnableMulFactory(orgId, "sca");
        BasedataEdit basedataEdit = this.getControl("manuorg");
        basedataEdit.setMustInput(enableMulFactory);
        this.getView().setEnable(enableMulFactory,new String[]{"manuorg"});
        this.getView().setVisible(enableMulFactory,new String[]{"manuorg"});
    }


    /**
     * 控制下面两个字段必录
     */
    private void setVisibleByAllocClass() {
        // Whenever any cost driver is selected, cost center and beneficiary cost center become
        // mandatory, whatever the driver's allocation class. With no driver, neither is mandatory.
        DynamicObject costdriver = (DynamicObject) this.getModel().getValue("costdriver");
        Boolean isCostObject;
        if(CadEmptyUtils.isEmpty(costdriver)){
            isCostObject = false;
        }else{
            isCostObject = true;
        }
        BasedataEdit costcenter = getView().getControl("costcenter");
        costcenter.setMustInput(isCostObject);
        BasedataEdit benefCostCenter = getView().getControl("benefcostcenter");
        benefCostCenter.setMustInput(isCostObject);
    }


    /**
     * 编辑页初始化
     */
    private void initOrgAndCostcenter(OperationStatus status) {
        // 列表头：新增、复制时，赋默认值。其他情况，根据组织赋值成本账簿
        if(OperationStatus.ADDNEW.equals(status)) {

            // "hasinit" makes the show parameters apply only once per page. Later binds of the
            // same new bill only refresh the cost account from the org.
            if (null == this.getPageCache().get("hasinit")){
                FormShowParameter formShowParam = this.getView().getFormShowParameter();
                // Show parameters arrive as strings, except costcenter, which is passed on as the
                // raw object when its text is not empty.
                String costAccountId = (String) formShowParam.getCustomParam("costaccount");
                if (StringUtils.isNotBlank(costAccountId)) {
                    getModel().setValue("costaccount", Long.parseLong(costAccountId));
                }
                Object costcenter = formShowParam.getCustomParam("costcenter");

                String manuorg = (String) formShowParam.getCustomParam("manuorg");
                if(StringUtils.isNotBlank(manuorg)){
                    getModel().setValue("manuorg",Long.parseLong(manuorg));
                }

                if(costcenter!=null&&!"".equals(costcenter.toString())){
                    getModel().setValue("costcenter",costcenter);
                }

                String planSchemeId = (String) formShowParam.getCustomParam("planscheme");
                if (!CadEmptyUtils.isEmpty(planSchemeId)){
                    getModel().setValue("planscheme", planSchemeId);
                }

                String period = (String) formShowParam.getCustomParam(PERIOD);
                if(period!=null&&!"".equals(period)){
                    getModel().setValue(PERIOD,period);
                }
                
                // periodId is applied after period, so it wins when both are given, and it also
                // sets bizdate to the period's end date.
                String periodId = (String) formShowParam.getCustomParam("periodId");
                if(!CadEmptyUtils.isEmpty(periodId)) {
                	getModel().setValue(PERIOD,periodId);
                	
                	Date[] periodEndDateArr = PeriodHelper.getPeriodStartAndEndTime(Long.parseLong(periodId));
                	if (periodEndDateArr != null) {
                		getModel().setValue("bizdate",periodEndDateArr[1]);
                	}
                }

                this.getPageCache().put("hasinit","1");
            }else{
                DynamicObject accountOrg = (DynamicObject)this.getModel().getValue("org");
                if(accountOrg != null){
                    this.setCostAccount(accountOrg.getLong("id"));
                }
            }

        }
    }

    private void setEnable(Boolean enable) {
        // Fields and entry toolbar items that new and copy both unlock together.
        String[] fields = new String[]{"billno", "manuorg", "remark", "entryentity", "bar_newentry", "bar_deleteentry", "bar_configure"};
        this.getView().setEnable(enable, fields);
    }

    /**
     * 获取单据实体标识
     * @return
     */
    protected String getBillEntityId() {
        // The data entity type name serves as the bill identity for permission checks in the
        // helpers.
        return this.getView().getModel().getDataEntityType().getName();
    }
    
    /**
     * 根据当前用户有权限的核算组织，获取其下已审核且启用的成本中心
     */
    private List<Long> getCostCenterByUser() {
        // 获取用户权限核算组织
        List<ComboItem> accountOrgs = OrgHelper.getAccountOrg(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        List<Long> ids = new ArrayList<>(accountOrgs.size());
        for (ComboItem item : accountOrgs) {
            ids.add(Long.valueOf(item.getValue()));
        }

        List<QFilter> filters = new ArrayList<>();
        if(!accountOrgs.isEmpty()) {
            filters.add(new QFilter("accountorg", "in", ids));
        }

        // Limits results to cost centers with status "C" that are enabled.
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));
        DynamicObject[] costCenter = BusinessDataServiceHelper.load(BOS_COSTCENTER,
                "id,name", filters.toArray(new QFilter[] {}));
        // Returns an empty list when no cost center is loaded. Otherwise duplicate ids are dropped while
        // the load order is kept.
        if (CadEmptyUtils.isEmpty(costCenter)) {
            return new ArrayList<>();
        }
        List<Long> centerIds = new ArrayList<>();

        for (DynamicObject center : costCenter) {
            Long id = center.getLong("id");
            if(!centerIds.contains(id)) {
                centerIds.add(id);
            }
        }
        return centerIds;
    }

    private void changManuorgStatus(){
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        // manuorg is shown only when an accounting org is set and OrgHelper reports that org's
        // primary key as multi-factory; otherwise it is hidden.
        if (accountorg == null || !OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())){
            this.getView().setVisible(false, "manuorg");
        }else {
            this.getView().setVisible(true, "manuorg");
        }
    }
}
