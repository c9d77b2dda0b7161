/*
 * Drives the edit form of a planned fee collection bill: it narrows the F7 pickers, fills defaults
 * when a bill is opened new from a list, and chains dependent fields as the user edits. Listeners
 * are attached in registerListener, and beforeF7Select then routes each picker to a filter method
 * that adds conditions to the list's own filter list. afterBindData sets which fields are required
 * and enabled, and fills a new bill from the list's custom parameters. propertyChanged clears or
 * derives downstream fields: org, then cost account, then plan scheme, then period, with
 * allocation type and production org both feeding the cost center. beforeDoOperation handles the
 * new, copy, save and search-up buttons, and confirmCallBack runs unaudit after a delete
 * confirmation.
 */
package kd.macc.cad.formplugin.resourcerate;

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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计划费用归集单编辑插件
 */
public class PlanFeeBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Written to only by initByListData, which logs the cost account id passed in from the list.
     */
    private Log logger = LogFactory.getLog(PlanFeeBillEditPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The picker filters only run once this plugin is registered as the F7 listener on each
        // field, so this must happen here, before any picker can open.
        initFilter();
    }

    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operationKey = afterDoOperationEventArgs.getOperateKey();
        // Only save needs handling: it shows bar_new again, which afterBindData hides while the
        // bill still has id 0.
        switch (operationKey) {
            case "save":
                getView().setVisible(Boolean.TRUE, "bar_new", "searchup");
                break;
            default:
                break;
        }
    }

    /**
     * 添加各字段的过滤条件
     */
    private void initFilter() {
        // Each control is cast to BasedataEdit, and its key must match a case in beforeF7Select or
        // its picker opens unfiltered.
        BasedataEdit costCenterInput = (BasedataEdit) this.getControl("costcenter");
        costCenterInput.addBeforeF7SelectListener(this);
        BasedataEdit costaccountInput = (BasedataEdit) this.getControl("costaccount");
        costaccountInput.addBeforeF7SelectListener(this);
        BasedataEdit manuOrg = (BasedataEdit) this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(this);
        BasedataEdit expenseItem = (BasedataEdit) this.getControl("expenseitem");
        expenseItem.addBeforeF7SelectListener(this);
        BasedataEdit period = (BasedataEdit) this.getControl("period");
        period.addBeforeF7SelectListener(this);
        BasedataEdit planScheme = (BasedataEdit) this.getControl("planscheme");
        planScheme.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The switch is on the property name, so a field registered in initFilter with no matching
        // case here gets no extra filter.
        String fieldName = evt.getProperty().getName();
        switch (fieldName) {
            case "costcenter":
                filterCostCenter(evt);
                break;
            case "costaccount":
                filterCostAccount(evt);
                break;
            case "manuorg":
                filterManuOrg(evt);
                break;
            case "expenseitem":
                filterExpenseItem(evt);
                break;
            case "period":
                filterPeriod(evt);
                break;
            case "planscheme":
                filterPlanScheme(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 过滤成本中心
     */
    private void filterCostCenter(BeforeF7SelectEvent evt) {
        // Conditions are appended to the list returned by getInputQFilters, which is the picker's
        // live filter list, so nothing needs to be returned.
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
        List<QFilter> qFilters = getInputQFilters(evt);
        if (CadEmptyUtils.isEmpty(org)) {
            // With no org the picker is narrowed to id -1 and the method returns early, so the
            // status, enable and allocation-type filters below are not added.
            qFilters.add(new QFilter("id", "=", -1L));
            return;
        }
        Long orgId = (Long) org.getLong("id");

        /**
         * 核算组织启用多工厂时，按生产组织取成本中心；
         * 未启用多工厂时，按核算组织过滤成本中心。
         */
        if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
            // In multi-factory mode the production org is required first; the picker is cancelled
            // with a tip rather than opened unfiltered.
            Long manuorg = this.getModel().getDataEntity().getLong("manuorg.id");
            if (CadEmptyUtils.isEmpty(manuorg)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先填充生产组织", "PlanFeeBillEditPlugin_0", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            List<Long> manuOrgs = new ArrayList<>();
            manuOrgs.add(manuorg);
            // Center ids come from the org, the single production org and the form's app id. An
            // empty result becomes an id = -1 condition instead of an "in" on an empty set.
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(orgId, manuOrgs,
                    getView().getFormShowParameter().getAppId());
            if (centerIds.isEmpty()) {
                qFilters.add(new QFilter("id", "=", -1));
            } else {
                qFilters.add(new QFilter("id", "in", centerIds));
            }
        } else {
            // Outside multi-factory mode only the org id is passed; the other three arguments are
            // left null.
            QFilter orgQf = CostCenterHelper.getCostCenterFilter(org.getLong("id"), null, null, null);
            qFilters.add(orgQf);
        }

        // Both branches reach these filters. getAllocMoldQF only shows a tip when allocmold is
        // empty and does not cancel the picker.
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("enable", "=", true));
        // 按分配类型过滤成本中心的组织职能
        qFilters.add(getAllocMoldQF());
    }

    /**
     * 过滤成本账簿
     */
    private void filterCostAccount(BeforeF7SelectEvent evt) {
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
        List<QFilter> qFilters = getInputQFilters(evt);
        if (CadEmptyUtils.isEmpty(org)) {
            qFilters.add(new QFilter("id", "=", -1L));
            return;
        }
        // Only cost accounts that StartCostHelper reports as enabled for this org under the
        // current app id are offered.
        QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(
                org.getLong("id"), this.getView().getFormShowParameter().getAppId());
        qFilters.add(enabledCostAccountIdsFilter);
    }

    /**
     * 过滤生产组织
     */
    private void filterManuOrg(BeforeF7SelectEvent evt) {
        // The same live filter list as getInputQFilters, read directly. A missing org cancels the
        // picker with a tip.
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = param.getListFilterParameter().getQFilters();
        Long org = (Long) this.getModel().getDataEntity().getLong("org.id");
        if (CadEmptyUtils.isEmpty(org)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择核算组织。", "PlanFeeBillEditPlugin_1", "macc-cad-formplugin"));
            evt.setCancel(true);
            return;
        }
        // Production orgs are limited to those the user may use under this org, for this bill's
        // entity name and the current app numbers.
        List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
                org, this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
    }

    /**
     * 费用项目
     * 必须是末级
     */
    private void filterExpenseItem(BeforeF7SelectEvent evt) {
        // Adds only the leaf condition. Non-leaf expense items can't be picked.
        List<QFilter> qFilters = getInputQFilters(evt);
        qFilters.add(new QFilter("isleaf", "=", true));
    }

    /**
     * 过滤开始期间
     * 根据选择的计划方案来过滤开始期间
     */
    private void filterPeriod(BeforeF7SelectEvent evt) {
        // Periods depend on the plan scheme, so the picker is cancelled with a tip until one is
        // chosen.
        Long schemeId = (Long) this.getModel().getDataEntity().getLong("planscheme.id");
        if (CadEmptyUtils.isEmpty(schemeId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择计划方案。", "PlanFeeBillEditPlugin_8", "macc-cad-formplugin"));
            evt.setCancel(true);
            return;
        }
        // This is the same source setPeriod uses, so the period it defaults to is also one the
        // picker allows.
        List<Long> periodIds = PlanFeeAllocHelper.getPlanStartPeriods(schemeId);

        List<QFilter> qFilters = getInputQFilters(evt);
        qFilters.add(new QFilter("id", "in", periodIds));
    }

    private void filterPlanScheme(BeforeF7SelectEvent evt) {
        // Plan schemes are limited to the chosen cost account. propertyChanged clears planscheme
        // whenever costaccount changes, so the pair stays matched.
        Long costaccount = (Long) this.getModel().getDataEntity().getLong("costaccount.id");
        if (CadEmptyUtils.isEmpty(costaccount)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择成本账簿。", "PlanFeeBillEditPlugin_7", "macc-cad-formplugin"));
            evt.setCancel(true);
            return;
        }
        List<QFilter> qFilters = getInputQFilters(evt);
        qFilters.add(new QFilter("costaccount", "=", costaccount));
    }

    protected String getBillEntityId() {
        // The entity type name is passed to the production-org permission lookup in filterManuOrg.
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * 获取传入的过滤条件
     */
    private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {
        // The cast assumes the picker opens as a list; callers change the returned list in place.
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        return filterParameter.getQFilters();
    }

    @Override
    public void afterBindData(EventObject e) {
        // The required-field and production-org flags are set before a new bill is filled in, and
        // enablement is applied after. The changed flag is then cleared, except for an unsaved
        // copy, so the setValue calls made here are not treated as user edits.
        setMustInputCostCenter();
        setManuOrg();
        Long id = (Long) this.getModel().getValue("id");
        // An id of 0 marks a bill that has not been saved yet; only then are list parameters
        // applied and bar_new hidden.
        if (id == 0) {
            this.getView().setVisible(false, "bar_new");
            initByListData();
        }
        setBillEnable();
        Object isCopy = this.getView().getFormShowParameter().getCustomParam("iscopy");
        this.getModel().setDataChanged(id == 0 && Boolean.TRUE.equals(isCopy));
    }

    private void setBillEnable() {
        // The bill number can be edited only while the form is in ADDNEW status.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setEnable(Boolean.valueOf(true), "billno");
        } else {
            this.getView().setEnable(Boolean.valueOf(false), "billno");
        }
        // The operate parameter is set by beforeDoOperation for new and copy, so those actions
        // always unlock every field.
        Object operate = this.getView().getFormShowParameter().getCustomParam("operate");
        if (StringUtils.isNotBlank(operate) &&
                (StringUtils.equals("new", operate.toString()) ||
                        StringUtils.equals("copy", operate.toString()))
        ) {
            //启用所有字段，等待用户编辑。
            setEnable(true);
        } else {
            // Bills with a source id stay locked. initByListData writes a single space here, and
            // isNotBlank treats that as blank, so a bill created by hand is not locked by this
            // check.
            String srcSys = getModel().getDataEntity().getString("srcbillid");
            if (StringUtils.isNotBlank(srcSys)) {
                setEnable(false);
            } else {
                // 分配会影响内容的单据：成本费用分配单/通用分和辅助资源分配单/非产量分配
                QFilter filter = new QFilter("srcbillentry.srcbill", "=", this.getModel().getDataEntity().getLong("id"));
                filter.and("srcbillentry.type", "=", "A");
                boolean nonExists = QueryServiceHelper.exists("cad_plannonprodalloc", filter.toArray());
                boolean auxExists = QueryServiceHelper.exists("cad_planauxprodalloc", filter.toArray());
                boolean basicExists = QueryServiceHelper.exists("cad_planbasicalloc", filter.toArray());
                QFilter centerFilter = new QFilter("srcexpentry.expbillid", "=", this.getModel().getDataEntity().getLong("id"));
                centerFilter.and("srcexpentry.srctype", "=", "A");
                boolean flag = true;
                if (nonExists || auxExists || basicExists) {
                    flag = false;
                }
                setEnable(flag);
            }

        }
    }
    private  void setEnable(boolean flag) {
        // org and currency are disabled whatever the flag. currency is filled from the cost
        // account by setCurrency.
        this.getView().setEnable(Boolean.valueOf(false), "org");
        this.getView().setEnable(Boolean.valueOf(flag), "costaccount");
        this.getView().setEnable(Boolean.valueOf(flag), "manuorg");
        this.getView().setEnable(Boolean.valueOf(flag), "period");
        this.getView().setEnable(Boolean.valueOf(flag), "allocmold");
        this.getView().setEnable(Boolean.valueOf(flag), "costcenter");
        this.getView().setEnable(Boolean.valueOf(flag), "costcentertype");
        this.getView().setEnable(Boolean.valueOf(flag), "expenseitem");
        this.getView().setEnable(Boolean.valueOf(flag), "totalamount");
        this.getView().setEnable(Boolean.valueOf(false), "currency");
        this.getView().setEnable(Boolean.valueOf(flag), "bizdate");
    }

    /**
     * 根据列表传递参数初始化数据
     */
    private void initByListData() {
        // Source fields are reset for a new bill. The source number and source id get a single
        // space, which the later isNotBlank checks treat as empty.
        IDataModel model = this.getModel();
        model.setValue("sourcetype", "NEW");
        model.setValue("totalamount", null);
        model.setValue("srcbillnum", " ");
        model.setValue("collconfig", null);
        model.setValue("srcbillid", " ");
        boolean isCopy = false;
        // iscopy is cast straight to boolean. For a copy the method stops here, so none of the
        // list parameters below are applied.
        if(getView().getFormShowParameter().getCustomParam("iscopy") != null){
            isCopy = (boolean)getView().getFormShowParameter().getCustomParam("iscopy");
        }
        if(isCopy){
            getModel().setDataChanged(true);
            return;
        }
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // 取列表传入的核算组织，没有则使用当前核算组织
        String orgId = (String) fsp.getCustomParam("org");
        if (!CadEmptyUtils.isEmpty(orgId)) {
            model.setValue("org", orgId);
        } else {
            DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
            orgId = String.valueOf(org == null ? 0L : org.getLong("id"));

        }
        String costCenterId = (String) fsp.getCustomParam("costcenter");
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            model.setValue("costcenter", costCenterId);

            // 根据成本中心带出分配类型
            initAllocMold(costCenterId);
        }
        String costAccountId = (String) fsp.getCustomParam("costaccount");
        logger.info("initByListData costAccountId ==>{}", costAccountId);
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            model.setValue("costaccount", costAccountId);

        }
        model.setValue("appnum", this.getView().getFormShowParameter().getAppId());
        // The multi-factory check uses the fixed app number "sca". The production org is kept only
        // when a parameter exists and the org is multi-factory; otherwise it is cleared and its
        // visibility follows the flag.
        boolean enableMulFactory = CostAccountHelper.isOrgEnableMulFactory(Long.parseLong(orgId), "sca");

        String manuOrg = (String) fsp.getCustomParam("manuorg");
        if (!CadEmptyUtils.isEmpty(manuOrg) && enableMulFactory) {
            model.setValue("manuorg", manuOrg);
            // propertyChanged clears the cost center when manuorg changes, so it is set again.
            if (!CadEmptyUtils.isEmpty(costCenterId)) {
                model.setValue("costcenter", costCenterId);
            }
        } else {
            model.setValue("manuorg", null);
            this.getView().setVisible(enableMulFactory, "manuorg");
        }

        String planSchemeId = (String) fsp.getCustomParam("planscheme");
        if (!CadEmptyUtils.isEmpty(planSchemeId)) {
            model.setValue("planscheme", planSchemeId);

        }
        String periodId = (String) fsp.getCustomParam("period");
        if (!CadEmptyUtils.isEmpty(periodId)) {
            model.setValue("period", periodId);

            // Index 1 of the array from getPeriodStartAndEndTime becomes the business date; a null
            // array leaves bizdate unchanged.
            Date[] periodDate = PeriodHelper.getPeriodStartAndEndTime(Long.valueOf(periodId));
            if (periodDate != null) {
                model.setValue("bizdate", periodDate[1]);
            }
        }
    }

    /**
     * 根据成本中心控制分配类型
     */
    private void initAllocMold(String costCenterId) {
        // The mapping is: org-function number "4" gives C, "5" gives B, and anything else gives A,
        // which is the reverse of getAllocMoldQF. For example, a center with "5" sets B, so the
        // picker filter keeps it and setMustInputCostCenter makes it required.
        DynamicObject costCenter = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("costcenter");
        if (CadEmptyUtils.isEmpty(costCenterId)) {
            return;
        }
        // 根据成本中心的组织职能确定分配类型
        String orgduty = costCenter.getString("orgduty.number");
        String allocMold = "";
        if ("4".equals(orgduty)) {
            allocMold = "C";
        } else if ("5".equals(orgduty)) {
            allocMold = "B";
        } else {
            allocMold = "A";
        }
        this.getModel().setValue("allocmold", allocMold);
        // costcenter is set again after allocmold because propertyChanged clears the cost center
        // whenever allocmold changes.
        this.getModel().setValue("costcenter", costCenterId);
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Each case clears or derives the fields that depend on the changed one, so stale values
        // (such as a cost center under a different production org) are not kept.
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        switch (proName) {
            case "org":
                DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity();
                DynamicObject org = dataEntity.getDynamicObject("org");
                if (org != null) {
                    // A default cost account is set only when setCostAccount finds exactly one
                    // match. setPeriod returns early while no plan scheme is set.
                    setCostAccount((Long) org.getLong("id"));
                }
                setPeriod();
                break;
            case "costaccount":
                setCurrency();
                // The plan scheme is filtered by cost account, so it is cleared. setPeriod below
                // then reads the cleared scheme.
                this.getModel().setValue("planscheme", null);
                // 带出开始期间
                setPeriod();
                // 设置生产组织是否必填
                setManuOrg();
                break;
            case "allocmold":
                this.getModel().setValue("costcenter", null);
                // 根据分配类型设置成本中心是否必填
                setMustInputCostCenter();
                break;
            case "manuorg":
                // 生产组织改变后，成本中心要清掉
                this.getModel().setValue("costcenter", null);
                break;
            case "planscheme":
                // The start periods depend on the scheme, so the old period is cleared and the
                // user picks again.
                this.getModel().setValue("period", null);
                break;
            default:
                break;
        }
    }

    public void setManuOrg() {
        // Required, enabled and visible all follow the org's multi-factory flag under app number
        // "sca".
        long orgId = (long) this.getModel().getDataEntity().getLong("org.id");
        boolean enableMulFactory = CostAccountHelper.isOrgEnableMulFactory(orgId, "sca");
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("manuorg");
        basedataEdit.setMustInput(enableMulFactory);
        this.getView().setEnable(Boolean.valueOf(enableMulFactory), "manuorg");
        this.getView().setVisible(enableMulFactory, "manuorg");
    }

    /**
     * 根据计划方案带出第一个开始期间
     */
    private void setPeriod() {
        DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity();
        // Without a scheme nothing changes. Otherwise the first id in the helper's list order
        // becomes the period, and an empty list leaves it as it is.
        Long schemeId = (Long) this.getModel().getDataEntity().getLong("planscheme.id");
        if (CadEmptyUtils.isEmpty(schemeId)) {
            return;
        }
        List<Long> periodIds = PlanFeeAllocHelper.getPlanStartPeriods(schemeId);

        if ((periodIds != null) && (!periodIds.isEmpty())) {
            Long firstPeriodId = periodIds.get(0);
            getModel().setValue("period", firstPeriodId);
        }
    }

    /**
     * 根据选中核算组织带出默认成本账簿
     */
    private void setCostAccount(long orgId) {
        // Only a single matching account is applied. With two or more, the field is left for the
        // user to pick; with none, nothing changes.
        DynamicObjectCollection costaccounts = getCostaccount(orgId);
        if ((costaccounts == null) || (costaccounts.size() == 0)) {
            return;
        }
        if (costaccounts.size() <= 1) {
            DynamicObject costaccount = (DynamicObject) costaccounts.get(0);
            getModel().setValue("costaccount", Long.valueOf(costaccount.getLong("id")));
        }
    }

    /**
     * 根据核算组织id 获取成本账簿
     */
    private DynamicObjectCollection getCostaccount(Long orgId) {
        // Matches cost accounts of the org that have standard cost enabled, sorted by
        // enablestandardcost and then by number.
        QFilter accountOrgQF = new QFilter("calorg", "=", orgId);
        QFilter enableStdtQF = new QFilter("enablestandardcost", "=", Boolean.TRUE);

        String orderby = "enablestandardcost DESC, number ASC";

        return QueryServiceHelper.query("cal_bd_costaccount", "id, name",
                new QFilter[]{accountOrgQF, enableStdtQF}, orderby);
    }

    /**
     * 根据成本账簿设置币别
     */
    private void setCurrency() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costAccount = (DynamicObject) dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            return;
        }
        // The currency is read through the cost account's calpolicy.
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "calpolicy.currency AS currency", new QFilter[]{new QFilter("id", "=", costAccount.get("id"))});
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // 操作标识
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // 获取当前单据界面的FormShowParameter
        FormShowParameter fsp = this.getView().getFormShowParameter();
        switch (operateKey) {
            case "searchup":
                searchUpOriginalBill();
                break;
            case "new":
                fsp.setCustomParam("operate","new");
                setBillEnable();
                break;
            case "copy":
                fsp.setCustomParam("operate","copy");
                setBillEnable();
                break;
            case "save":
                // 保存校验生产组织
                if (CostAccountHelper
                        .isOrgEnableMulFactory(getModel().getDataEntity().getLong("org.id"), "sca")) {
                    // A production-org id of 0 counts as empty, and the save is cancelled with a
                    // tip when the org is multi-factory.
                    long manuorgId = getModel().getDataEntity().getLong("manuorg.id");
                    if (StringUtils.isBlank(manuorgId) || manuorgId == 0) {
                        e.setCancel(true);
                        this.getView().showTipNotification(
                                ResManager.loadKDString("多工厂已启用，生产组织必录。", "PlanFeeBillEditPlugin_2", "macc-cad-formplugin"));
                    }
                }
                break;
            default:
                break;
        }
    }

    private void searchUpOriginalBill() {
        // 向上查询，如果当前单据有上游单据、进入上游单据信息列表
        String srcBill = (String) this.getModel().getDataEntity().getString("srcbillid");
        if (CadEmptyUtils.isEmpty(srcBill)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该计划费用归集没有来源单据。", "PlanFeeBillEditPlugin_3", "macc-cad-formplugin"));
            return;
        }
        QFilter idFilter = new QFilter("id", "=", this.getModel().getDataEntity().getLong("id"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_planfeebill",
                "srcbilltype,srcbillid",
                new QFilter[]{idFilter});
        // Source ids are grouped by source bill type; rows with a null or empty id are skipped.
        Map<String, Set<String>> billTypeIdsMap = new HashMap<String, Set<String>>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String billId = dynamicObject.getString("srcbillid");
            String billType = dynamicObject.getString("srcbilltype");
            if ((billId == null) || "".equals(billId)) {
                continue;
            }
            billTypeIdsMap.computeIfAbsent(billType, s -> new HashSet<String>(16)).add(billId);
        }
        if (CadEmptyUtils.isEmpty(billTypeIdsMap)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该计划费用归集没有来源单据。", "PlanFeeBillEditPlugin_3", "macc-cad-formplugin"));
        } else {
            if (CadEmptyUtils.isEmpty(billTypeIdsMap)) {
                return;
            }
            // One list tab opens per source bill type. Each source id string is split on "@" and
            // each part is parsed as a long, so "101@102" of one type opens one list linked to 101
            // and 102.
            for (Map.Entry<String, Set<String>> billTypeEntry : billTypeIdsMap.entrySet()) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId(billTypeEntry.getKey());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                for (String srcBillId : billTypeEntry.getValue()) {
                    String[] pkIdArr = srcBillId.split("@");
                    for (String pkId : pkIdArr) {
                        showParameter.addLinkQueryPkId(Long.parseLong(pkId));
                    }
                }
                this.getView().showForm(showParameter);
            }
        }
    }


    @Override
    public void beforeBindData(EventObject e) {

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // A Yes on the delete confirmation runs unaudit; any other answer returns without changes.
        switch (callBackId) {
            case "delete":
                if (!MessageBoxResult.Yes.equals(e.getResult())) {
                    return;
                } else {
                    unaudit();
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("afterconfirm", "true");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 反审核当前单据
     */
    private void unaudit() {
        // The unaudit operation runs on the saved bill with this id. On success the status is set
        // to A locally and the view is refreshed; on failure the operation result is shown.
        Long billId = (Long) this.getModel().getValue("id");
        OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", "cad_planfeebill", new Object[]{billId}, OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getModel().setValue("billstatus", "A");
            this.getView().updateView();
            this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功。", "PlanFeeBillEditPlugin_5", "macc-cad-formplugin"));
        } else {
            this.getView().showOperationResult(operationResult);
        }

    }

    /**
     * 根据分配类型获取成本中心的过滤条件
     *
     * @return QFilter
     */
    private QFilter getAllocMoldQF() {
        // A maps to org-function numbers other than "4" and "5", B to "5", and C to "4". Empty or
        // unknown values filter on the number "-1", and an empty value also shows a tip.
        String allocMold = (String) this.getModel().getDataEntity().getString("allocmold");
        if (StringUtils.isEmpty(allocMold)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择分配类型", "PlanFeeBillEditPlugin_6", "macc-cad-formplugin"));
            return new QFilter("orgduty.number", "=", "-1");
        }
        switch (allocMold) {
            case "A":
                return new QFilter("orgduty.number", "not in", new String[]{"4", "5"});
            case "B":
                return new QFilter("orgduty.number", "=", "5");
            case "C":
                return new QFilter("orgduty.number", "=", "4");
            default:
                return new QFilter("orgduty.number", "=", "-1");
        }
    }

    /**
     * 分配类型为B或C时，成本中心必录；为A时非必录
     */
    private void setMustInputCostCenter() {
        // When allocmold is empty or unknown, the required flag set earlier is left as it is.
        String allocMold = (String) this.getModel().getDataEntity().getString("allocmold");
        if (StringUtils.isEmpty(allocMold)) {
            return;
        }
        BasedataEdit costCenter = (BasedataEdit) this.getControl("costcenter");
        switch (allocMold) {
            case "A":
                costCenter.setMustInput(false);
                break;
            case "B":
            case "C":
                costCenter.setMustInput(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // Every imported row gets sourcetype NEW, as initByListData sets for a new bill, plus the
        // current app number.
        Map<String, Object> sourceData = e.getSourceData();
        sourceData.put("sourcetype", "NEW");
        sourceData.put("appnum", AppIdHelper.getCurAppNum(getView()));
    }
}
