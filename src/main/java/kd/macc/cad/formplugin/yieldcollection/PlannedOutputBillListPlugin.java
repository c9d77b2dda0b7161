/*
 * Drives a list page of planned-output bills. The list filter is built from the page's cached
 * accounting org, cost account, cost center and manufacturing org. When the page is opened with
 * custom param "source" equal to "GardHomePlugin", filter defaults are seeded from the launch
 * parameters once. Toolbar clicks are checked against those cached selections before they run.
 * Import then runs under a progress dialog, stores its result as JSON in page cache
 * "responseInfo", and closedCallBack reports it. The booking-date change flow runs through
 * beforeDoOperation, a modal and closedCallBack, and delete confirmation and source trace-up act
 * on the same row selection.
 */
package kd.macc.cad.formplugin.yieldcollection;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.business.planoutput.PlanOutputService;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.cad.formplugin.common.Util;
import kd.macc.cad.servicehelper.PlannedOutputServiceHelper;

/**
 * Extends the base org/cost-account list plugin and reads its org and manufacturing-org caches.
 * setCommonFelds points the base's field-name slots at this bill's fields.
 */
public class PlannedOutputBillListPlugin extends BaseOrgAndCostAccountListPlugin {

    private static final Log logger = LogFactory.getLog(PlannedOutputBillListPlugin.class);
    /**
     * Both flags are set to true in afterCreateNewData and cleared after their first use, so
     * launch parameters shape only the first filter init and the first query, not later refreshes.
     */
    private boolean isFirstInitFilterByMainPage = false; // 标记是否从云中心工作台进来初始化过滤面板
    private boolean isfirstSetFilterByMainPage = false; // 标记是否从云中心工作台进来第一次设置过滤面板值
    /**
     * filterContainerInit writes, and beforeItemClick reads, the same key as the literal
     * "costcenterset".
     */
    private static final String PAGECACHE_COSTCENTERSET = "costcenterset"; // 过滤面板成本中心pagecache
    /**
     * Action id of the import progress dialog's close callback; closedCallBack matches on it to
     * read the cached import result.
     */
    private static final String closeBack_importResult = "importResult";
    /**
     * 检查修改记账日期业务对象操作id
     */
    private static final String BIZDATE_DEL_CHERCK = "bizDateDelCherck";
    /**
     * 修改记账日期弹框id
     */
    private static final String closeBack_bizDate = "bizDateModify";


    @Override
    protected void setCommonFelds() {
        super.setCommonFelds();
        ORG_FIELD = "accountorg";
        COSTACCOUNT_FIELD = "costaccount";
        MANUORG_FIELD = "manuorg";
        COSTCENTER_FIELD = "costcenter";
        BIZDATE_FIELD = "bizdate";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds the "tblshut" item on top of whatever listeners the base registers.
        this.addItemClickListeners("tblshut");
    }

    @Override
    public String getOrgCacheKey() {
        return ORG_FIELD;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // On the first call after a workbench launch, the serialized QFilter in custom param
        // "filter" replaces every filter the panel produced. The flag is cleared even when that
        // param is blank, so a later search never brings the launch filter back.
        if (isMatchCondition(paramMap) && this.isfirstSetFilterByMainPage) {
            String filterStr = (String) paramMap.get("filter");
            if (StringUtils.isNotBlank(filterStr)) {
                QFilter filter = QFilter.fromSerializedString(filterStr);
                e.getQFilters().clear();
                e.getQFilters().add(filter);
            }
            this.isfirstSetFilterByMainPage = false;
        }

        List<Object> orgCache = this.getOrgCache();
        // An empty or missing org cache falls back to "0"; when several orgs are cached, only the
        // first one is used.
        String org = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
        // A missing cached cost account becomes 0, which skips the rewrite below; a cached "123"
        // becomes 123L.
        Long costAccountId = CadEmptyUtils.isEmpty(this.getPageCache().get(COSTACCOUNT_FIELD)) ? 0L : Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));
        // Only a non-zero, non-common cost account rewrites the org and cost-account conditions
        // through GroupCostHelper. For 0 or a common account the panel's own conditions stand.
        if (costAccountId != 0L && !GroupCostHelper.isCommonCostAccount(costAccountId)) {
            GroupCostHelper.resetOrgCostAccountFilter(e.getQFilters(), ORG_FIELD, CadEmptyUtils.isEmpty(org) ? 0L : Long.parseLong(org), COSTACCOUNT_FIELD, costAccountId);
        }
        // The cost-center and manufacturing-org filters come from the base; a null result means no
        // restriction and nothing is added.
        QFilter costCenterFilter = this.getCostCenterFilter();
        if (costCenterFilter != null) {
            e.getQFilters().add(costCenterFilter);
        }
        QFilter manuOrgQFilter = this.getManuOrgQFilter();
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
        e.setOrderBy("bizdate desc,billno desc");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.isFirstInitFilterByMainPage = true;
        this.isfirstSetFilterByMainPage = true;
    }


    /**
     * Returns true only when custom param "source" equals "GardHomePlugin". A missing key gives
     * null and false, because equals is called on the literal.
     */
    private boolean isMatchCondition(Map<String, Object> paramMap) {
        boolean flag = false;
        String key = (String) paramMap.get("source");
        if ("GardHomePlugin".equals(key)) {
            flag = true;
        }
        return flag;
    }


    /**
     * In lookup mode the method returns before any defaults are set or cache entries written.
     * Otherwise it seeds panel defaults from launch params once, then caches every value offered
     * by the cost-center combo. It also resets the multi-select list to an empty JSON array, so
     * manuBillImport never sees a selection left over from an earlier page state.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if (isMatchCondition(paramMap) && this.isFirstInitFilterByMainPage) {
            this.mainPageFilterInit(filterColumns, paramMap);
            this.isFirstInitFilterByMainPage = false;
        }
        // The cast expects the panel to contain a common filter column named "costcenter.name".
        CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn("costcenter.name");
        List<ComboItem> comboItems = filterColumn.getComboItems();
        Set<String> costCenterSet = new HashSet(10);
        Iterator comboItemIterator = comboItems.iterator();

        while (comboItemIterator.hasNext()) {
            ComboItem comboItem = (ComboItem) comboItemIterator.next();
            costCenterSet.add(comboItem.getValue());
        }

        // beforeItemClick reads this set when no single cost center is cached, to decide whether
        // any cost center is available at all.
        this.getPageCache().put("costcenterset", SerializationUtils.toJsonString(costCenterSet));
        this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(new ArrayList()));
    }

    /**
     * First clears the current options, then loads the org's cost centers. If none come back, the
     * cleared list stays. It then presets costCenterId and mirrors it into page cache
     * "costcenter", where beforeItemClick and manuBillImport read it.
     */
    private void setCenterComboItems(String orgId, String costCenterId, CommonFilterColumn commonFilterColumn) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        List<ComboItem> comboItems = Util.getCostCenterByAccoutOrg(orgId, true);
        if (!CadEmptyUtils.isEmpty(comboItems)) {
            commonFilterColumn.setComboItems(comboItems);
        }

        commonFilterColumn.setDefaultValue(costCenterId);
        this.getPageCache().put("costcenter", costCenterId);
    }

    /**
     * Walks the columns from last to first. The cost-center column gets the org's options and a
     * preset value, and the org and booking-date columns get preset values. Any other column, or a
     * listed column whose param is null, has its default cleared, so only the launch context
     * drives the first query. The cost-center branch calls toString on param "org" directly, so
     * "org" must be present whenever "costcenter" is passed.
     */
    private void mainPageFilterInit(List<FilterColumn> filterColumns, Map<String, Object> paramMap) {
        for (int i = filterColumns.size() - 1; i >= 0; --i) {
            FilterColumn filterColumn = (FilterColumn) filterColumns.get(i);
            CommonFilterColumn schemeFilterColumn = (CommonFilterColumn) filterColumn;
            String schemeFilterColumnName = schemeFilterColumn.getFieldName();
            if ("costcenter.name".equals(schemeFilterColumnName) && paramMap.get("costcenter") != null) {
                this.setCenterComboItems(paramMap.get("org").toString(), paramMap.get("costcenter").toString(), schemeFilterColumn);
            } else if ("accountorg.name".equals(schemeFilterColumnName) && paramMap.get("org") != null) {
                schemeFilterColumn.setDefaultValue(paramMap.get("org").toString());
                // The org preset is also written to page cache "accountorg", the key returned by
                // getOrgCacheKey.
                this.getPageCache().put("accountorg", paramMap.get("org").toString());
            } else if ("bizdate".equals(schemeFilterColumnName) && paramMap.get("bizdate") != null) {
                schemeFilterColumn.setDefaultValue(paramMap.get("bizdate").toString());
            } else {
                schemeFilterColumn.setDefaultValue((String) null);
            }
        }

    }

    /**
     * Under app "aca" the "totalinqty" and "wipqty" columns are hidden. In every app the "billno"
     * column is pinned; the match relies on the column's toString returning its key.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        super.beforeCreateListColumns(o);
        List<IListColumn> listColumns = o.getListColumns();
        Set<String> hideFields = new HashSet<>(Arrays.asList("totalinqty", "wipqty"));
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            ListViewUtils.hiddenListColumn(o, hideFields);
        }
        // 冻结单据编号列
        for (IListColumn column : listColumns) {
            if (column.toString().equals("billno")) {
                column.setFixed(true);
                break;
            }
        }
    }

    /**
     * After each search, stores the cost-center ids multi-selected under "costcenter.id" for the
     * first cached org. manuBillImport uses this list only when it holds more than one id.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<Object> orgCache = this.getOrgCache();
        String org = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
        if (!CadEmptyUtils.isEmpty(org)) {
            List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(args, "costcenter.id", Long.parseLong(org));
            this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(multiCostCenters));
        }
    }

    /**
     * Passes the first cached manufacturing org (or "0") and the cached "bizdate" value, which may
     * be null, as custom params to the bill form being opened.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter bsp = e.getParameter();
        List<Object> manuOrgCache = this.getManuOrgCache();
        String manuOrg = manuOrgCache != null && !CadEmptyUtils.isEmpty(manuOrgCache) ? String.valueOf(manuOrgCache.get(0)) : "0";
        String bizDate = this.getPageCache().get("bizdate");
        bsp.setCustomParam("manuorg", manuOrg);
        bsp.setCustomParam("bizdate", bizDate);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "bizdate_modify":
                BillList billist = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection rows = billist.getSelectedRows();
                // The cast expects every selected row to have a Long primary key.
                List<Long> planIds = rows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
                List<Object> orgCache = this.getOrgCache();
                String acctOrg = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";

                // 校验是否允许修改记账日期
                String message = PlanOutputService.cherckBizDateModify(planIds, Long.valueOf(acctOrg));
                if (!CadEmptyUtils.isEmpty(message)) {
                    getView().showMessage(message);
                    args.setCancel(true);
                    return;
                }

                showBizDateModifyPage();
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            // "tblnew" needs an org, a cost account, and either a cached cost center or a
            // non-empty cost-center set.
            case "tblnew":
                List<Object> orgCache = this.getOrgCache();
                String acctOrgId = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
                String costAccountId = this.getPageCache().get("costaccount");
                String costCenterId = this.getPageCache().get("costcenter");
                if (CadEmptyUtils.isEmpty(acctOrgId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "PlannedOutputBillListPlugin_21", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                if (CadEmptyUtils.isEmpty(costAccountId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", "PlannedOutputBillListPlugin_23", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                // With no cost center picked but a combo that offered options, the check passes.
                // With nothing picked and an empty combo, it is blocked.
                if (CadEmptyUtils.isEmpty(costCenterId) && CadEmptyUtils.isEmpty(SerializationUtils.fromJsonString(this.getPageCache().get("costcenterset"), Set.class))) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有可用的成本中心。", "PlannedOutputBillListPlugin_2", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            // Both import buttons need only an org and a cost account here; the deeper checks run
            // in manuBillImport.
            case "manufacturebillbulking":
            case "manufacturebillcover":

                List<Object> orgCache1 = this.getOrgCache();
                String acctOrgId1 = orgCache1 != null && !CadEmptyUtils.isEmpty(orgCache1) ? String.valueOf(orgCache1.get(0)) : "0";
                String costAccountId1 = this.getPageCache().get("costaccount");
                if (CadEmptyUtils.isEmpty(acctOrgId1)) {
                    this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "PlannedOutputBillListPlugin_21", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                if (CadEmptyUtils.isEmpty(costAccountId1)) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", "PlannedOutputBillListPlugin_23", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            // If any selected bills already had their booking date changed, their numbers are
            // listed in a Yes/No confirm and this click is cancelled; a Yes reruns delete from
            // confirmCallBack. If none were changed, the click proceeds unchanged.
            case "tbldel":
                // sca 不校验已修改记账日期的单据
                String appId = AppIdHelper.getCurAppNum(getView());
                if ("sca".equalsIgnoreCase(appId)) {
                    return;
                }

                BillList billist = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection rows = billist.getSelectedRows();
                List<Long> planIds = rows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
                // Returns the selected bills whose booking date was modified; only their "billno"
                // is read.
                DynamicObjectCollection planutputBillnos = PlanOutputService.getBizDateModifyInfo(planIds);
                if (!CadEmptyUtils.isEmpty(planutputBillnos)) {
                    StringBuilder message = new StringBuilder();
                    for (DynamicObject bill : planutputBillnos) {
                        String billno = bill.getString("billno");
                        String msg = String.format(ResManager.loadKDString("单据%s已修改记账日期。", "PlannedOutputBillListPlugin_10", "macc-cad-formplugin", new Object[0]), billno);
                        message.append(msg);
                        message.append("\r\n");
                    }
                    message.append(ResManager.loadKDString("请确认是否继续删除。", "PlannedOutputBillListPlugin_11", "macc-cad-formplugin", new Object[0]));
                    this.getView().showConfirm(message.toString(), MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, new ConfirmCallBackListener(PlannedOutputBillListPlugin.BIZDATE_DEL_CHERCK, this));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }


    /**
     * 显示修改记账日期界面
     */
    private void showBizDateModifyPage() {
        List<Object> orgCache = this.getOrgCache();
        String acctOrg = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
        // An empty org cache makes this query run with org 0.
        Long maxPeriod = PeriodHelper.getMaxPeriodByAcctOrg(Long.valueOf(acctOrg), "aca");
        Set<Long> periodIds = new HashSet<>(16);
        periodIds.add(maxPeriod);
        Map<String, Date> dates = PeriodHelper.getDateByPeriod(periodIds);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_bizdatemodify");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("beginDate", dates.get("begindate"));
        fsp.setCloseCallBack(new CloseCallBack(getClass().getName(), closeBack_bizDate));
        this.getView().showForm(fsp);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "manufacturebillbulking":
            case "manufacturebillcover":
                // 校验计划产量归集的新增权限
                boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), getView().getFormShowParameter().getAppId(), "cad_plannedoutputbill", "47156aff000000ac");
                if (!hasPerm) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“计划产量归集”的“新增”权限，请联系管理员。", "PlannedOutputBillListPlugin_25", "macc-cad-formplugin", new Object[0]));
                    return;
                } else {
                    this.manuBillImport();
                    break;
                }
            case "searchup":
                this.searchUpManuBill();
                break;
            case "colreport":
                this.viewColReport();
                break;
            case "searchconfig":
                this.searchConfig();
            default:
        }
    }

    /**
     * Does nothing when no row is selected; otherwise hands the selected keys and this entity id
     * to ImportServiceHelper.seachConfig.
     */
    private void searchConfig() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.size() == 0) {
            return;
        }
        ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(), "cad_plannedoutputbill", this.getView());
    }

    /**
     * Opens the "cad_colreport" list and passes it the current app id, the first cached org and
     * the plan-output collect object.
     */
    private void viewColReport() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_colreport", true, 1, false);
        List<Object> orgCache = this.getOrgCache();
        String acctOrgId = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
        listShowParameter.setCustomParam("appnum", this.getView().getFormShowParameter().getAppId());
        listShowParameter.setCustomParam("org", acctOrgId);
        listShowParameter.setCustomParam("colobj", CollectObjectEnum.PLAN_OUT.getObj());
        listShowParameter.setCaption(ResManager.loadKDString("计划产量归集报告", "PlannedOutputBillListPlugin_13", "macc-cad-formplugin", new Object[0]));
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // sca隐藏按钮
        String appId = getView().getFormShowParameter().getAppId();
        if ("sca".equals(appId)) {
            getView().setVisible(false, new String[]{"tblbizdate", "tblnew", "importdata", "importdetails"});
        }
    }

    /**
     * Requires a selection, then groups source ids by source bill type through getProbillEntryIds.
     * It opens one trace-up view per type.
     */
    private void searchUpManuBill() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要上查的计划产量归集单据。", "PlannedOutputBillListPlugin_14", "macc-cad-formplugin", new Object[0]));
            return;
        }

        // An empty map means none of the selected bills came from an internal source with a source
        // bill, so a tip is shown and nothing opens.
        Map<String, List<Object>> probillEntryIdMap = getProbillEntryIds(rows.getPrimaryKeyValues());
        if (CadEmptyUtils.isEmpty(probillEntryIdMap)) {
            this.getView().showTipNotification(ResManager.loadKDString("该单据不是来源内部系统引入，不能上查。", "PlannedOutputBillListPlugin_15", "macc-cad-formplugin", new Object[0]));
            return;
        }

        for (Map.Entry<String, List<Object>> probill : probillEntryIdMap.entrySet()) {
            String source = probill.getKey();
            ArrayList<Object> orgIds = new ArrayList<>();
            // Log-type sources get a map whose "useorgIdFilter" holds a single empty string; other
            // types pass null instead.
            orgIds.add("");
            Map<String, Object> map = new HashMap<>(2);
            map.put("useorgIdFilter", orgIds);
            switch (source) {
                case "pom_xmftorderlog":
                case "om_xmftorderlog":
                case "prop_xmftorderlog":
                    SrcBillShowerUtils.showSearchUpBillList(this.getView(), source, probill.getValue(), map);
                    // continue just moves on to the next source type, because the switch is the
                    // last statement in the loop.
                    continue;
                case "pom_mftorder_splitlog":
                case "om_mftorder_splitog":
                    SrcBillShowerUtils.showSearchUpBillOrList(this.getView(), source, probill.getValue(), map);
                    continue;
                default:
                    SrcBillShowerUtils.showSearchUpBillOrList(this.getView(), source, probill.getValue(), null);
            }
        }
    }

    /**
     * Queries the selected bills whose "source" is not "0", "1" or "2" and whose sourcebill is
     * above 0. It groups them by "srcbilltype". The four log types collect fromlogid, and every
     * other type collects sourcebill. Example: two pom_xmftorderlog rows with fromlogid 7 and 9,
     * plus one row of another type with sourcebill 5, give {pom_xmftorderlog: [7, 9], other: [5]}.
     * No matching rows give an empty map.
     */
    private static Map<String, List<Object>> getProbillEntryIds(Object[] objIds) {
        Map<String, List<Object>> probillEntryIdMap = new HashMap<>(10);
        QFilter filter = new QFilter("id", "in", objIds);
        filter.and(new QFilter("source", "not in", new String[]{"0", "1", "2"}));
        filter.and(new QFilter("sourcebill", ">", 0L));
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_plannedoutputbill", "id,sourcebill,srcbilltype,source,fromlogid", new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(rows)) {
            return probillEntryIdMap;
        } else {
            Iterator rowIterator = rows.iterator();

            // The outer loop body runs once; the inner loop drains the iterator and the return
            // ends both.
            while (true) {
                while (rowIterator.hasNext()) {
                    DynamicObject row = (DynamicObject) rowIterator.next();
                    String source = row.getString("srcbilltype");
                    // 日志类来源用 fromlogid 上查日志单据，其余用 sourcebill
                    if (!"pom_xmftorderlog".equals(source) && !"pom_mftorder_splitlog".equals(source) && !"om_xmftorderlog".equals(source) && !"prop_xmftorderlog".equals(source)) {
                        probillEntryIdMap.computeIfAbsent(source, (p) -> {
                            return new ArrayList(10);
                        }).add(row.getLong("sourcebill"));
                    } else {
                        probillEntryIdMap.computeIfAbsent(source, (p) -> {
                            return new ArrayList(10);
                        }).add(row.getLong("fromlogid"));
                    }
                }

                return probillEntryIdMap;
            }
        }
    }

    /**
     * Runs its checks in order and stops at the first failure. It then resolves cost centers,
     * narrows them by the user's data rules, and requires cost-object rules and, when schemes are
     * on, a collection scheme. Last, it resolves manufacturing orgs and starts the import
     * asynchronously. An elimination-price group account skips the cost-center, rule and scheme
     * checks.
     */
    private void manuBillImport() {
        try {
            // 获取过滤面板的核算组织
            List<Object> orgCache = this.getOrgCache();
            String accountorg = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
            String costAccountId = this.getPageCache().get(COSTACCOUNT_FIELD);
            String costcenter = this.getPageCache().get(COSTCENTER_FIELD);
            List<Long> costCenters = new ArrayList(10);

            if (CadEmptyUtils.isEmpty(accountorg)) {
                this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "PlannedOutputBillListPlugin_21", "macc-cad-formplugin", new Object[0]));
                return;
            }

            if (CadEmptyUtils.isEmpty(costAccountId)) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", "PlannedOutputBillListPlugin_23", "macc-cad-formplugin", new Object[0]));
                return;
            }

            // 获取过滤面板是否选择消除内部销售成本账簿
            Boolean isEliminPriceGrpAccount = (GroupCostHelper.isGroupCostAccount(Long.parseLong(costAccountId)) || GroupCostHelper.isCropGroupCostAccount(Long.parseLong(costAccountId)))
                    && GroupCostHelper.isEliminPrice(Long.parseLong(costAccountId));

            List<Long> costCenterMultiSelect = SerializationUtils.fromJsonString(this.getPageCache().get("multiselectcostcenters"), List.class);
            // Cost centers come from the cached multi-selection only when it holds more than one
            // id. With exactly one, the cached "costcenter" decides; failing that, the centers
            // mapped to the manufacturing org are used.
            if (!CadEmptyUtils.isEmpty(costCenterMultiSelect) && costCenterMultiSelect.size() > 1) {
                costCenters.addAll(costCenterMultiSelect);
            } else if (!CadEmptyUtils.isEmpty(costcenter)) {
                costCenters.add(Long.parseLong(costcenter));
            } else {
                // 获取生产组织
                List<Object> manuOrgCache = this.getManuOrgCache();
                String manuOrgId = manuOrgCache != null && !CadEmptyUtils.isEmpty(manuOrgCache) ? String.valueOf(manuOrgCache.get(0)) : "0";

                List<ComboItem> comboItems = getCostCenterComboItemListByManuOrg(accountorg, manuOrgId);
                // Each combo value is parsed as a long cost-center id; a non-numeric value would
                // throw here.
                comboItems.forEach(p -> costCenters.add(Long.parseLong(p.getValue())));
                boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(accountorg));
                // In a multi-factory org an empty mapping is an error and ends the import before
                // the general "no cost center" check below.
                if (isEnableMultiFactory && CadEmptyUtils.isEmpty(comboItems)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前核算组织下未维护成本中心与生产组织对应关系。", "PlannedOutputBillListPlugin_16", "macc-cad-formplugin", new Object[0]));
                    return;
                }
            }

            if (!isEliminPriceGrpAccount && CadEmptyUtils.isEmpty(costCenters)) {
                this.getView().showTipNotification(ResManager.loadKDString("没有可用的成本中心。", "PlannedOutputBillListPlugin_2", "macc-cad-formplugin", new Object[0]));
                return;
            }

            // 获取数据权限内的成本中心
            List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(), Collections.singletonList(Long.parseLong(accountorg)),
                    Sets.newHashSet(costCenters), "cad_plannedoutputbill", this.getView().getFormShowParameter().getAppId());

            // 获取成本中心对应的成本核算对象规则
            Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(Long.valueOf(Long.parseLong(accountorg)), Long.valueOf(Long.parseLong(costAccountId)), enableCostCenters);
            if (!isEliminPriceGrpAccount && CadEmptyUtils.isEmpty(objRules)) {
                this.getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("没有可用的成本核算对象规则。", "PlannedOutputBillListPlugin_22", "macc-cad-formplugin", new Object[0]), "PlannedOutputBillListPlugin_17"));
                return;
            }

            // 获取归集方案
            if (!isEliminPriceGrpAccount && ImportServiceHelper.isStartCollConfigScheme()) {
                Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(Long.valueOf(Long.parseLong(accountorg)), costCenters, objRules);
                List<DynamicObject> collConfigs = CommonCollConfigService.getCollConfigs(Long.parseLong(accountorg), Long.parseLong(costAccountId), calDimensionIds, "cad_plannedoutputbill",this.getView().getFormShowParameter().getAppId());
                if (CadEmptyUtils.isEmpty(collConfigs)) {
                    this.getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("没有可用的计划产量归集方案。", "PlannedOutputBillListPlugin_24", "macc-cad-formplugin", new Object[0]), "PlannedOutputBillListPlugin_18"));
                    return;
                }
            }

            Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(accountorg));
            // 没有生产组织，获取有权限的所有生产组织
            List<Long> manuOrgs = new ArrayList(10);
            List<Object> manuOrgCache = this.getManuOrgCache();
            String manuOrgId = manuOrgCache != null && !CadEmptyUtils.isEmpty(manuOrgCache) ? String.valueOf(manuOrgCache.get(0)) : "0";
            // Manufacturing orgs matter only in multi-factory orgs. With none chosen, the list
            // holds every manufacturing org the user may use under this org for this entity. With
            // one chosen, it holds just that one. In a single-factory org it stays empty.
            if (isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(manuOrgId)) {
                List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.parseLong(accountorg), getBillEntityId(),this.getView().getFormShowParameter().getAppId());
                manuOrgs.addAll(userHasPermManuOrgs);
            } else if (isOrgEnableMultiFactory && !CadEmptyUtils.isEmpty(manuOrgId)) {
                manuOrgs.add(Long.parseLong(manuOrgId));
            }
            
            // The random id is shared by the progress dialog and importPlannedOut, so both refer
            // to the same run.
            String progressId = UUID.randomUUID().toString();
            // The task always writes its result JSON to page cache "responseInfo", on success or
            // failure. A failure adds two "error" messages and marks the progress as failed.
            // Closing the dialog calls closedCallBack with closeBack_importResult.
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("导入数据", "PlannedOutputBillListPlugin_17", "macc-cad-formplugin", new Object[0]), () -> {
                Map<String, String> responseInfo = new HashMap(2);
                try {
                    responseInfo = (Map) PlannedOutputServiceHelper.importPlannedOut(
                            Long.parseLong(accountorg),
                            Long.parseLong(costAccountId),
                            enableCostCenters,
                            null,
                            manuOrgs,AppIdHelper.getCurAppNum(getView()),progressId);
                } catch (Exception exception) {
                    MsgUtils.putMsg2Map("error", exception.toString(), responseInfo);
                    MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("导入失败：%s。", "PlannedOutputBillListPlugin_20", "macc-cad-formplugin", new Object[0]), exception.toString()), responseInfo);
                    ProgressHelper.showError(progressId, exception.getMessage());
                }
                String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
                getPageCache().put("responseInfo", responseInfoStr);
            }, new CloseCallBack(getClass().getName(), closeBack_importResult));
        } catch (Exception ex) {
            // Logs and rethrows, so a failure before the task starts still reaches the platform.
            logger.error("从内部系统引入报错：", ex);
            throw ex;
        }
    }


    @Override
    protected String getOrgFileName() {
        return "accountorg";
    }


    /**
     * Hides the loading indicator first, for every callback. An import result with type "confirm"
     * refreshes the list, then asks OK/Cancel under id "showReport". Any other result is shown by
     * MsgUtils, which also refreshes the list. A missing cached result ends silently.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        this.getView().hideLoading();
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case closeBack_importResult:
                BillList billList = (BillList) this.getControl("billlistap");
                String responseInfoStr = this.getPageCache().get("responseInfo");
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                Map<String, String> responseInfo = SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                if ("confirm".equals(responseInfo.get("type"))) {
                    billList.refresh();
                    getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("showReport", this));
                } else {
                    MsgUtils.showMsgAndRefresh(responseInfo, getView(), billList);
                }
                break;
            case closeBack_bizDate:
                Date newBizDate = (Date) closedCallBackEvent.getReturnData();
                // A null return means the modal closed without a date, so nothing changes.
                if (newBizDate == null) {
                    return;
                }
                this.dealBizDateModify(newBizDate);
                break;
            default:
        }
    }

    /**
     * Acts only on a Yes result. "showReport" opens the report whose colReportId is in the cached
     * import result. BIZDATE_DEL_CHERCK reruns "delete" with that variable set to "true".
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes.equals(result)) {
            switch (callBackId) {
                case "showReport":
                    String responseInfoStr = this.getPageCache().get("responseInfo");
                    if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                        return;
                    }

                    Map<String, String> responseInfo = SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                    this.showColReport(responseInfo.get("colReportId"));
                    break;
                case PlannedOutputBillListPlugin.BIZDATE_DEL_CHERCK:
                    // 确认后带上校验标记调用删除操作
                    OperateOption operationOption = OperateOption.create();
                    operationOption.setVariableValue(PlannedOutputBillListPlugin.BIZDATE_DEL_CHERCK, "true");
                    getView().invokeOperation("delete", operationOption);

                default:

            }
        }
    }

    /**
     * Opens a single collection report, by id, in a new main tab.
     */
    private void showColReport(String colReportId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cad_colreport");
        billShowParameter.setCustomParam("id", colReportId);
        billShowParameter.setCaption(ResManager.loadKDString("计划产量归集报告", "PlannedOutputBillListPlugin_13", "macc-cad-formplugin", new Object[0]));
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }



    /**
     * Uses the rows selected when the modal closes. It applies the new date through
     * PlanOutputService, then shows success and refreshes the list.
     */
    private void dealBizDateModify(Date newBizDate) {
        BillList billist = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection rows = billist.getSelectedRows();
        List<Long> planIds = rows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        PlanOutputService.dealBizDateModify(planIds, newBizDate);
        getView().showSuccessNotification(ResManager.loadKDString("修改记账日期成功。", "PlannedOutputBillListPlugin_19", "macc-cad-formplugin", new Object[0]));
        getView().invokeOperation("refresh");
    }

}
