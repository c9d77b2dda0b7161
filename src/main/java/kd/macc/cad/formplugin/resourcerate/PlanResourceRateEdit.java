/*
 * Bill-form plugin for a planned resource rate bill: it narrows the lookup (F7) lists of cost
 * center, cost account, production org and expense item, and keeps dependent fields in step as
 * values change. registerListener sends the four lookup fields to beforeF7Select, which calls one
 * filter method per field, mostly scoped by the accounting org on the bill. afterBindData fills a
 * new bill from custom parameters passed by the calling list, sets production-org visibility from
 * OrgHelper.isOrgEnableMultiFactory, and locks org and cost account. propertyChanged chains edits:
 * a new org may auto-pick its single standard-cost account, and a new account sets currency and
 * rechecks the production org. Imported rows are tagged with a source type and app number.
 */
package kd.macc.cad.formplugin.resourcerate;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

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
import kd.bos.form.FormShowParameter;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Acts as its own BeforeF7SelectListener, so one beforeF7Select method serves every lookup field
 * registered in registerListener.
 */
public class PlanResourceRateEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private Log logger = LogFactory.getLog(PlanResourceRateEdit.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 成本中心
        BasedataEdit costCenterInput = this.getControl("costcenter");
        // Each registration lands in beforeF7Select, which tells the fields apart only by property
        // name, so the keys here must match the switch cases there.
        costCenterInput.addBeforeF7SelectListener(this);

        // 核算体系
        BasedataEdit costaccountInput = this.getControl("costaccount");
        costaccountInput.addBeforeF7SelectListener(this);

        // 生产组织
        BasedataEdit manuOrg = this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(this);

        // 费用项目
        BasedataEdit expenseItem = this.getControl("expenseitem");
        expenseItem.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        // Property names not listed fall through to default and keep the lookup's own filters
        // untouched.
        switch (fieldName) {
            case "costcenter":
                this.filterCostCenter(evt);
                break;
            case "costaccount":
                this.filterCostAccount(evt);
                break;
            case "manuorg":
                this.filterManuOrg(evt);
                break;
            case "expenseitem":
                this.filterExpenseItem(evt);
                break;
            default:
                break;
        }

    }

    /**
     * 过滤成本中心F7选择条件：
     *
     * @param evt
     */
    private void filterCostCenter(BeforeF7SelectEvent evt) {
        // 核算组织
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");

        List<QFilter> qFilters = getInputQFilters(evt);

        // With no accounting org there is nothing to scope cost centers by, so the list is
        // restricted to id -1 instead of being opened unfiltered; unlike filterManuOrg, no tip is
        // shown.
        if (CadEmptyUtils.isEmpty(org)) {// 未选择核算组织，过滤无效
            qFilters.add(new QFilter("id", "=", -1L));
            return;
        }

        // 当前核算组织下可用的成本中心
        QFilter orgQf = CostCenterHelper.getCostCenterFilter(org.getLong("id"), null, null, null);
        qFilters.add(orgQf);
    }

    /**
     * 过滤核算体系F7选择条件：
     *
     * @param evt
     */
    private void filterCostAccount(BeforeF7SelectEvent evt) {
        // 核算组织
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");

        List<QFilter> qFilters = getInputQFilters(evt);

        if (CadEmptyUtils.isEmpty(org)) {// 未选择核算组织，过滤无效
            qFilters.add(new QFilter("id", "=", -1L));
            return;
        }

        // 当前核算组织下已启用的核算体系
        QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(org.getLong("id"),
                getView().getFormShowParameter().getAppId());
        qFilters.add(enabledCostAccountIdsFilter);

    }

    /**
     * 过滤生产组织F7选择条件：
     *
     * @param evt
     */
    private void filterManuOrg(BeforeF7SelectEvent evt) {
        ListShowParameter param = ((ListShowParameter) evt.getFormShowParameter());
        List<QFilter> filters = param.getListFilterParameter().getQFilters();

        // 核算组织
        Long org = (Long) this.getModel().getDataEntity().getLong("org.id");

        // Here the lookup is cancelled with a tip rather than emptied, as the cost center and cost
        // account filters do.
        if (CadEmptyUtils.isEmpty(org)) {// 未选择核算组织，提示
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请先选择核算组织。", "PlanResourceRateEdit_1", "macc-cad-formplugin"));
            evt.setCancel(true);
            return;
        }
        // 当前用户在该核算组织下有权限的生产组织
        List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org,
                getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
    }

    /**
     * 过滤费用项目F7选择条件：
     *
     * @param evt
     */
    private void filterExpenseItem(BeforeF7SelectEvent evt) {
        // Only leaf expense items pass, so group nodes of the expense item tree cannot be picked.
        List<QFilter> qFilters = getInputQFilters(evt);
        // 可用的费用项目为明细
        qFilters.add(new QFilter("isleaf", "=", true));

    }

    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * Uses the model's entity type name as the bill key for the permission lookup in
     * filterManuOrg.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * 获取传入的过滤条件
     *
     * @param evt
     * @return
     */
    private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {
        // Returns the filter list held by the list show parameter; callers append their own
        // conditions to it.
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();

        return qFilters;
    }

    /**
     * 表单数据初始化
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {

        // The id is read only for the log line below.
        Long id = (Long) this.getModel().getValue("id");
        // 设置生产组织
        this.setManuOrg();

        logger.info("MfgfeeBillEditPlugin afterBindData id=>{}", id);
        // flag is false and never changed, so org and cost account are disabled on every bind, for
        // new and existing bills alike.
        boolean flag = false;
        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
        // 如果是新增，设置默认值
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            // This runs after setManuOrg, so for a new bill the setVisible call inside
            // initByListData decides the production org's final visibility.
            this.initByListData();
        }

        // Clears the changed flag raised by the defaults just set, so those values count as the
        // bill's starting state.
        this.getModel().setDataChanged(false);

        // 核算组织禁用
        this.getView().setEnable(flag, new String[]{"org"});
        // 核算体系禁用
        this.getView().setEnable(flag, new String[]{"costaccount"});
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // The bill number stays editable only while adding.
        if (!OperationStatus.ADDNEW.equals(status)) {
            this.getView().setEnable(false, new String[]{"billno"});
        }

    }

    /**
     * Reads back the "operate" parameter written in beforeDoOperation; only "new" or "copy"
     * re-enable the fields, any other value leaves them as they are.
     */
    private void setBillEnable() {
        Object operate = getView().getFormShowParameter().getCustomParam("operate");
        if (StringUtils.isNotBlank(operate)
                && (StringUtils.equals("new", operate.toString()) || StringUtils.equals("copy", operate.toString()))) {
            this.setEnable(true);
        }

    }

    /**
     * Toggles six fields together; org and billno are not part of this group.
     */
    private void setEnable(boolean flag) {

        getView().setEnable(flag, new String[]{"costaccount"});
        getView().setEnable(flag, new String[]{"manuorg"});
        getView().setEnable(flag, new String[]{"period"});
        getView().setEnable(flag, new String[]{"costcenter"});
        getView().setEnable(flag, new String[]{"expenseitem"});
        getView().setEnable(flag, new String[]{"currency"});
    }

    /**
     * 通过列表页传参初始化数据
     */
    private void initByListData() {
        IDataModel model = getModel();

        FormShowParameter fsp = getView().getFormShowParameter();

        // 核算组织
        String orgId = (String) fsp.getCustomParam("accountorgId");

        // When the list passed no org, the org already on the model is used, or "0" when there is
        // none, so that Long.parseLong below always gets a number; for example an org with id 100
        // gives "100".
        if (!CadEmptyUtils.isEmpty(orgId)) {
            model.setValue("org", orgId);
        } else {
            DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
            orgId = Long.valueOf(org == null ? 0L : org.getLong("id")) + "";
        }

        // 成本中心
        String costCenterId = (String) fsp.getCustomParam("costCenterId");
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            model.setValue("costcenter", costCenterId);
        }

        // 核算体系
        String costAccountId = (String) fsp.getCustomParam("costaccountId");
        logger.info("initByListData costAccountId ==>{}", costAccountId);
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            model.setValue("costaccount", costAccountId);
        }

        // 应用编码
        model.setValue("appnum", getView().getFormShowParameter().getAppId());

        // Example: parameter manuorg "123" with the check true sets manuorg to 123; the same
        // parameter with the check false clears it, as does an empty parameter.
        boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));
        // 生产组织
        String manuOrg = (String) fsp.getCustomParam("manuorg");
        if (!CadEmptyUtils.isEmpty(manuOrg) && enableMultiFactory) {
            model.setValue("manuorg", manuOrg);
        } else {
            model.setValue("manuorg", null);
        }

        // Visibility follows the same multi-factory check, so a cleared production org is also
        // hidden.
        getView().setVisible(enableMultiFactory, "manuorg");

    }

    /**
     * 字段值改变之前事件
     *
     * @param e
     */
    public void beforePropertyChanged(PropertyChangedArgs e) {

    }

    /**
     * 字段值改变后事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();

        // Only org and costaccount changes have follow-up work; every other field is ignored.
        switch (proName) {
            case "org":
                DynamicObject dataEntity = this.getModel().getDataEntity();
                DynamicObject org = (DynamicObject) dataEntity.getDynamicObject("org");
                // Clearing the org leaves the cost account as it was.
                if (org != null) {
                    // 设置核算体系
                    this.setCostAccount(org.getLong("id"));
                }

                break;
            // Currency comes first, then production-org enablement is refreshed from the current
            // org.
            case "costaccount":
                // 设置币别
                this.setCurrency();
                // 设置生产组织是否可用
                this.setManuOrg();
                break;
            default:
                break;
        }

    }

    /**
     * 设置生产组织，核算组织启用多工厂时生产组织才可用且可见
     */
    public void setManuOrg() {
        // Both enable and visible follow the one check, so the field is never shown while disabled
        // by this method.
        long orgId = getModel().getDataEntity().getLong("org.id");
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        getView().setEnable(enableMulFactory, "manuorg");
        getView().setVisible(enableMulFactory, "manuorg");
    }

    /**
     * 设置核算体系，设置完核算组织，如果核算体系只有一个，则默认选择该核算体系
     */
    private void setCostAccount(long orgId) {
        // 获取所选核算组织下的核算体系
        DynamicObjectCollection costaccounts = this.getCostaccount(orgId);
        // No matching accounts leaves the cost account field unchanged.
        if (costaccounts == null || costaccounts.size() == 0) {
            return;
        }
        // 如果核算组织下核算体系只有一个，则设置该核算体系为当前核算体系
        else if (costaccounts.size() <= 1) {
            // Empty results return above, so reaching here means exactly one account, which is set
            // by id.
            DynamicObject costaccount = (DynamicObject) costaccounts.get(0);
            this.getModel().setValue("costaccount", Long.valueOf(costaccount.getLong("id")));
        }
    }

    /**
     * 获取所选核算组织下启用标准成本的核算体系
     *
     * @param orgId
     * @return
     */
    private DynamicObjectCollection getCostaccount(Long orgId) {
        // Accounts must belong to the given org and have standard cost enabled; since every row
        // has enablestandardcost true, the order falls back to number ascending.
        QFilter accountOrgQF = new QFilter("calorg", "=", orgId);
        QFilter enableStdtQF = new QFilter("enablestandardcost", "=", Boolean.TRUE);
        String orderby = "enablestandardcost DESC, number ASC";
        return QueryServiceHelper.query("cal_bd_costaccount", "id, name",
                new QFilter[]{accountOrgQF, enableStdtQF}, orderby);

    }

    /**
     * 设置币别
     */
    private void setCurrency() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            return;
        }

        // Currency is read through the account's calpolicy reference and aliased to "currency" for
        // the getLong below.
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency AS currency",
                new QFilter[]{new QFilter("id", "=", costAccount.get("id"))});
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        FormOperate operate = (FormOperate) e.getSource();// 操作对象
        String operateKey = operate.getOperateKey();
        FormShowParameter fsp = getView().getFormShowParameter();
        // new and copy record the operation in the "operate" custom parameter, then setBillEnable
        // reads it straight back; save and searchup get no extra handling.
        switch (operateKey) {
            case "new":
                fsp.setCustomParam("operate", "new");
                this.setBillEnable();
                break;
            case "copy":
                fsp.setCustomParam("operate", "copy");
                this.setBillEnable();
                break;
            case "save":
                break;
            case "searchup":
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only the "delete" confirmation is inspected; a Yes answer builds an option carrying
        // afterconfirm "true".
        switch (callBackId) {

            case "delete":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("afterconfirm", "true");
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);

        // Each imported row is marked with source type "IMP" and the current app number from
        // getCurAppNum, not the getCurAppNumAndDefaultSca variant used for production orgs.
        Map<String, Object> sourceData = e.getSourceData();
        sourceData.put("sourcetype", "IMP");
        sourceData.put("appnum", AppIdHelper.getCurAppNum(this.getView()));
    }

    @Override
    public void beforeBindData(EventObject e) {
    }
}
