/*
 * Drives the list of actual fee collection bills (cad_mfgfeebill): it narrows the rows shown, runs
 * formula-based collection, guards deletion and opens related source bills and reports. Filter
 * events store the chosen cost centers in the page cache. setFilter then limits rows by org, cost
 * account, current period type and manufacturing org. The "sysimport" operation goes through
 * checkAddWay and openImportWin to importMfgFeeBillSingleBySys, either directly or after a modal
 * selection returned through closedCallBack "form". That step runs the import as a progress task
 * and writes the ExecuteResult JSON under "responseInfo", which closedCallBack "importResult" and
 * confirmCallBack "showReport" read back. Deletion is a two-pass flow: deleteTips may cancel and
 * ask for confirmation, and confirmCallBack re-invokes delete with a marker option.
 */
package kd.macc.cad.formplugin.feealloc;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 实际费用归集单列表插件
 */
public class MfgfeeBillListPlugin extends BaseOrgAndCostAccountListPlugin {

    private Log logger = LogFactory.getLog(MfgfeeBillListPlugin.class);
    private FilterContainerInitArgs filterContainerInitArgs = null;
    /**
     * Action id of the close callback attached to the import progress task; closedCallBack matches
     * it to read the cached import result.
     */
    private static final String closeBack_importResult = "importResult";
    /**
     * Option variable set when delete is re-invoked after the user confirms; beforeDoOperation
     * checks for it so the second pass skips deleteTips instead of prompting again.
     */
    private static final String CONFIRMBACK_DELETE = "confirm_delete";
    private static final String KEY_REFRESH = "refresh";
    private static final String KEY_DELETE = "delete";
    private volatile boolean orgClick = false;

    @Override
    protected String getBillEntityId() {
        // The entity name comes from the list model's data entity type, while getEntityName
        // returns the fixed "cad_mfgfeebill"; both feed permission and data-rule lookups.
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Seeds the multi-select cost center key with an empty JSON list, so it holds a list until
        // the first search writes real ids.
        this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(new ArrayList<>()));
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // 获取核算组织值
        List<Object> orgCache = getOrgCache();
        // Uses the first cached org id, falling back to "0" when nothing is cached; the emptiness
        // check below decides whether a cost center lookup is done.
        String org = (null != orgCache && !CadEmptyUtils.isEmpty(orgCache)) ? String.valueOf(orgCache.get(0)) : "0";
        // 获取核算组织下的成本中心
        if (!CadEmptyUtils.isEmpty(org)) {
            // Reads the ids picked in the "costcenter.id" filter under this org and caches them as
            // JSON; checkAddWay uses them when more than one is chosen.
            List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(args, "costcenter.id", Long.parseLong(org));
            this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(multiCostCenters));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Stops when the base class or an earlier handler has already cancelled the operation.
        if (e.cancel == true) {
            return;
        }
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // Selected rows are read once before the switch, but only the two view-source branches use
        // them.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        switch (operateKey) {
            // Both "new" and "sysimport" are validated by checkAddWay; for "new", checkAddWay
            // returns right after the org and cost account checks.
            case "new":
                // 新增
                checkAddWay(e, "new");
                break;
            case "sysimport":
                // 公式归集
                checkAddWay(e, "sysimport");
                break;
            case "voucherrtpup":
                // 单据中心-来源单据
                viewVoucherReport(selectedRows);
                break;
            case "searchup":
                // 查看来源单据
                searchUpOriginalBillNew(selectedRows);
                break;
            // On the first delete pass the option lacks CONFIRMBACK_DELETE, so deleteTips runs;
            // the pass re-invoked from confirmCallBack carries the variable and goes straight to
            // deletion.
            case KEY_DELETE:
                RefObject<String> afterConfirm = new RefObject<>();
                if (!operate.getOption().tryGetVariableValue(CONFIRMBACK_DELETE, afterConfirm)) {
                    this.deleteTips(e);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Opens report cad_mfgfeebilllogarithm in a new tab, filtered by org, cost account, srcsys "A"
     * and isonlyshowdiff false, and refuses with a tip when org or cost account is missing. With
     * selected rows it also filters by their period and accounts.
     */
    private void viewVoucherReport(ListSelectedRowCollection selectedRows) {
        List<Object> orgCache = getOrgCache();
        String orgId = (orgCache != null && !CadEmptyUtils.isEmpty(orgCache)) ? String.valueOf(orgCache.get(0)) : "0";
        String costAccountId = getPageCache().get(COSTACCOUNT_FIELD);
        if (CadEmptyUtils.isEmpty(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                    "MfgfeeBillListPlugin_6", "macc-cad-formplugin", new Object[0]));
            return;
        }
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。",
                    "MfgfeeBillListPlugin_7", "macc-cad-formplugin", new Object[0]));
            return;
        }
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("cad_mfgfeebilllogarithm");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        filterInfo.addFilterItem("org", Long.valueOf(Long.parseLong(orgId)), "=");
        filterInfo.addFilterItem("costaccount", Long.valueOf(Long.parseLong(costAccountId)), "=");
        filterInfo.addFilterItem("srcsys", "A", "=");
        filterInfo.addFilterItem("isonlyshowdiff", Boolean.FALSE, "=");
        if (!CadEmptyUtils.isEmpty(selectedRows)) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
            // distinct() keeps one row per period and account pair among the selected bills.
            DataSet mfgInfoDs = QueryServiceHelper.queryDataSet("getMfgInfo",
                    "cad_mfgfeebill", "period,account",
                    idFilter.toArray(), null).distinct();
            long periodId = 0L;
            Set<Long> accountIds = new HashSet<>(16);
            // Every row adds its account to the set, while periodId is overwritten on each row, so
            // the filter receives the period of the last row read.
            for (Row row : mfgInfoDs) {
                accountIds.add(row.getLong("account"));
                periodId = row.getLong("period");
            }
            filterInfo.addFilterItem("mulperiod", Long.valueOf(periodId), "=");
            filterInfo.addFilterItem("account", accountIds, "=");
        }
        showParameter.setQueryParam(queryParam);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * Runs three checks on the selected bills. It finds which of them are referenced by allocation
     * or collaboration bills. It rejects the whole delete if any bill lies outside the cost
     * account's current period. Otherwise it cancels and asks for confirmation when referenced
     * bills exist, caching all selected ids for the confirmed pass.
     */
    private void deleteTips(BeforeDoOperationEventArgs e) {
        List<String> pkValues = new ArrayList<>();
        Set<Long> checkDeleteIds = new HashSet<>(256);
        List<String> billNumbers = new ArrayList<>();
        ListSelectedRowCollection selectedRows = e.getListSelectedData();
        for (ListSelectedRow listSelectedRow : selectedRows.getBillListSelectedRowCollection()) {
            String pkValue = listSelectedRow.getPrimaryKeyValue().toString();
            pkValues.add(pkValue);
            // Only non-empty key strings are parsed to Long for the reference check; every key
            // string, empty or not, still goes into pkValues.
            if (!CadEmptyUtils.isEmpty(pkValue)) {
                checkDeleteIds.add(Long.parseLong(pkValue));
            }
        }
        // Returns the subset of the selected ids that appear as a source on a downstream bill;
        // their bill numbers are listed in the confirmation text.
        Set<Long> billExistIds = this.checkBillExist(checkDeleteIds);
        if (!CadEmptyUtils.isEmpty(billExistIds)) {
            QFilter idQFilter = new QFilter("id", "in", billExistIds);
            DataSet mfgBillDs = QueryServiceHelper.queryDataSet("getMfgBill",
                    "cad_mfgfeebill", "billno", idQFilter.toArray(), null);
            mfgBillDs.forEach(s -> {
                billNumbers.add(s.getString("billno"));
            });
        }
        String costAccountId = this.getPageCache().get(COSTACCOUNT_FIELD);
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(Long.parseLong(costAccountId));
            // When the cost account has no current period the id compared is 0, so every bill with
            // a stored period fails the check below.
            long currentPeriodId = (currentPeriod == null) ? 0L : currentPeriod.getLong("id");
            QFilter idQFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            DataSet queryMfg = QueryServiceHelper.queryDataSet("queryMfg",
                    "cad_mfgfeebill", "id,period",
                    idQFilter.toArray(), null);
            for (Row row : queryMfg) {
                // The first bill found outside the current period cancels the whole operation. The
                // dataset is closed early, and returning here skips the confirmation prompt.
                if (row.getLong("period") != currentPeriodId) {
                    e.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("不能删除非当前期的实际费用归集单。",
                            "MfgfeeBillListPlugin_10", "macc-cad-formplugin", new Object[0]));
                    queryMfg.close();
                    return;
                }
            }
        }
        // Bill numbers exist only when a downstream bill references a selection. This pass is
        // cancelled, and a Yes answer reaches confirmCallBack under the KEY_DELETE callback id.
        if (billNumbers.size() > 0) {
            e.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_DELETE, this);
            String confirmTip = String.format(ResManager.loadKDString("归集单%s已经生成了分配单，删除需要重新进行费用分配，确认删除？",
                    "MfgfeeBillListPlugin_0", "macc-cad-formplugin", new Object[0]), StringUtils.join(billNumbers, ","));
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            // Caches every selected key as a JSON list of strings; confirmCallBack re-invokes
            // delete only when this list is non-empty.
            this.getPageCache().put("deleteId", SerializationUtils.toJsonString(pkValues));
        }
    }

    /**
     * Collects the ids of collection bills that appear as a source in the srcbillentry of the
     * three allocation bill types and in the srcexpentry of the collaboration bill. Because the
     * set removes duplicates, a bill referenced by both an auxiliary and a basic allocation bill
     * is returned once. Every returned id comes from checkDeleteIds.
     */
    private Set<Long> checkBillExist(Set<Long> checkDeleteIds) {
        Set<Long> existBillIds = new HashSet<>(256);
        QFilter filter = new QFilter("srcbillentry.srcbill", "in", checkDeleteIds);
        // 辅助生产分配单
        DataSet mfgAux = QueryServiceHelper.queryDataSet("getMfgAux", "cad_auxprodalloc",
                "srcbillentry.srcbill as mfgbillid", filter.toArray(), null);
        mfgAux.forEach(s -> {
            existBillIds.add(s.getLong("mfgbillid"));
        });
        // 非生产分配单
        DataSet mfgNon = QueryServiceHelper.queryDataSet("getMfgNon", "cad_nonprodalloc",
                "srcbillentry.srcbill as mfgbillid", filter.toArray(), null);
        mfgNon.forEach(s -> {
            existBillIds.add(s.getLong("mfgbillid"));
        });
        // 基本费用分配单
        DataSet mfgBasic = QueryServiceHelper.queryDataSet("getMfgBasic", "cad_basicalloc",
                "srcbillentry.srcbill as mfgbillid", filter.toArray(), null);
        mfgBasic.forEach(s -> {
            existBillIds.add(s.getLong("mfgbillid"));
        });
        // 内部协同单
        QFilter cooFilter = new QFilter("srcexpentry.expbillid", "in", checkDeleteIds);
        DataSet mfgInner = QueryServiceHelper.queryDataSet("getMfgInner", "cad_mfgfeeallocco",
                "srcexpentry.expbillid as mfgbillid", cooFilter.toArray(), null);
        mfgInner.forEach(s -> {
            existBillIds.add(s.getLong("mfgbillid"));
        });
        return existBillIds;
    }

    /**
     * Groups the selected bills' source ids by source type and opens one linked list tab per
     * group. A blank or "VOUCHER" type goes to gl_voucher, "AP_FI" to ap_finapbill and "AP_BUS" to
     * ap_busbill. Any other type string is used directly as the form id. With no selection it
     * returns silently.
     */
    private void searchUpOriginalBillNew(ListSelectedRowCollection selectedRows) {
        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "cad_mfgfeebill", "srcbilltype,srcbillid",
                new QFilter[]{idFilter});
        Set<String> voucherIds = new HashSet<>();
        Set<String> apFiIds = new HashSet<>();
        Set<String> apBusIds = new HashSet<>();
        Map<String, Set<String>> billTypeIdsMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String billId = dynamicObject.getString("srcbillid");
            String billType = dynamicObject.getString("srcbilltype");
            // Rows with no source id are skipped; if every row is skipped, all groups are empty
            // and the tip below is shown.
            if (billId == null || "".equals(billId)) {
                continue;
            }
            // A null or empty source type is treated as a voucher, the same as "VOUCHER".
            if (billType == null || "".equals(billType) || "VOUCHER".equals(billType)) {
                voucherIds.add(billId);
                continue;
            }
            if (billType.equals("AP_FI")) {
                apFiIds.add(billId);
                continue;
            }
            if (billType.equals("AP_BUS")) {
                apBusIds.add(billId);
                continue;
            }
            // Remaining types are keyed by their type string, which later becomes the billFormId
            // of the opened list.
            billTypeIdsMap.computeIfAbsent(billType, s -> new HashSet<>(16)).add(billId);
        }
        if (voucherIds.isEmpty() && apFiIds.isEmpty() && apBusIds.isEmpty() && CadEmptyUtils.isEmpty(billTypeIdsMap)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("选择的数据没有来源单据号。",
                            "MfgfeeBillListPlugin_1", "macc-cad-formplugin", new Object[0]));
            return;
        }
        if (!voucherIds.isEmpty()) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("gl_voucher");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            for (String srcBillId : voucherIds) {
                // A source id field can hold several ids joined by "@": "1001@1002" adds
                // link-query keys 1001 and 1002. A non-numeric piece would make parseLong throw.
                String[] pkidArr = srcBillId.split("@");
                for (String pkid : pkidArr) {
                    showParameter.addLinkQueryPkId(Long.parseLong(pkid));
                }
            }
            // The voucher list receives empty "org" and "booktype" custom params, which the other
            // source lists do not get.
            showParameter.getCustomParams().put("org", "");
            showParameter.getCustomParams().put("booktype", "");
            this.getView().showForm(showParameter);
        }
        if (!apFiIds.isEmpty()) {
            ListShowParameter apFiShowParameter = new ListShowParameter();
            apFiShowParameter.setBillFormId("ap_finapbill");
            apFiShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            apFiShowParameter.setShowFilter(false);
            apFiShowParameter.setShowQuickFilter(false);
            for (String srcBillId : apFiIds) {
                String[] pkidArr = srcBillId.split("@");
                for (String pkid : pkidArr) {
                    apFiShowParameter.addLinkQueryPkId(Long.parseLong(pkid));
                }
            }
            this.getView().showForm(apFiShowParameter);
        }
        if (!apBusIds.isEmpty()) {
            ListShowParameter apBusShowParameter = new ListShowParameter();
            apBusShowParameter.setBillFormId("ap_busbill");
            apBusShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            apBusShowParameter.setShowFilter(false);
            apBusShowParameter.setShowQuickFilter(false);
            for (String srcBillId : apBusIds) {
                String[] pkidArr = srcBillId.split("@");
                for (String pkid : pkidArr) {
                    apBusShowParameter.addLinkQueryPkId(Long.parseLong(pkid));
                }
            }
            this.getView().showForm(apBusShowParameter);
        }
        if (!CadEmptyUtils.isEmpty(billTypeIdsMap)) {
            // Opens one tab per distinct source type; several types selected together give several
            // tabs in map order.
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
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only a Yes result is handled; any other answer leaves the operation cancelled and the
        // cache untouched.
        if (MessageBoxResult.Yes.equals(e.getResult())) {
            switch (callBackId) {
                case KEY_DELETE:
                    // 二次确认是否删除
                    if (MessageBoxResult.Yes.equals(e.getResult())) {
                        // Reads the key list cached by deleteTips; the re-invoked delete carries
                        // CONFIRMBACK_DELETE so beforeDoOperation does not call deleteTips again
                        // and loop.
                        String deleteId = this.getPageCache().get("deleteId");
                        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(deleteId)) {
                            List<String> idList = SerializationUtils.fromJsonString(deleteId, List.class);
                            if (!CollectionUtils.isEmpty(idList)) {
                                OperateOption operationOption = OperateOption.create();
                                operationOption.setVariableValue(CONFIRMBACK_DELETE, "true");
                                this.getView().invokeOperation(KEY_DELETE, operationOption);
                            }
                        }
                    }
                    break;
                // Comes from the confirmation shown in closedCallBack after a failed import; it
                // opens the report whose id is stored in the cached ExecuteResult.
                case "showReport":
                    // 打开归集报告
                    String responseInfoStr = (String) this.getPageCache().get("responseInfo");
                    if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                        return;
                    }
                    ExecuteResult executeResult = SerializationUtils.fromJsonString(responseInfoStr, ExecuteResult.class);
                    this.showColReport(executeResult.getReportId());
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        super.beforeCreateListColumns(o);
        List<IListColumn> listColumns = o.getListColumns();
        for (IListColumn column : listColumns) {
            // A column matches by its toString value, and the loop stops after the first "billno"
            // column is found.
            if (column.toString().equals("billno")) {
                column.setFixed(true);
                break;
            }
        }
        this.productGroupVisible(o);
        if (AppIdHelper.isSCA(this.getView())) {
            ListViewUtils.hiddenListColumn(o, Sets.newHashSet("projectnumber.number",
                    "tracknumber.number", "lot"));
        }
    }

    /**
     * Rebuilds the list query each time the list loads. The org and cost account filters are reset
     * only for a chosen cost account that GroupCostHelper does not report as common. The main org
     * filter is dropped. Rows are limited to the cost account's current period type and to the
     * manufacturing org filter from the base class, then sorted.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 获取核算组织值
        List<Object> orgCache = getOrgCache();
        String org = (orgCache != null && !CadEmptyUtils.isEmpty(orgCache)) ? String.valueOf(orgCache.get(0)) : "0";
        // 根据选择核算组织、成本账簿重置过滤条件
        if (org == null) {
            return;
        }
        // Missing cost account becomes 0, which skips the reset below.
        Long costAccountId = CadEmptyUtils.isEmpty(this.getPageCache().get(COSTACCOUNT_FIELD)) ? 0L :
                Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));
        if (costAccountId != 0L && !GroupCostHelper.isCommonCostAccount(costAccountId)) {
            GroupCostHelper.resetOrgCostAccountFilter(e.getQFilters(), ORG_FIELD,
                    CadEmptyUtils.isEmpty(org) ? 0L : Long.parseLong(org), COSTACCOUNT_FIELD, costAccountId);
        }
        // 按成本账簿当前期间类型过滤
        String costAccountIdStr = this.getPageCache().get(COSTACCOUNT_FIELD);
        // 清除主组织过滤
        e.setMainOrgQFilter(null);
        // With a cost account, bills are limited to its current period type; without one, the list
        // is restricted to id -1.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(costAccountIdStr)) {
            DynamicObject currentPeriodType = PeriodHelper.getCurrentPeriodType(Long.parseLong(costAccountIdStr));
            if (currentPeriodType != null) {
                PeriodHelper.getPeriodItems(Long.parseLong(currentPeriodType.getPkValue().toString()));
                QFilter periodFilter = new QFilter("period.periodtype", "=", currentPeriodType.getPkValue());
                e.getQFilters().add(periodFilter);
            }
        } else {
            e.getQFilters().add(new QFilter("id", "in", -1));
        }
        // 生产组织过滤
        QFilter manuOrgQFilter = getManuOrgQFilter();
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
        // Newest booking date first; bills with the same date are ordered by bill number
        // descending.
        e.setOrderBy("bookdate desc,billno desc");
    }

    /**
     * Cancels the operation when org or cost account is missing. For "sysimport" it fills the
     * "costCenterIdList" cache before calling openImportWin. Filter multi-selection of more than
     * one center wins first. Next comes the single center from the left tree. With no tree center,
     * a multi-factory org uses its centers mapped to manufacturing orgs, and any other org uses
     * all of its enabled cost centers.
     */
    private void checkAddWay(BeforeDoOperationEventArgs e, String opr) {
        boolean hasNullValue = checkOrgAndCostAccount();
        if (hasNullValue) {
            e.setCancel(true);
            return;
        }
        // 获取核算组织
        List<Object> orgCache = getOrgCache();
        String orgId = (orgCache != null && !CadEmptyUtils.isEmpty(orgCache)) ? String.valueOf(orgCache.get(0)) : "0";
        // 获取左侧树上的成本中心
        String costCenterId = (String) getPageCache().get(COSTCENTER_FIELD);
        String appNum = this.getView().getFormShowParameter().getAppId();

        if ("new".equals(opr)) {
            // 新增
            return;
        } else if ("sysimport".equals(opr)) {
            // 公式归集
            List<Object> costCenterIdList = new ArrayList<>();
            List<Long> costCenters = SerializationUtils.fromJsonString(getPageCache().get("multiselectcostcenters"), List.class);
            // One or zero centers chosen in the filter falls through to the tree selection below.
            if (!CadEmptyUtils.isEmpty(costCenters) && costCenters.size() > 1) {
                // 缓存多选的成本中心
                String costCenterString = (String) SerializationUtils.toJsonString(costCenters);
                this.getPageCache().put("costCenterIdList", costCenterString);
                openImportWin();
                return;
            }
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));
                if (enableMultiFactory) {
                    // 校验是否有“成本中心”
                    String manuorgIds = this.getPageCache().get("mutimanuorg");
                    List<Long> manuList = new ArrayList<>();
                    if (CadEmptyUtils.isEmpty(manuorgIds)) {
                        manuList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.parseLong(orgId), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                    } else {
                        List<String> list = SerializationUtils.fromJsonString(manuorgIds, List.class);
                        for (String manuOrgId : list) {
                            manuList.add(Long.valueOf(Long.parseLong(manuOrgId)));
                        }
                    }
                    Set<Long> centerIds = new HashSet<>(16);
                    DynamicObjectCollection dynamicObjects = OrgHelper.getCenterManyByManuOrgIds(Long.parseLong(orgId), manuList, appNum);
                    if (!dynamicObjects.isEmpty()) {
                        Map<Long, Long> centerManuMap = new HashMap<>();
                        for (DynamicObject dynamicObject : dynamicObjects) {
                            long centerId = dynamicObject.getLong("costcenterid");
                            centerIds.add(centerId);
                            centerManuMap.put(centerId, dynamicObject.getLong("manuorg"));
                        }
                        // Stored with Map.toString, for example "{11=21, 12=22}", and parsed back
                        // by mapStringToMap during the import step.
                        getPageCache().put("centerManuMap", centerManuMap.toString());
                    }
                    // With no center-to-manufacturing-org mapping it shows a tip and returns
                    // without opening the import window.
                    if (CadEmptyUtils.isEmpty(centerIds)) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前核算组织下未维护“成本中心”与“生产组织”的对应关系。",
                                "MfgfeeBillListPlugin_5", "macc-cad-formplugin", new Object[0]));
                        return;
                    }

                    List<Object> costCenterIds = new ArrayList<>(centerIds);
                    this.getPageCache().put("costCenterIdList", SerializationUtils.toJsonString(costCenterIds));
                } else {
                    // 获取全部“成本中心”
                    // 添加过滤条件,根据核算组织查找核算组织的成本中心
                    List<QFilter> filters = new ArrayList<>();
                    Long orgIdLong = kd.bos.dataentity.utils.StringUtils.isEmpty(orgId) ? 0L : Long.parseLong(orgId);
                    filters.add(CostCenterHelper.getCostCenterFilter(orgIdLong, null, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId()));
                    // Only cost centers with status "C" and enable true are taken.
                    filters.add(new QFilter("status", "=", "C"));
                    filters.add(new QFilter("enable", "=", true));
                    costCenterIdList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", filters.toArray(new QFilter[]{}), null, -1);
                    // A 0L id is appended after the queried cost center ids before caching.
                    costCenterIdList.add(0L);
                    this.getPageCache().put("costCenterIdList", SerializationUtils.toJsonString(costCenterIdList));
                }
                openImportWin();
                return;
            } else {
                // A single tree-selected cost center becomes the whole list.
                costCenterIdList.add(Long.valueOf(costCenterId));
                this.getPageCache().put("costCenterIdList", SerializationUtils.toJsonString(costCenterIdList));
                openImportWin();
                return;
            }
        }
    }

    /**
     * Returns true after showing a tip when org or cost account is missing. On success it stores
     * both ids as "accountorgId" and "costaccountId" custom params on the list's show parameter
     * and logs them.
     */
    private boolean checkOrgAndCostAccount() {
        // 获取核算组织值
        List<Object> orgCache = getOrgCache();
        String orgId = (null != orgCache && !CadEmptyUtils.isEmpty(orgCache)) ? String.valueOf(orgCache.get(0)) : "0";
        if (CadEmptyUtils.isEmpty(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                    "MfgfeeBillListPlugin_6", "macc-cad-formplugin", new Object[0]));
            return true;
        }
        String costaccountId = this.getPageCache().get(COSTACCOUNT_FIELD);
        if (CadEmptyUtils.isEmpty(costaccountId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。",
                    "MfgfeeBillListPlugin_7", "macc-cad-formplugin", new Object[0]));
            return true;
        }
        FormShowParameter e = this.getView().getFormShowParameter();
        e.setCustomParam("accountorgId", orgId);
        e.setCustomParam("costaccountId", costaccountId);
        logger.info("checkOrgAndCostAccount accountorgId==>{},costaccountId ==>{}", orgId, costaccountId);
        return false;
    }

    /**
     * 弹出成本账簿选择框
     */
    private void openImportWin() {
        // 获取核算组织
        List<Object> orgCache = getOrgCache();
        String orgId = (orgCache != null && !CadEmptyUtils.isEmpty(orgCache)) ? String.valueOf(orgCache.get(0)) : "0";
        String appNum = this.getView().getFormShowParameter().getAppId();
        Long orgL = Long.parseLong(orgId);

        // Cost accounts of this org and app enabled for actual costing; none gives an error and no
        // import.
        DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgL, null, appNum);
        if (costAccounts == null || costAccounts.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("核算组织没有启用实际成本核算的成本账簿。",
                    "MfgfeeBillListPlugin_12", "macc-cad-formplugin", new Object[0]));
        } else {
            // With exactly one cost account, no dialog is shown. The matching sca_startstdcost
            // record is loaded, and only when there is exactly one record is each enabled entry
            // turned into a selection row and imported directly.
            if (costAccounts.size() == 1) {
                QFilter orgFilter = new QFilter("org",
                        "=", orgL);
                QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
                QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
                enable.and("entryentity.isenabled", "=", Boolean.TRUE);
                QFilter appNumQf = new QFilter("appnum", "=", appNum);
                QFilter[] filters = {orgFilter, isEnabledFilter, enable, appNumQf};
                DynamicObject[] startStdCosts = BusinessDataServiceHelper.load(
                        "sca_startstdcost",
                        "org,entryentity.costaccount,entryentity.isenabled,entryentity.isinit",
                        filters);
                if (startStdCosts != null && startStdCosts.length == 1) {
                    List<DynamicObject> selectData = new ArrayList<>();
                    final DynamicObject startStdCost = startStdCosts[0];
                    DynamicObject org = startStdCost.getDynamicObject("org");
                    // 设置“成本账簿”
                    DynamicObjectCollection entryEntity = startStdCost.getDynamicObjectCollection("entryentity");
                    if (!CadEmptyUtils.isEmpty(entryEntity)) {
                        for (DynamicObject entity : entryEntity) {
                            boolean isEnabled = (boolean) entity.getBoolean("isenabled");
                            if (!isEnabled) {
                                continue;
                            }
                            // A fresh sca_matallocimport object is built only to obtain a
                            // costaccountlist row with cost account, current period and org, the
                            // same shape the modal form returns.
                            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sca_matallocimport");
                            DynamicObjectCollection costaccountlist = dynamicObject.getDynamicObjectCollection("costaccountlist");
                            DynamicObject entry = costaccountlist.addNew();
                            DynamicObject costaccount = entity.getDynamicObject("costaccount");
                            if (!CadEmptyUtils.isEmpty(costaccount)) {
                                entry.set("costaccount", costaccount);
                                // 设置“当前期间”
                                entry.set("currentperiod", PeriodHelper.getCurrentPeriod(costaccount.getLong("id")));
                                entry.set("org", org);
                                selectData.add(entry);
                            }
                        }
                        // If no entry yields a row, the list is empty and the loop in
                        // importMfgFeeBillBySys does nothing.
                        importMfgFeeBillBySys(selectData);
                    }
                }
            } else {
                // 设置过滤条件
                List<Object> manuOrgCache = getManuOrgCache();
                // Passes the first cached manufacturing org, or a single space when none is
                // cached.
                String manuOrgId = manuOrgCache != null && !CadEmptyUtils.isEmpty(manuOrgCache) ? manuOrgCache.get(0).toString() : " ";
                List<Object> orgIdList = new ArrayList<>(10);
                orgIdList.add(orgId);
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("sca_matallocimport");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCustomParam("org", orgIdList);
                fsp.setCustomParam("manuorg", manuOrgId);
                // The "form" action routes the modal's returned selection to closedCallBack, which
                // starts the import.
                fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "form"));
                this.getView().showForm(fsp);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Hides the loading mask before either callback branch runs.
        this.getView().hideLoading();
        String actionId = e.getActionId();
        switch (actionId) {
            case closeBack_importResult:
                // Reads the result that the progress task serialized under "responseInfo"; when it
                // is absent, nothing is shown and no refresh happens.
                String responseInfoStr = (String) this.getPageCache().get("responseInfo");
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                ExecuteResult executeResult = SerializationUtils.fromJsonString(responseInfoStr, ExecuteResult.class);
                String submitTip = executeResult.getSubmitTip();
                String aduitTip = executeResult.getAduitTip();
                Map<String, String> falseInfo = executeResult.getFalseInfo();
                // A failed result carrying a "confirm" message refreshes first, then asks whether
                // to open the collection report via the "showReport" callback.
                if (!executeResult.isSuccess() && !CadEmptyUtils.isEmpty(falseInfo) && falseInfo.containsKey("confirm")) {
                    // 先刷新界面
                    this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                    // 二次确认弹框
                    this.getView().showConfirm(falseInfo.get("confirm"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showReport", this));
                } else {
                    // With no submit or audit tip the result shows its own notification; otherwise
                    // a single message is built from the success, submit and audit texts.
                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(submitTip) && kd.bos.dataentity.utils.StringUtils.isEmpty(aduitTip)) {
                        executeResult.showNotificationSample(this.getView());
                        this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                    } else {
                        StringBuilder tip = new StringBuilder();
                        String successTip = (String) executeResult.getSuccessInfo().get("Success");
                        // Example: success text "S", submit tip "A" and audit tip "B" give "S", a
                        // line break, then "AB" with no separator.
                        tip.append(successTip).append("\r\n").append(submitTip).append(aduitTip);
                        this.getView().showMessage(tip.toString());
                        this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                    }
                }
                // Invoked after every non-empty import result, whichever branch was taken.
                this.getView().invokeOperation("extensionpoint");
                break;
            case "form":
                // Return data is the list of selection rows built by the modal form; a null or
                // empty list skips the import.
                List<DynamicObject> selectData = (List<DynamicObject>) e.getReturnData();
                if (selectData != null && selectData.size() != 0) {
                    importMfgFeeBillBySys(selectData);
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens one cad_mfgfee_report bill by id in a new tab; an empty id does nothing.
     */
    private void showColReport(Long colReportId) {
        if (CadEmptyUtils.isEmpty(colReportId)) {
            return;
        }
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cad_mfgfee_report");
        billShowParameter.setPkId(colReportId);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    /**
     * Both branches call importMfgFeeBillSingleBySys once per row in order, and each call starts
     * its own progress task.
     */
    private void importMfgFeeBillBySys(List<DynamicObject> selectData) {
        if (selectData.size() == 1) {
            importMfgFeeBillSingleBySys(selectData.get(0));
        } else {
            for (DynamicObject selectDatum : selectData) {
                importMfgFeeBillSingleBySys(selectDatum);
            }
        }
    }

    /**
     * 公式归集
     */
    private void importMfgFeeBillSingleBySys(DynamicObject selectRow) {
        // Parameter map for the import helper, keyed by the cost account id string. For cost
        // account 5 with current period 9, "5" maps to 9 and "5dyn" to the period object; with no
        // period, "5" maps to 0.
        Map<String, Object> paramMap = new HashMap<>(16);
        Set<Long> costAccountSet = new HashSet<>(16);
        DynamicObject costaccount = selectRow.getDynamicObject("costaccount");
        costAccountSet.add(costaccount.getLong("id"));
        paramMap.put(String.valueOf(costaccount.getLong("id")), selectRow.getDynamicObject("currentperiod") == null ? 0L : selectRow.getDynamicObject("currentperiod").getLong("id"));
        paramMap.put(costaccount.getLong("id") + "dyn", selectRow.getDynamicObject("currentperiod"));
        // 获取核算组织
        Long orgId = selectRow.getDynamicObject("org").getLong("id");

        // 获取生产组织
        List<Object> manuOrgCache = getManuOrgCache();
        // The first cached manufacturing org is used, or "0" when none is cached; empty becomes 0L
        // in the map.
        String manuOrgId = (manuOrgCache != null && !CadEmptyUtils.isEmpty(manuOrgCache))
                ? manuOrgCache.get(0).toString() : "0";
        paramMap.put("manuorg", CadEmptyUtils.isEmpty(manuOrgId) ? 0L : Long.parseLong(manuOrgId));

        // 获取预先选择的成本中心
        String costCenterIdListStr = (String) this.getPageCache().get("costCenterIdList");
        // The list comes from JSON cached by checkAddWay, so its elements can arrive as Integer,
        // Long or String, which the steps below handle.
        List<Object> costCenterIdList = SerializationUtils.fromJsonString(costCenterIdListStr, List.class);
        Set<Long> orgIds = new HashSet<>(10);
        orgIds.add(orgId);
        Set<Long> groupOrgIds = GroupCostHelper.getGroupOrgIds(orgIds, "group");
        // Checks whether this org belongs to the group org set; for a group org, cost centers of
        // its member orgs are added.
        boolean isGroupOrg = groupOrgIds.contains(orgId);
        paramMap.put("isGroupOrg", isGroupOrg);
        // 当前核算组织是集团服务中心核算组织
        if (isGroupOrg) {
            // 查询当前核算组织下的全部核算组织
            List<Long> groupCropOrgIds = GroupCostHelper.getGroupCropOrgIds(orgId);
            QFilter filter = (new QFilter("accountorg", "in", groupCropOrgIds)).and("status", "=", "C")
                    .and("enable", "=", true);
            DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id", filter.toArray());
            if (!CadEmptyUtils.isEmpty(costCenters)) {
                Set<String> costCenterIds = (Set)costCenters.stream().map((x) -> {
                    return x.getString("id");
                }).collect(Collectors.toSet());
                // Adds all enabled cost centers with status "C" of the member orgs as string ids,
                // after the ids already in the list.
                costCenterIdList.addAll(costCenterIds);
            }
        }
        // 按数据规则过滤成本中心
        IFormView view = this.getView();
        Set<Long> dyDataRuleCostCenterIds = ImportServiceHelper.getDyDataRuleCostCenter(Long.parseLong(RequestContext.get().getUserId()), view.getFormShowParameter().getAppId(), this.getEntityName(), "4730fc9f000003ae", Collections.singletonList(orgId));
        if (!CadEmptyUtils.isEmpty(dyDataRuleCostCenterIds)) {
            List<Object> notInDataRules = new ArrayList<>(10);
            // When the user's data rule yields centers, every id not in that set is removed. Ids
            // are compared via toString parsing, so [11, "12", 13L] with rule set {12} keeps only
            // "12".
            costCenterIdList.forEach((p) -> {
                if (!dyDataRuleCostCenterIds.contains(Long.parseLong(p.toString()))) {
                    notInDataRules.add(p);
                }

            });
            if (!CadEmptyUtils.isEmpty(costCenterIdList)) {
                costCenterIdList.removeAll(notInDataRules);
            }
        }

        // Integer 类型的成本中心转换为 Long
        List<Object> addList = new ArrayList<>();
        if (!CadEmptyUtils.isEmpty(costCenterIdList)) {
            Iterator<Object> iterator = costCenterIdList.iterator();

            while(iterator.hasNext()) {
                Object costCenterId = iterator.next();
                // Integer ids are removed and re-added as Long at the end, which also moves them
                // to the tail: [1 (Integer), 2L] becomes [2L, 1L].
                if (costCenterId instanceof Integer) {
                    iterator.remove();
                    addList.add(Long.parseLong(costCenterId.toString()));
                }
            }

            costCenterIdList.addAll(addList);
        }



        paramMap.put("costCenterIdList", costCenterIdList);
        paramMap.put("appnum", view.getFormShowParameter().getAppId());
        // The report gets a generated id and bill number plus the current user, time, org and app.
        MfgFeeImportReport report = initializeReport(orgId, view.getFormShowParameter().getAppId());
        String centerManuMapString = this.getPageCache().get("centerManuMap");
        // The center-to-manufacturing-org map is present only after the multi-factory branch of
        // checkAddWay has run on this page.
        if (centerManuMapString != null) {
            Map<Long, Long> centerManuMap = mapStringToMap(centerManuMapString);
            paramMap.put("centerManuMap", centerManuMap);
        }
        paramMap.put("report", report);

        // 后台互斥
        for (Long costAccountId : costAccountSet) {
            // Takes an exclusive "mfgFeeImport" mutex per cost account; any returned message is
            // shown and the import stops before the progress task starts.
            String lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("mfgFeeImport", costAccountId);
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(lockErrStr)) {
                this.getView().showErrorNotification(lockErrStr);
                return;
            }
        }

        // 消除内部价格
        List<Long> eliminPriceList = GroupCostHelper.isEliminPriceBatch(costAccountSet);
        paramMap.put("eliminPriceList", eliminPriceList);

        String progressId = UUID.randomUUID().toString();
        // Runs the import as a progress task. An exception is reported in the progress and leaves
        // a new empty ExecuteResult. Progress params are cleared in finally, and the result is
        // then cached as "responseInfo" for the importResult close callback.
        ProgressHelper.excute(getView(), progressId,
                ResManager.loadKDString("导入数据", "MfgfeeBillListPlugin_11", "macc-cad-formplugin", new Object[0]), () -> {
                    ExecuteResult executeResult = new ExecuteResult();
                    try {
                        executeResult = MfgfeeBillImportHelper.importMfgFeeBillBySys(orgId, costAccountSet, costCenterIdList, paramMap, progressId);
                    } catch (Exception e) {
                        // 统一异常捕获，在进度中提示错误
                        ProgressHelper.showError(progressId, e.getMessage());
                    } finally {
                        ProgressHelper.clearProgressParam(progressId);
                    }
                    String responseInfoStr = SerializationUtils.toJsonString(executeResult);
                    getPageCache().put("responseInfo", responseInfoStr);
                }, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
        // Refreshes as soon as the task has been started.
        view.invokeOperation("refresh");
    }

    private String getEntityName() {
        return "cad_mfgfeebill";
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = this.getControl("billlistap");
        // Fills the srcbillnum cell with voucher numbers for rows on the current page whose source
        // type is "VOUCHER". A bill with source ids "7@8" whose vouchers are numbered "V1" and
        // "V2" shows "V1,V2". An id with no voucher found is skipped, and a row with no matches
        // keeps its cell as is.
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        if (rows.isEmpty()) {
            return;
        }
        // Only bills on the current page with a non-blank, non-null source id and type "VOUCHER"
        // are queried.
        QFilter filter = new QFilter("srcbillid", "!=", " ");
        filter.and("srcbillid", "is not null", null);
        filter.and("srcbilltype", "=", "VOUCHER");
        filter.and("id", "in", rows.getPrimaryKeyValues());
        DynamicObjectCollection cad_mfgfeebill = QueryServiceHelper.query("cad_mfgfeebill", "id,srcbillid", new QFilter[]{filter});
        if (cad_mfgfeebill.isEmpty()) {
            return;
        }
        Map<Long, String> mfgMap = new HashMap<>(20);
        Set<Long> ids = new HashSet<>();
        for (DynamicObject dynamicObject : cad_mfgfeebill) {
            String srcBillId = dynamicObject.getString("srcbillid");
            mfgMap.put(dynamicObject.getLong("id"), srcBillId);
            String[] split = srcBillId.split("@");
            for (int i = 0; i < split.length; i++) {
                ids.add(Long.parseLong(split[i]));
            }
        }
        // Voucher numbers are keyed by id as a string so the "@"-split pieces can be looked up
        // directly.
        Map<String, String> glMap = new HashMap<>(20);
        DynamicObjectCollection gl_voucher = QueryServiceHelper.query("gl_voucher", "id,billno", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject dynamicObject : gl_voucher) {
            glMap.put(dynamicObject.getString("id"), dynamicObject.getString("billno"));
        }

        for (ListSelectedRow row : rows) {
            String value = mfgMap.get(row.getPrimaryKeyValue());
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(value)) {
                continue;
            }
            String[] glIds = value.split("@");
            StringJoiner result = new StringJoiner(",");
            for (int i = 0; i < glIds.length; i++) {
                String val = glMap.get(glIds[i]);
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(val)) {
                    continue;
                }
                result.add(val);
            }
            if (!kd.bos.dataentity.utils.StringUtils.isEmpty(result.toString())) {
                billList.setCellFieldValue("srcbillnum", row.getRowKey(), result.toString());
            }
        }
    }

    private void productGroupVisible(BeforeCreateListColumnsArgs args) {
        String appId = this.getView().getFormShowParameter().getAppId();
        // For app id "sca" the product group column is hidden.
        if ("sca".equals(appId)) {
            ListViewUtils.hiddenListColumn(args,  Sets.newHashSet("productgroup.name"));
        }
    }

    /**
     * Builds the report header passed in the parameter map under "report"; each call generates a
     * new id and bill number.
     */
    private MfgFeeImportReport initializeReport(Long orgId, String appNum) {
        MfgFeeImportReport report = new MfgFeeImportReport();
        report.setCreator(RequestContext.get().getCurrUserId());
        report.setCreateTime(TimeServiceHelper.now());
        report.setId(ID.genLongId());
        report.setBillNo(ID.genStringId());
        report.setOrgId(orgId);
        report.setAppNum(appNum);
        return report;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // "colreport" opens the collection report list; "searchconfig" passes the selected bills
        // to the config lookup.
        switch (key) {
            case "colreport":
                viewColReport();
                break;
            case "searchconfig":
                this.searchConfig();
                break;
            default:
                break;
        }
    }

    private void searchConfig() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Does nothing when no row is selected.
        if (rows.size() == 0) {
            return;
        }
        ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(), "cad_mfgfeebill", this.getView());
    }

    /**
     * 归集报告
     */
    private void viewColReport() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_mfgfee_report", true, 1, false);
        // The org custom param is "0" when no org is cached, alongside the app id.
        List<Object> orgCache = getOrgCache();
        String orgId = (orgCache != null && !CadEmptyUtils.isEmpty(orgCache)) ? String.valueOf(orgCache.get(0)) : "0";
        listShowParameter.setCustomParam("appnum", this.getView().getFormShowParameter().getAppId());
        listShowParameter.setCustomParam("org", orgId);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Parses text produced by Map.toString back into a Long map. It strips the first and last
     * characters, splits entries on "," and each entry on "=", then trims both sides. For example
     * "{11=21, 12=22}" gives 11 to 21 and 12 to 22.
     */
    public Map<Long, Long> mapStringToMap(String str) {
        str = str.substring(1, str.length() - 1);
        String[] strs = str.split(",");
        Map<Long, Long> map = new HashMap<>(16);
        for (String string : strs) {
            String key = string.split("=")[0];
            String value = string.split("=")[1];
            String key1 = key.trim();
            String value1 = value.trim();
            map.put(Long.parseLong(key1), Long.parseLong(value1));
        }
        return map;
    }

}
