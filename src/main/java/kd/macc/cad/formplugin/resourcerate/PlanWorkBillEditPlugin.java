/*
 * Edit-form logic for a planned work collection bill: it narrows the rows offered by six lookup
 * fields, seeds a new bill from parameters passed by the opening list, and keeps dependent header
 * fields in step as values change. Lookups are hooked up once in registerListener, and
 * beforeF7Select routes each one to a filter method that adds conditions to the lookup list's own
 * filter list. afterBindData seeds new bills, locks org, cost account and source type, and decides
 * whether the manufacturing org is required and visible. propertyChanged cascades edits: a new org
 * clears manuorg, a new manuorg clears costcenter, a new plan scheme clears period, and a work
 * activity pulls in its cost driver and unit. Entry quantities are summed into the header qty.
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
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Implements BeforeF7SelectListener itself, so this same instance receives the before-select
 * events of every lookup registered in initFilter.
 */
public class PlanWorkBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(PlanWorkBillEditPlugin.class);

    private static final String ENTITY_CAD_COSTDRIVER = "cad_costdriver";

    private static final String baseproduction = "4";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners are attached here, during registration, so they are in place before any lookup
        // can be opened.
        this.initFilter();
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    /**
     * Entity name of the bound model; filterManuorg passes it to the permission lookup so allowed
     * orgs are checked against this bill's entity.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    private void initFilter() {
        BasedataEdit manuorg = (BasedataEdit) this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(this);
        BasedataEdit costcenterInput = (BasedataEdit) this.getControl("costcenter");
        costcenterInput.addBeforeF7SelectListener(this);
        BasedataEdit benefcostcenterInput = (BasedataEdit) this.getControl("benefcostcenter");
        benefcostcenterInput.addBeforeF7SelectListener(this);
        BasedataEdit workActivityInput = (BasedataEdit) this.getControl("workactivity");
        workActivityInput.addBeforeF7SelectListener(this);
        BasedataEdit period = (BasedataEdit) this.getControl("period");
        period.addBeforeF7SelectListener(this);
        BasedataEdit planScheme = (BasedataEdit) this.getControl("planscheme");
        planScheme.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        switch (fieldName) {
            case "manuorg":
                this.filterManuorg(evt);
                break;
            case "costcenter":
                this.filterCostcenter(evt);
                break;
            case "benefcostcenter":
                this.filterBenefcostcenter(evt);
                break;
            case "workactivity":
                this.filterWorkactivity(evt);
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
     * Limits the manufacturing-org lookup to orgs the current user has permission on for the
     * header accounting org, this bill entity and the current app number.
     */
    private void filterManuorg(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");

        //关联账簿可用权限的制造组织
        List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg.getLong("id"),
                this.getBillEntityId(), AppIdHelper.getCurAppNum(this.getView()));
        // The permitted ids become an "id in" condition appended to the list's existing filters.
        QFilter orgfilter = new QFilter("id", "in", manuorgList);
        formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
    }

    private void filterCostcenter(BeforeF7SelectEvent evt) {
        DynamicObject accountorg = this.getModel().getDataEntity().getDynamicObject("org");
        List<QFilter> qFilters = this.getInputQFilters(evt);
        // With no accounting org, any filters already on the lookup are removed and no cost-center
        // conditions are added.
        if (accountorg == null) {
            qFilters.clear();
            return;
        }
        // Keeps orgs whose orgduty is 5, then adds the cost-center filter scoped to the accounting
        // org and the single manuorg on the header.
        qFilters.add(new QFilter("orgduty", "=", Integer.valueOf(5)));
        Long manuorgId = this.getModel().getDataEntity().getLong("manuorg.id");
        List<Long> manuOrgList = new ArrayList<>();
        manuOrgList.add(manuorgId);
        QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(accountorg.getLong("id"), manuOrgList,
                this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
        qFilters.add(costCenterIdFilter);
    }

    private void filterBenefcostcenter(BeforeF7SelectEvent evt) {
        DynamicObject accountorg = this.getModel().getDataEntity().getDynamicObject("org");
        List<QFilter> qFilters = this.getInputQFilters(evt);
        if (accountorg == null) {
            qFilters.clear();
            return;
        }
        // Unlike the cost-center lookup, no manufacturing-org list is passed, so the scope comes
        // from the accounting org, app and entity only.
        qFilters.add(CostCenterHelper.getCostCenterFilter(accountorg.getLong("id"), null,
                this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId()));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Set<Long> costCenterSet = new HashSet<>();
        // Collects the beneficiary already chosen on every entry row, including the row being
        // edited.
        entryEntity.forEach(o -> {
            costCenterSet.add(o.getLong("benefcostcenter.id"));
        });
        if (!CadEmptyUtils.isEmpty(costCenterSet)) {
            // Excludes those ids so a cost center can be picked only once per bill; e.g. rows
            // holding 10 and 20 give "id not in {10, 20}". Skipped when no row has a value.
            qFilters.add(new QFilter("id", "not in", costCenterSet));
        }
    }

    private void filterWorkactivity(BeforeF7SelectEvent evt) {
        List<QFilter> qf = this.getInputQFilters(evt);
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            // Without an accounting org the lookup gets a createorg = -1 condition and the
            // cost-driver query below is not run.
            qf.add(new QFilter("createorg", "=", Long.valueOf(-1L)));
            return;
        }
        // Cost drivers must be visible to the accounting org under base-data control, allocated at
        // cost-center level, marked as work-related and belong to the current app.
        QFilter orgQf = BaseDataServiceHelper.getBaseDataFilter("cad_costdriver", Long.valueOf(org.getLong("id")));
        QFilter allocClassQf = new QFilter("allocclass", "=", "COSTCENTER");
        QFilter isrelatedworkQf = new QFilter("isrelatedwork", "=", Boolean.TRUE);
        QFilter appQf = AppIdHelper.getAppIdFilter(this.getView());
        DynamicObjectCollection costDrivers = QueryServiceHelper.query("cad_costdriver", "id, workactivity", new QFilter[]{allocClassQf, isrelatedworkQf, orgQf, appQf});
        Set<Long> workActivityIdsForCostCenterLv = new HashSet<>(16);
        costDrivers.forEach((e) -> {
            workActivityIdsForCostCenterLv.add(e.getLong("workactivity"));
        });
        // Only activities referenced by such a driver are offered; if no driver matches, the "in"
        // set is empty.
        qf.add(new QFilter("id", "in", workActivityIdsForCostCenterLv));
    }

    private void filterPeriod(BeforeF7SelectEvent evt) {
        Long schemeId = this.getModel().getDataEntity().getLong("planscheme.id");
        // Periods depend on the plan scheme, so the lookup is cancelled with a tip until a scheme
        // is chosen.
        if (CadEmptyUtils.isEmpty(schemeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择计划方案。", "PlanWorkBillEditPlugin_2", "macc-cad-formplugin", new Object[0]));

            evt.setCancel(true);
        } else {
            // Offers only the start periods that PlanFeeAllocHelper returns for the chosen scheme.
            List<Long> periodIds = PlanFeeAllocHelper.getPlanStartPeriods(schemeId);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("id", "in", periodIds));
        }
    }

    private void filterPlanscheme(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        Long costaccount = this.getModel().getDataEntity().getLong("costaccount.id");
        // Plan schemes belong to a cost account; without one the lookup is cancelled with a tip,
        // otherwise it is limited to schemes of that account.
        if (CadEmptyUtils.isEmpty(costaccount)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PlanWorkBillEditPlugin_1", "macc-cad-formplugin", new Object[0]));

            evt.setCancel(true);
        } else {
            qList.add(new QFilter("costaccount", "=", costaccount));
        }
    }

    /**
     * Returns the lookup's live filter list, so callers that add to or clear it change the lookup
     * directly.
     */
    private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        return filterParameter.getQFilters();
    }

    @Override
    public void afterBindData(EventObject e) {
        logger.info("计划作业归集afterBindData开始");
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // Seeding runs only for a new bill; edit and view keep the stored values.
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            this.initByListData();
            AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
            this.getModel().setValue("sourcetype", "NEW");
            // Clears the changed flag so the values set programmatically above do not mark the new
            // bill as modified.
            this.getModel().setDataChanged(false);
        }

        // These three fields stay read-only in every status, not just for new bills.
        this.getView().setEnable(false, new String[]{"org", "costaccount", "sourcetype"});
        this.setManuorgMustInput();
        this.changManuorgStatus();
    }

    /**
     * Makes manuorg required when CostAccountHelper reports multiple factories enabled for the
     * accounting org under the "sca" code; nothing changes when org is empty.
     */
    private void setManuorgMustInput() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        if (accountorg == null) {
            return;
        }
        BasedataEdit manuorgInput = (BasedataEdit) this.getControl("manuorg");
        manuorgInput.setMustInput(CostAccountHelper.isOrgEnableMulFactory(accountorg.getLong("id"), "sca"));
    }

    /**
     * Copies string ids passed by the opening list into the header, each only when present, except
     * appnum which is written even when absent.
     */
    private void initByListData() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String costcenterId = (String) fsp.getCustomParam("costcenter");
        // Cost center is set before manuorg, which is why it must be set again below.
        if (costcenterId != null && !"".equals(costcenterId)) {
            this.getModel().setValue("costcenter", costcenterId);
        }

        String costAccountId = (String) fsp.getCustomParam("costaccount");
        logger.info("initByListData costAccountId ==>{}", costAccountId);
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            this.getModel().setValue("costaccount", costAccountId);
        }

        String manuorgId = (String) fsp.getCustomParam("manuorg");
        if (!StringUtils.isBlank(manuorgId)) {
            this.getModel().setValue("manuorg", manuorgId);
            // propertyChanged clears the cost center when manuorg changes, so it is set again.
            if (costcenterId != null && !"".equals(costcenterId)) {
                this.getModel().setValue("costcenter", costcenterId);
            }
        }

        String planSchemeId = (String) fsp.getCustomParam("planscheme");
        if (!CadEmptyUtils.isEmpty(planSchemeId)) {
            this.getModel().setValue("planscheme", planSchemeId);
        }

        String periodId = (String) fsp.getCustomParam("period");
        if (!CadEmptyUtils.isEmpty(periodId)) {
            this.getModel().setValue("period", periodId);
            // The second element of the returned pair is used as bizdate, the same choice made
            // when the period is edited.
            Date[] periodEndDateArr = PeriodHelper.getPeriodStartAndEndTime(Long.parseLong(periodId));
            if (periodEndDateArr != null) {
                this.getModel().setValue("bizdate", periodEndDateArr[1]);
            }
        }

        String appnum = (String) fsp.getCustomParam("appnum");
        this.getModel().setValue("appnum", appnum);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Deleting rows changes the entry total, so the header qty is recomputed here as well as
        // on entryqty edits.
        if ("deleteentry".equals(evt.getOperationKey())) {
            this.countQty();
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        String proName = e.getProperty().getName();
        switch (proName) {
            case "org":
                // Clearing manuorg also clears costcenter through the manuorg case below, and the
                // required and visible state is refreshed for the new org.
                this.getModel().setValue("manuorg", null);
                this.setManuorgMustInput();
                this.changManuorgStatus();
                break;
            case "workactivity":
                // Only the first change is read; its new value is null when the activity is
                // cleared, which clears cost driver and unit.
                DynamicObject workactivity = (DynamicObject) changeSet[0].getNewValue();
                this.setCostDriver(workactivity);
                this.setBaseUnit(workactivity);
                break;
            case "entryqty":
                this.countQty();
                break;
            case "period":
                DynamicObject periodDyn = this.getModel().getDataEntity().getDynamicObject("period");
                if (periodDyn != null) {
                    Date[] periodEndDateArr = PeriodHelper.getPeriodStartAndEndTime(periodDyn.getLong("id"));
                    if (periodEndDateArr != null) {
                        this.getModel().setValue("bizdate", periodEndDateArr[1]);
                    }
                }
                break;
            case "planscheme":
                // Allowed periods depend on the scheme, so a new scheme empties the period.
                this.getModel().setValue("period", null);
                break;
            case "manuorg":
                this.getModel().setValue("costcenter", null);
                break;
            default:
                break;
        }

    }

    /**
     * Looks up one cost driver for the activity in the current app that has status C and is
     * enabled; if none exists the user is warned and both activity and cost driver are cleared.
     */
    private void setCostDriver(DynamicObject workactivity) {
        if (workactivity == null) {
            this.getModel().setValue("costdriver", null);
        } else {
            QFilter workactivityQF = new QFilter("workactivity", "=", workactivity.getLong("id"));
            QFilter[] qf = new QFilter[]{workactivityQF, AppIdHelper.getAppIdFilter(this.getView())};
            qf = this.addCommonQF(qf);
            // queryOne yields a single row; if several drivers match, only one is used.
            DynamicObject costdriver = QueryServiceHelper.queryOne("cad_costdriver", "id", qf);
            if (costdriver == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先维护作业活动对应的成本动因。", "PlanWorkBillEditPlugin_0", "macc-cad-formplugin", new Object[0]));

                this.getModel().setValue("workactivity", null);
                this.getModel().setValue("costdriver", null);
            } else {
                this.getModel().setValue("costdriver", costdriver.getLong("id"));
            }
        }
    }

    private void countQty() {
        EntryGrid entrygrid = (EntryGrid) this.getControl("entryentity");
        // Sums the entryqty column of the grid across all rows and writes the total to the header
        // qty.
        BigDecimal qty = entrygrid.getSum("entryqty");
        this.getModel().setValue("qty", qty);
    }

    private void setBaseUnit(DynamicObject workactivity) {
        if (workactivity == null) {
            this.getModel().setValue("baseunit", null);
        } else {
            // The unit id is read through the activity's unit reference and stored as baseunit.
            Object baseunitId = workactivity.get("unit.id");
            this.getModel().setValue("baseunit", baseunitId);
        }
    }

    /**
     * Copies the given filters and appends status C and enable true; the input array is not
     * modified.
     */
    private QFilter[] addCommonQF(QFilter[] qf) {
        List<QFilter> qfList = new ArrayList<>(10);
        for (QFilter q : qf) {
            qfList.add(q);
        }

        qfList.add(new QFilter("status", "=", "C"));
        qfList.add(new QFilter("enable", "=", Boolean.TRUE));
        return qfList.toArray(new QFilter[0]);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        // Imported bills get the same source type NEW and current app number that afterBindData
        // gives a bill created on screen.
        sourceData.put("sourcetype", "NEW");
        sourceData.put("appnum", AppIdHelper.getCurAppNum(this.getView()));
    }

    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        // manuorg is shown only when an accounting org is set and OrgHelper reports multiple
        // factories for it; otherwise it is hidden.
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }

    }
}
