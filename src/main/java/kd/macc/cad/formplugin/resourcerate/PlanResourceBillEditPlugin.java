/*
 * Edits a planned resource bill: it narrows the F7 lookup lists for cost center, manufacturing
 * org, resource unit, period and plan scheme from values already on the bill, and pre-fills new
 * bills from the custom parameters passed by the list. After binding, afterBindData sets the
 * manufacturing org field's required flag and visibility from whether the accounting org has
 * multi-factory enabled, and setBillEnable locks most fields on bills whose sourcetype is CONFIG
 * and that carry a source bill id. propertyChanged clears dependent fields when a parent field
 * changes, and afterDoOperation handles tracing a bill back to its source bill.
 */
package kd.macc.cad.formplugin.resourcerate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;

/**
 * 计划资源单编辑插件
 */
public class PlanResourceBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Each registered control routes its lookup through beforeF7Select on this class, so any
        // new filtered field must be both registered here and given a case there.
        super.registerListener(e);
        BasedataEdit costCenterInput = this.getControl("costcenter");
        costCenterInput.addBeforeF7SelectListener(this);
        BasedataEdit manuorg = (BasedataEdit) this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(this);
        BasedataEdit resourceunit = (BasedataEdit) this.getControl("resourceunit");
        resourceunit.addBeforeF7SelectListener(this);
        BasedataEdit period = (BasedataEdit) this.getControl("period");
        period.addBeforeF7SelectListener(this);
        BasedataEdit planScheme = (BasedataEdit) this.getControl("planscheme");
        planScheme.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Dispatches on the field key; a field registered in registerListener but missing here
        // opens its lookup without extra filters.
        String fieldName = evt.getProperty().getName();
        switch (fieldName) {
            case "costcenter":
                this.filterCostcenter(evt);
                break;
            case "manuorg":
                this.filterManuorg(evt);
                break;
            case "resourceunit":
                this.filterResourceunit(evt);
                break;
            case "period":
                this.filterPeriod(evt);
                break;
            case "planscheme":
                this.filterPlanscheme(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 过滤成本中心
     */
    private void filterCostcenter(BeforeF7SelectEvent evt) {
        // The cost center list depends on the accounting org; with no org, the list gets an id =
        // -1 filter so no cost center matches.
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
        List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
        if (CadEmptyUtils.isEmpty(org)) {
            qFilters.add(new QFilter("id", "=", -1L));
            return;
        }
        Long orgId = org.getLong("id");
        // 多工厂启用
        if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
            Long manuorg = (Long) this.getModel().getDataEntity().getLong("manuorg.id");
            if (CadEmptyUtils.isEmpty(manuorg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填充生产组织", "PlanResourceBillEditPlugin_4", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 根据生产组织找核算组织下的成本中心
            List<Long> manuOrgs = new ArrayList<>();
            manuOrgs.add(manuorg);
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(orgId, manuOrgs,this.getView().getFormShowParameter().getAppId());
            // An empty id set cannot go into an "in" filter usefully, so -1 is used to return no
            // rows.
            if (centerIds.isEmpty()) {
                qFilters.add(new QFilter("id", "=", -1));
            } else {
                qFilters.add(new QFilter("id", "in", centerIds));
            }
        } else {
            QFilter orgQf = CostCenterHelper.getCostCenterFilter(org.getLong("id"), null, null, null);
            qFilters.add(orgQf);
        }
        // Both branches still require audited status "C" and enabled cost centers.
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("enable", "=", Boolean.TRUE));

    }

    /**
     * 过滤生产组织
     */
    private void filterManuorg(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
        // Without an accounting org, an id = 0 filter leaves the list empty; otherwise only
        // manufacturing orgs the user has permission for under that accounting org and app are
        // offered.
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        QFilter qFilter = new QFilter("id", "=", 0L);
        if (accountorg == null) {
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
            return;
        }
        List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg.getLong("id"), this.getBillEntityId(), AppIdHelper.getCurAppNum(this.getView()));
        qFilter = new QFilter("id", "in", manuorgList);
        formShowParameter.getListFilterParameter().getQFilters().add(qFilter);

    }

    /**
     * 过滤资源单位
     */
    private void filterResourceunit(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
        // When no unit converts to or from unit id 9, "1=0" keeps the list empty rather than
        // showing every unit.
        Set<Long> transform2SecondUnitIds = this.getCanTransform2SecondsUnitIds();
        if (!CadEmptyUtils.isEmpty(transform2SecondUnitIds)) {
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", transform2SecondUnitIds));
        } else {
            formShowParameter.getListFilterParameter().getQFilters().add(QFilter.of("1=0"));
        }
    }

    /**
     * 过滤计划资源分配期间
     */
    private void filterPeriod(BeforeF7SelectEvent evt) {
        // Periods are limited to the plan start periods of the selected plan scheme, so the scheme
        // must be picked first or the lookup is cancelled.
        Long schemeId = this.getModel().getDataEntity().getLong("planscheme.id");
        if (CadEmptyUtils.isEmpty(schemeId)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择计划方案。", "PlanResourceBillEditPlugin_5", "macc-cad-formplugin", new Object[0]));
            evt.setCancel(true);
            return ;
        }
        List<Long> periodIds = PlanFeeAllocHelper.getPlanStartPeriods(schemeId);
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
        List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("id", "in", periodIds));
    }

    /**
     * 过滤计划方案
     */
    private void filterPlanscheme(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        // Plan schemes belong to a cost account, so the lookup is cancelled until one is chosen
        // and then filtered to it.
        Long costaccount = (Long) this.getModel().getDataEntity().getLong("costaccount.id");
        if (CadEmptyUtils.isEmpty(costaccount)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PlanResourceBillEditPlugin_3", "macc-cad-formplugin", new Object[0]));
            evt.setCancel(true);
            return ;
        }
        qList.add(new QFilter("costaccount", "=", costaccount));

    }

    /**
     * 获取可以转换成秒的计量单位ids
     */
    private Set<Long> getCanTransform2SecondsUnitIds() {
        // Queries unit conversion rows where unit id 9 is the target or the source, and collects
        // both unit ids of every returned row. For rows (5→9) and (9→12), the set is {5, 9, 12},
        // so unit 9 is included whenever any row exists.
        QFilter desMuIdFilter = new QFilter("desmuid", "=", 9L);
        QFilter srcMuIdFilter = new QFilter("srcmuid", "=", 9L);
        desMuIdFilter.or(srcMuIdFilter);
        DynamicObjectCollection measureUnit =QueryServiceHelper.query("bd_measureunitconv", "denominator, numerator,srcmuid,desmuid", new QFilter[]{desMuIdFilter});
        Set<Long> transform2SecondUnitIds = new HashSet<>(10);
        measureUnit.forEach((e) -> {
            transform2SecondUnitIds.add(e.getLong("srcmuid"));
            transform2SecondUnitIds.add(e.getLong("desmuid"));
        });
        return transform2SecondUnitIds;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    public void initialize() {
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // New bills have id 0; only those are pre-filled from the list's custom parameters before
        // editability is set.
        this.setManuOrg();
        Long id = (Long)this.getModel().getValue("id");
        if (id == 0L) {
            this.initByListData();
        }
        this.setBillEnable();
        // Cleared last so that values set while binding do not count as user edits, except for an
        // unsaved copy.
        Object isCopy = this.getView().getFormShowParameter().getCustomParam("iscopy");
        this.getModel().setDataChanged(id == 0L && Boolean.TRUE.equals(isCopy));
    }

    /**
     * 根据来源单据设置界面控件是否可编辑
     */
    private void setBillEnable() {
        // Only bills with a non-empty source bill id and sourcetype CONFIG are locked; manual
        // ("NEW") and imported bills stay editable.
        Long srcSys = (Long) this.getModel().getDataEntity().getLong("srcbillid");
        String sourceType = this.getModel().getDataEntity().getString("sourcetype");
        if (!CadEmptyUtils.isEmpty(srcSys) && CadEmptyUtils.equals(sourceType, "CONFIG")) {
            this.setEnable(false);
            this.getView().setEnable(false, new String[]{"billno"});
        } else {
            this.setEnable(true);
            this.getView().setEnable(true, new String[]{"billno"});
        }
    }

    /**
     * Org is always disabled whatever the flag, so it can only come from the list parameters or
     * the defaults.
     */
    private void setEnable(boolean flag) {
        this.getView().setEnable(false, new String[]{"org"});
        this.getView().setEnable(flag, new String[]{"costaccount"});
        this.getView().setEnable(flag, new String[]{"manuorg"});
        this.getView().setEnable(flag, new String[]{"period"});
        this.getView().setEnable(flag, new String[]{"costcenter"});
        this.getView().setEnable(flag, new String[]{"resource"});
        this.getView().setEnable(flag, new String[]{"resourceunit"});
        this.getView().setEnable(flag, new String[]{"qty"});
        this.getView().setEnable(flag, new String[]{"planscheme"});
    }

    /**
     * 如果是新操作的单据，获取上级界面的核算组织
     */
    private void initByListData() {
        // Marks the bill as manually created and clears every source-bill link before anything
        // else is filled in.
        IDataModel model = this.getModel();
        model.setValue("sourcetype", "NEW");
        model.setValue("srcbillnum", " ");
        model.setValue("collconfig", null);
        model.setValue("srcbillid", 0L);
        model.setValue("srcentryid", 0L);
        boolean isCopy = false;
        // A copy keeps the copied values and returns early, flagged as changed, skipping all
        // defaults below.
        if (this.getView().getFormShowParameter().getCustomParam("iscopy") != null) {
            isCopy = (Boolean)this.getView().getFormShowParameter().getCustomParam("iscopy");
        }
        if (isCopy) {
            this.getModel().setDataChanged(true);
            return;
        }
        AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
        // The resource unit defaults to unit id 9, the same unit used to build the resource unit
        // lookup list.
        this.getModel().setValue("resourceunit", 9L);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Custom parameters arrive as strings; when the list passed no org, the bill's current org
        // id is used, or "0" if none, so Long.parseLong below always gets a number.
        String orgId = (String)fsp.getCustomParam("org");
        if (!CadEmptyUtils.isEmpty(orgId)) {
            model.setValue("org", orgId);
        } else {
            DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
            orgId = String.valueOf(org == null ? 0L : org.getLong("id"));
        }

        String costCenterId = (String)fsp.getCustomParam("costcenter");
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            model.setValue("costcenter", costCenterId);
        }

        String costAccountId = (String)fsp.getCustomParam("costaccount");
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            model.setValue("costaccount", costAccountId);
        }

        model.setValue("appnum", this.getView().getFormShowParameter().getAppId());
        // 是否启用了多工厂
        boolean enableMulFactory = CostAccountHelper.isOrgEnableMulFactory(Long.parseLong(orgId) , "sca");
        String manuOrg = (String)fsp.getCustomParam("manuorg");
        if (!CadEmptyUtils.isEmpty(manuOrg)&&enableMulFactory) {
            model.setValue("manuorg", manuOrg);
            // propertyChanged clears the cost center when manuorg changes, so it is set again.
            if (!CadEmptyUtils.isEmpty(costCenterId)) {
                model.setValue("costcenter", costCenterId);
            }
        }else {
            model.setValue("manuorg",null);
        }

        // Plan scheme is set before period, since a later plan scheme change clears the period in
        // propertyChanged.
        String planSchemeId =  (String)fsp.getCustomParam("planscheme");
        if (!CadEmptyUtils.isEmpty(planSchemeId)){
            model.setValue("planscheme",planSchemeId);
        }

        String periodId = (String)fsp.getCustomParam("period");
        if (!CadEmptyUtils.isEmpty(periodId)){
            model.setValue("period", periodId);
            // The business date becomes the end date of the period, element 1 of the returned
            // start and end pair.
            Date[] periodEndDateArr = PeriodHelper.getPeriodStartAndEndTime(Long.parseLong(periodId));
            if (periodEndDateArr != null) {
                model.setValue("bizdate", periodEndDateArr[1]);
            }
        }

        // Resets the changed flag so the defaults filled in above do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 成本账簿更改  计划方案清空
        // 生产组织更改  成本中心清空
        String name = e.getProperty().getName();
        // Clearing planscheme after a cost account change leads on to the planscheme case, which
        // clears period, so a cost account change empties both.
        switch (name) {
            case "costaccount":
                this.getModel().setValue("planscheme", null);
                break;
            case "manuorg":
                this.getModel().setValue("costcenter", null);
                break;
            case "planscheme":
                this.getModel().setValue("period", null);
                break;
            case "period":
                // Keeps the business date on the end date of the chosen period; a cleared period
                // leaves the date as it was.
                DynamicObject periodDyn = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("period");
                if (periodDyn != null) {
                    Date[] periodEndDateArr = PeriodHelper.getPeriodStartAndEndTime(periodDyn.getLong("id"));
                    if (periodEndDateArr != null) {
                        this.getModel().setValue("bizdate", periodEndDateArr[1]);
                    }
                }
            case "org":
            default:
                break;
        }
    }

    // 根据组织(核算组织)设置 生产组织是否必填
    public void setManuOrg() {
        // Multi-factory status of the accounting org for "sca" decides both whether manuorg is
        // required and whether it is shown.
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        boolean enableMulFactory = CostAccountHelper.isOrgEnableMulFactory(orgId , "sca");
        BasedataEdit basedataEdit = this.getControl("manuorg");
        basedataEdit.setMustInput(enableMulFactory);
        this.getView().setVisible(Boolean.valueOf(enableMulFactory), new String[]{"manuorg"});
    }

    protected String getBillEntityId() {
        // The entity type name is the key used for the permission lookups on manufacturing orgs
        // and accounting org combo items.
        return this.getView().getModel().getDataEntityType().getName();
    }

    //新增单据时校验核算组织，保存时校验生产组织
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "bar_new":
                // New is cancelled when the user has no accounting org available for this bill and
                // app.
                List<ComboItem> orgComboItemList = OrgHelper.getOrgComboItems(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                if (CadEmptyUtils.isEmpty(orgComboItemList)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("不能新增，核算组织为空。", "PlanResourceBillEditPlugin_0", "macc-cad-formplugin", new Object[0])));
                    evt.setCancel(true);
                }
                break;
            case "bar_save":
                // Save applies the same rule as the cost center lookup: with multi-factory
                // enabled, a manufacturing org must be filled before saving.
                DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
                Long orgId  =  org.getLong("id");
                if (OrgHelper.isOrgEnableMultiFactory(orgId)){
                    Long manuorg = (Long) this.getModel().getDataEntity().getLong("manuorg.id");
                    if (CadEmptyUtils.isEmpty(manuorg)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先填充生产组织", "PlanResourceBillEditPlugin_4", "macc-cad-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After new or copy the operation is recorded in the custom parameter "operate" and
        // editability is recomputed for the new data.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        switch (e.getOperateKey()) {
            case "searchup":
                this.searchUpBill();
                break;
            case "new":
                fsp.setCustomParam("operate", "new");
                this.setBillEnable();
                break;
            case "copy":
                fsp.setCustomParam("operate", "copy");
                this.setBillEnable();
        }

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // Imported rows are marked sourcetype NEW and stamped with the current app number, so
        // setBillEnable leaves them editable.
        Map<String, Object> sourceData = e.getSourceData();
        sourceData.put("sourcetype", "NEW");
        sourceData.put("appnum", AppIdHelper.getCurAppNum(this.getView()));
    }

    private void searchUpBill() {
        // Tracing back needs a source bill id; without one the user is told the bill was not
        // brought in from an internal system.
        Long srcBillId = (Long) this.getModel().getValue("srcbillid");
        if (CadEmptyUtils.isEmpty(srcBillId)) {
            this.getView().showTipNotification(ResManager.loadKDString("该单据不是从内部系统引入，不能上查。", "PlanResourceBillEditPlugin_2", "macc-cad-formplugin", new Object[0]));
        } else {
            DynamicObject srcBillType = (DynamicObject) this.getModel().getValue("srcbilltype");
            String source = srcBillType == null ? null : srcBillType.getString("id");
            // With no source bill type, the four candidate report entities are each queried by the
            // source id, and each one that holds the id is opened.
            if (CadEmptyUtils.isEmpty(source)) {
                QFilter[] srcBillIdQf = new QFilter[]{new QFilter("id", "=",srcBillId)};
                this.showSearchBill("sfc_processreportbill",srcBillIdQf);
                this.showSearchBill("sfc_reportresource_adjust",srcBillIdQf);
                this.showSearchBill("pom_mftorderreport",srcBillIdQf);
                this.showSearchBill("om_processreport",srcBillIdQf);
            } else {
                SrcBillShowerUtils.showSearchUpBill(this.getView(), source, Collections.singletonList(srcBillId));
            }
        }
    }

    private void showSearchBill(String entity,QFilter[] srcBillIdQf ) {
        // Only entities that actually contain the id are shown, so an entity with no match opens
        // nothing.
        DynamicObjectCollection srcBillIds = QueryServiceHelper.query(entity, "id", srcBillIdQf);
        if (!srcBillIds.isEmpty()) {
            SrcBillShowerUtils.showSearchUpBill(this.getView(), entity, DynamicObjectHelper.getFieldList(srcBillIds, "id"));
        }
    }
}
