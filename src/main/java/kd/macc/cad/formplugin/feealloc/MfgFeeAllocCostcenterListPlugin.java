/*
 * List-page plugin for in-cost-center manufacturing-fee allocation bills (entity
 * cad_mfgfeeallocco): it narrows and sorts the list, and runs import and allocation from toolbar
 * actions. Import goes beforeItemClick, then doSearchImport (pre-checks, possibly a confirm
 * dialog), then doImport, which runs in a progress task. Allocation goes from beforeItemClick
 * through doAlloc. Both progress tasks write results into the page cache, and closedCallBack reads
 * them back to notify the user, confirm bills and refresh. A per-cost-account "coImport" mutex is
 * taken before import or allocation and released on each early exit of the import checks. Two
 * one-shot flags make homepage or hyperlink parameters apply only on the first filter pass after
 * the page's data is created.
 */
package kd.macc.cad.formplugin.feealloc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.business.feealloc.MfgFeeInnerCostcenterAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.ListViewUtils;

/**
 * @Description 制造费用内部成本
 */
public class MfgFeeAllocCostcenterListPlugin extends MfgAllocBaseListPlugin {

    /**
     * Set by afterCreateNewData and cleared after the first filterContainerInit that used homepage
     * parameters, so later filter rebuilds keep the user's own choices.
     */
    private boolean isFirstInitFilterByMainPage = false;

    /**
     * Same one-shot rule for setFilter: the serialized "otherFilter" from a hyperlink is added
     * only once, on the first filter pass after creation.
     */
    private boolean isfirstSetFilterByMainPage = false;

    /**
     * Callback id of the "basic production bills not confirmed" dialog; confirmCallBack matches it
     * to resume the import.
     */
    private static final String CONFIRMBACK_DOIMPORT = "do_import";
    private static final String KEY_REFRESH = "refresh";
    /**
     * Page-cache key holding the serialized import parameters while the confirm dialog is open, so
     * confirmCallBack can rebuild them.
     */
    private static final String KEY_IMPORT_JSON = "importdtos";

    /**
     * Sets the sort order, adds the one-time hyperlink filter and group-cost-account filters,
     * clears the main-org filter, and limits rows to the current app when AppIdHelper.isMacc is
     * true.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        BillList billlist = (BillList) e.getSource();
        // When the list shows the comexpentry entry rows, each bill's rows are also ordered by
        // source expense item number; otherwise only period (newest first) and bill number are
        // used.
        if("comexpentry".equals(billlist.getEntryEntity())){
            e.setOrderBy("period desc,billno asc,comexpentry.srcexpenseitem.number asc");
        } else {
            e.setOrderBy("period desc,billno asc");
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String source = (String)formShowParameter.getCustomParam("source");
        // The flag is cleared even when otherFilter is blank, so the hyperlink filter can only
        // ever be applied on the first pass.
        if (StringUtils.equals("HyperLink", source) && isfirstSetFilterByMainPage) {
            Map<String, Object> paramMap = formShowParameter.getCustomParams();
            String filterStr = (String) paramMap.get("otherFilter");
            if(StringUtils.isNotBlank(filterStr)){
                // The caller passes the filter as a QFilter serialized string; it is rebuilt and
                // appended to the existing filters, not replacing them.
                QFilter filter = QFilter.fromSerializedString(filterStr);
                e.getQFilters().add(filter);
            }
            isfirstSetFilterByMainPage = false;
        }

        Long orgId = this.getSelectOrgId(ORG_FIELD);
        if (orgId != null) {
            // An empty cache value maps to 0, and 0 skips the reset below, so the default org and
            // cost-account filters stay when no cost account is chosen.
            Long costAccountId = CadEmptyUtils.isEmpty(this.getPageCache().get(COSTACCOUNT_FIELD)) ? 0 : Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));
            //非普通成本账簿时重置核算组织与成本账簿过滤
            if (costAccountId != 0 && !GroupCostHelper.isCommonCostAccount(costAccountId)) {
                GroupCostHelper.resetOrgCostAccountFilter(e.getQFilters(), ORG_FIELD, orgId, COSTACCOUNT_FIELD, costAccountId);
            }
        }
        // Clearing the main-org filter leaves org narrowing to the explicit QFilters built above
        // and by the parent class.
        e.setMainOrgQFilter(null);
        if (AppIdHelper.isMacc(getView())) {
            e.getQFilters().add(new QFilter("appnum", "=",
                    getView().getFormShowParameter().getAppId()));
        }
    }

    /**
     * Arms both one-shot flags each time new page data is created, so the next filter init and
     * set-filter pass read the homepage or hyperlink parameters.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.isFirstInitFilterByMainPage = true;
        this.isfirstSetFilterByMainPage = true;
    }

    /**
     * Handles the calculation-report button: after a permission check it opens one report directly
     * when possible, otherwise the report list for the cached org and cost account.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("calcreport".equals(evt.getItemKey())) {
            boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), AppIdHelper.getCurAppNum(getView()), "cad_alloccalcreport",
                "47150e89000000ac");
            if (!hasPermission) {
                getView().showTipNotification(ResManager.loadKDString("无“分配计算报告”的查看权限。",
                        "MfgFeeAllocCostcenterListPlugin_7", "macc-cad-formplugin", new Object[0]));
                return;
            }
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            Object[] primaryKeyValues = rows.getPrimaryKeyValues();
            boolean isSelectOneBill = false;
            // A direct open needs exactly one selected row whose primary key also exists as a
            // cad_alloccalcreport id; with zero or several selections the list form is shown
            // instead.
            if (primaryKeyValues.length == 1) {
                isSelectOneBill = QueryServiceHelper.exists("cad_alloccalcreport", primaryKeyValues[0]);
            }
            if (isSelectOneBill) {
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId("cad_alloccalcreport");
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setPkId(primaryKeyValues[0]);
                // Appending the bill id to this page's id gives each bill its own report tab;
                // opening the same bill again reuses that page id.
                billShowParameter.setPageId(this.getPageCache().getPageId() + primaryKeyValues[0]);
                getView().showForm(billShowParameter);
            } else {
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_alloccalcreport", true, 1, false);
                String org = this.getPageCache().get(ORG_FIELD);
                // Without a cached org selection nothing opens and no message is shown.
                if (org == null) {
                    return;
                }
                // The org cache holds a JSON array of ids and only the first is passed on; for
                // example, a cached array of two org ids sends just the first one as "org".
                List<String> list = (List<String>) SerializationUtils.fromJsonString(org, List.class);
                String orgId = list.get(0);
                String accountId = this.getPageCache().get("costaccount");
                listShowParameter.setCustomParam("appnum", this.getView().getFormShowParameter().getAppId());
                listShowParameter.setCustomParam("org", orgId);
                listShowParameter.setCustomParam("costAccount", accountId);
                listShowParameter.setPageId(this.getPageCache().getPageId() + "cad_alloccalcreport");
                this.getView().showForm(listShowParameter);
            }
        }
    }

    /**
     * Applies homepage-supplied defaults to the common filter columns, but only when the page was
     * opened from the homepage and only on the first init after data creation.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if (isMatchCondition(paramMap) && isFirstInitFilterByMainPage) {
            mainPageFilterInit(filterColumns, paramMap);
            this.isFirstInitFilterByMainPage = false;
        }
    }

    /**
     * 首页过滤
     *
     * @param filterColumns
     * @param paramMap
     */
    private void mainPageFilterInit(List<FilterColumn> filterColumns, Map<String, Object> paramMap) {
        for (int i = 0; i < filterColumns.size(); i++) {
            FilterColumn filterColumn = filterColumns.get(i);
            // Each entry is cast to CommonFilterColumn, so this loop expects the common filter
            // list to contain only that column type.
            CommonFilterColumn schemeFilterColumn = (CommonFilterColumn) filterColumn;
            String schemeFilterColumnName = schemeFilterColumn.getFieldName();
            if ("costaccount.name".equals(schemeFilterColumnName) && paramMap.get("costaccount") != null) {
                List<Object> orgIdList = new ArrayList<>();
                orgIdList.add(paramMap.get("org"));
                // The cost-account choices are rebuilt for the single org passed in, so the
                // default below is one of the listed items.
                List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIdList);
                schemeFilterColumn.setComboItems(comboItems);
                schemeFilterColumn.setDefaultValue(paramMap.get("costaccount").toString());
                // The period branch below reads this cache entry, so the period choices depend on
                // the cost-account column coming earlier in the list or on a value cached before
                // this call.
                this.getPageCache().put("costaccount", paramMap.get("costaccount").toString());
            } else if ("org.name".equals(schemeFilterColumnName) && paramMap.get("org") != null) {
                schemeFilterColumn.setDefaultValue(paramMap.get("org").toString());
            } else if ("allocstatus".equals(schemeFilterColumnName) && paramMap.get("allocstatus") != null) {
                // allocstatus arrives as a JSON array string, for example a two-element array,
                // which becomes two default values for the multi-select column.
                List<String> parseArray = JSONArray.parseArray(paramMap.get("allocstatus").toString(), String.class);
                schemeFilterColumn.setDefaultValues(parseArray.toArray());
            } else {
                if ("period.name".equals(schemeFilterColumnName) && this.getPageCache().get("costaccount") != null) {
                    List<ComboItem> pcomboItems = getPeriodComboItemsByLast(Long.valueOf(this.getPageCache().get("costaccount")));
                    schemeFilterColumn.setComboItems(pcomboItems);
                }
                // Every other column, period included, gets its default cleared so earlier values
                // do not narrow the homepage view.
                schemeFilterColumn.setDefaultValue(null);
            }
        }
    }

    /**
     * 是否符合条件
     *
     * @param paramMap
     * @return
     */
    private boolean isMatchCondition(Map<String, Object> paramMap) {
        boolean flag = false;
        String key = (String) paramMap.get("source");
        if (StringUtils.equals("GardHomePlugin", key)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Cancels the default toolbar handling for importalloc and allocation and runs the plugin's
     * own flow. Import takes the cost-account mutex here; allocation takes it inside doAlloc.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String opertionKey = evt.getOperationKey();
        switch (opertionKey) {
            case "importalloc":
                // Cancelling first stops the platform's own handling even when a check below
                // returns early.
                evt.setCancel(true);
                if (CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。",
                            "MfgFeeAllocCostcenterListPlugin_11", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                Long costAccountId = Long.valueOf(this.getPageCache().get("costaccount"));
                // A non-empty return string means the "coImport" lock for this cost account was
                // not obtained, and the string is shown as the reason.
                String lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("coImport", costAccountId);
                if (StringUtils.isNotEmpty(lockErrStr)) {
                    this.getView().showErrorNotification(lockErrStr);
                    return;
                }
                MfgFeeAllocImportParam importDto = this.getPageImportDto();
                // From this point the lock is held, so each early exit releases it with the same
                // key form: cost account id followed by "coImport".
                if (importDto == null) {
                    SimpleMutexHelper.releaseXMutex("coImport", costAccountId + "coImport");
                    return;
                }
                if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(importDto.getOrg()), false, importDto.getAppnum(), "cad_mfgfeeallocco", "47156aff000000ac")) {
                    this.getView().showTipNotification(ResManager.loadKDString("无“成本中心内分配”的“新增”权限，请联系管理员。",
                            "MfgFeeAllocCostcenterListPlugin_15", "macc-cad-formplugin", new Object[0]));
                    SimpleMutexHelper.releaseXMutex("coImport", costAccountId + "coImport");
                    return;
                }
                // doSearchImport now owns the lock: it releases it on its own failure paths or
                // keeps it while the confirm dialog is open.
                this.doSearchImport(importDto);
                break;
            case "allocation":
                evt.setCancel(true);
                List<Long> ids = this.getSelectIds();
                // With no selected ids the allocation button does nothing and no message is shown.
                if (!ids.isEmpty()) {
                    List<Object> orgIds = this.getOrgCache();
                    // The permission is checked against the first cached org id only.
                    if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), orgIds.get(0).toString(), false, this.getView().getFormShowParameter().getAppId(), "cad_mfgfeeallocco", "80513208000000ac")) {
                        this.getView().showTipNotification(ResManager.loadKDString("无“成本中心内分配”的“分配”权限，请联系管理员。",
                                "MfgFeeAllocCostcenterListPlugin_16", "macc-cad-formplugin", new Object[0]));
                        return;
                    }
                    if (CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。",
                                "MfgFeeAllocCostcenterListPlugin_11", "macc-cad-formplugin", new Object[0]));
                        return;
                    }
                    // A null progress id tells doAlloc to start its own progress dialog and close
                    // callback.
                    this.doAlloc(ids, null);
                }
                break;
        }

    }

    /**
     * Stops confirm, unconfirm and allocation on bills outside the current period, and stops
     * voucher generation when any selected bill's period is not its cost account's current period.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "op_confirm":
            case "op_unconfirm":
            case "allocation":
                boolean historyPeriodData = this.historyDataPeriod(args);
                if (historyPeriodData) {
                    this.getView().showTipNotification(ResManager.loadKDString("操作失败，不允许对非当前期间数据进行操作。",
                            "MfgFeeAllocCostcenterListPlugin_10", "macc-cad-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            // Voucher generation checks each bill against its own cost account's current period,
            // not just the cost account cached on the page.
            case "generatevoucher":
                ListSelectedRowCollection selectedRows = args.getListSelectedData();
                Object[] pkValues = selectedRows.getPrimaryKeyValues();
                if (!CadEmptyUtils.isEmpty(selectedRows)) {
                    QFilter idFilter = new QFilter("id", "in", pkValues);
                    DynamicObjectCollection bills = QueryServiceHelper.query("cad_mfgfeeallocco",
                            "id,costaccount,period", idFilter.toArray());
                    // Collecting the distinct cost accounts lets one PeriodHelper call fetch every
                    // current period, and the map is keyed by cost account id.
                    Set<Long> costAccountIds = bills.stream()
                            .map(e -> e.getLong("costaccount"))
                            .collect(Collectors.toSet());
                    Map<Long, Long> costAccountCurrentPeriodMap = PeriodHelper.getAccountCurrentPeriod(costAccountIds);
                    boolean isCurrentPeriod = true;
                    // One mismatch rejects the whole batch. For example, if bill A and bill B
                    // share a cost account whose current period is P, and B is in an earlier
                    // period, the loop stops at B and the operation is cancelled.
                    for (DynamicObject bill : bills) {
                        if (bill.getLong("period") != costAccountCurrentPeriodMap.get(bill.getLong("costaccount"))) {
                            isCurrentPeriod = false;
                            break;
                        }
                    }
                    if (!isCurrentPeriod) {
                        this.getView().showTipNotification(ResManager.loadKDString("生成凭证失败，分配单的核算期间非当前期间，不允许生成凭证。",
                                "MfgFeeAllocCostcenterListPlugin_14", "macc-cad-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Returns true when any selected bill has a period other than the current period of the page's
     * cached cost account. Returns false when nothing is selected or no current period is found.
     */
    private boolean historyDataPeriod(BeforeDoOperationEventArgs args) {
        Long costAccountId = Long.valueOf(this.getPageCache().get("costaccount"));
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        if (!CadEmptyUtils.isEmpty(listSelectedData)) {
            Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
            QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
            DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            if (curPeriod != null) {
                // The query looks only for selected bills whose period differs from the current
                // period, so a single such bill is enough for exists to return true.
                qFilter.and("period", "!=", curPeriod.getLong("id"));
                return QueryServiceHelper.exists("cad_mfgfeeallocco", qFilter.toArray());
            }
        }
        return false;
    }

    /**
     * Refreshes the list after confirm or unconfirm, and opens the allocation report page for the
     * allocreport operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "op_confirm":
            case "op_unconfirm":
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "allocreport":
                String org = this.getPageCache().get(ORG_FIELD);
                // With no cached org the report is not opened and an error notification is shown
                // instead.
                if (org == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。",
                            "MfgFeeAllocCostcenterListPlugin_0", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                List<String> list = (List<String>) SerializationUtils.fromJsonString(org, List.class);
                // As in itemClick, only the first org id of the cached JSON array is used.
                String OrgId = list.get(0);
                String accountId = this.getPageCache().get("costaccount");
                openAllocReportPage("4", OrgId, accountId);
                break;
        }
    }

    /**
     * 分配入口
     *
     * @param ids
     * @param importProgressId 是否为导入过程中流转
     */
    private void doAlloc(List<Long> ids, String importProgressId) {
        MfgFeeInnerCostcenterAllocService service = this.getService();
        // Reads the cached cost account directly, so callers check that it is present beforehand
        // (beforeItemClick does this for the button path).
        Long costAccountId = Long.valueOf(this.getPageCache().get("costaccount"));
        String lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("coImport", costAccountId);
        if (StringUtils.isNotEmpty(lockErrStr)) {
            this.getView().showErrorNotification(lockErrStr);
            return;
        }
        //执行导入之后会连续执行分配，并保持进度
        if (!CadEmptyUtils.isEmpty(importProgressId)) {
            // In the import path the call runs inside doImport's progress task and reuses its
            // progress id. No result is cached here and no close callback is registered, so only
            // importResult handles the follow-up.
            service.doAlloc(ids, this.getView().getFormShowParameter().getAppId(), importProgressId);
        } else {
            try {
                // A fresh random progress id keeps this run's progress separate from any other run
                // on the page.
                String progressId = UUID.randomUUID().toString();
                ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("成本中心内分配",
                        "MfgFeeAllocCostcenterListPlugin_8", "macc-cad-formplugin", new Object[0]), () -> {
                    MfgAllocResult allocResult = new MfgAllocResult();
                    try {
                        // If the service throws, no result is cached, so the close callback
                        // finds nothing and confirms no bill.
                        allocResult = service.doAlloc(ids, this.getView().getFormShowParameter().getAppId(), progressId);
                    } catch (Exception e) {
                        ProgressHelper.showError(progressId, e.getMessage());
                        // Removing the entry also drops any result left by an earlier run, which
                        // closedCallBack would otherwise read.
                        this.getPageCache().remove("responseInfo");
                        return;
                    }
                    // The result is stored as JSON because the page cache holds strings;
                    // closedCallBack turns it back into MfgAllocResult.
                    String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                    this.getPageCache().put("responseInfo", responseInfoStr);
                    //缓存被选择的分配单ID，分配成功后批量更新为“已确认”状态
                    this.getPageCache().put("selectAllocIds", SerializationUtils.toJsonString(ids));
                }, new CloseCallBack(this.getClass().getName(), "allocResult"));
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    /**
     * 检查单据信息，是否可以导入，生成单据信息
     *
     * @param importDto
     */
    private void doSearchImport(MfgFeeAllocImportParam importDto) {
        MfgFeeInnerCostcenterAllocService service = this.getService();
        long costAccountId = importDto.getCostaccount();

        //检查辅助生产单据是否确认
        boolean isAuxNotAllConfirm = service.isHasNotConfirmBill(importDto, "cad_auxprodalloc");
        // Unconfirmed auxiliary production bills block the import outright, with no prompt.
        if (isAuxNotAllConfirm) {
            SimpleMutexHelper.releaseXMutex("coImport", costAccountId + "coImport");
            this.getView().showErrorNotification(ResManager.loadKDString("导入数据失败：对应的辅助生产分配单未全部确认，请处理。",
                    "MfgFeeAllocCostcenterListPlugin_1", "macc-cad-formplugin", new Object[0]));
            return;
        }
        Boolean isMergeBill = SysParamHelper.isMergeBill(importDto.getOrg(), importDto.getCostaccount(), importDto.getAppnum());
        // The merge-bill system parameter is stored on the import parameters, so the service and
        // the later cached copy both carry it.
        importDto.setMergeBill(isMergeBill);
        // 检查自有单据 是否有数据，数据是否生成凭证，数据是否已确认
        boolean billHasData = service.isBillHasDataFilterByCostCenter(importDto, "cad_mfgfeeallocco", null);
        // The voucher and confirmed-state checks apply only when bills already exist, the app is
        // not "eca", and merge-bill mode is on; in other cases existing bills are deleted without
        // these two checks.
        if (billHasData && !"eca".equals(importDto.getAppnum()) && isMergeBill) {
            if (service.isBillGenVounumsFilterByCostCenter(importDto, "cad_mfgfeeallocco")) {
                SimpleMutexHelper.releaseXMutex("coImport", costAccountId + "coImport");
                this.getView().showTipNotification(ResManager.loadKDString("分配单已生成凭证，不允许重新导入，请删除凭证后再操作。",
                        "MfgFeeAllocCostcenterListPlugin_2", "macc-cad-formplugin", new Object[0]));
                return;
            }
            //是否已全部反确认
            if (service.isBillHasDataFilterByCostCenter(importDto, "cad_mfgfeeallocco",
                    ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                SimpleMutexHelper.releaseXMutex("coImport", costAccountId + "coImport");
                this.getView().showTipNotification(ResManager.loadKDString("导入数据失败：当前分配单需要全部反确认，才能重新导入数据；请先进行反确认操作。",
                        "MfgFeeAllocCostcenterListPlugin_3", "macc-cad-formplugin", new Object[0]));
                return;
            }
        }
        //基本生产单据是否确认
        boolean isBasicNotAllConfirm = service.isHasNotConfirmBill(importDto, "cad_basicalloc");
        if (isBasicNotAllConfirm) {
            // Unconfirmed basic production bills only warn: the user may continue. The lock stays
            // held until confirmCallBack releases it or passes it on to the import.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_DOIMPORT, this);
            String confirmTip = ResManager.loadKDString("基本生产分配单有未确认状态，请确认是否导入数据？",
                    "MfgFeeAllocCostcenterListPlugin_4", "macc-cad-formplugin", new Object[0]);
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            // The import parameters are cached so that confirmCallBack can rebuild them after the
            // dialog closes.
            this.getPageCache().put(KEY_IMPORT_JSON, SerializationUtils.toJsonString(importDto));
            return;
        }
        if (billHasData) {
            // Existing bills matching the import parameters are deleted before importing, so the
            // import writes a fresh set.
            service.deleteInnerCostcenterBills(importDto);
        }
        doImport(importDto);
    }

    /**
     * On Yes, rebuilds the cached import parameters, deletes the matching bills and imports. On
     * No, releases the lock taken in beforeItemClick, using the cached cost account.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (StringUtils.equals(CONFIRMBACK_DOIMPORT, e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                // The parameters were written with SerializationUtils and are read here with
                // fastjson's JSON.parseObject, so the two JSON forms must stay compatible.
                MfgFeeAllocImportParam importDto = JSON.parseObject(this.getPageCache().get(KEY_IMPORT_JSON), MfgFeeAllocImportParam.class);
                MfgFeeInnerCostcenterAllocService service = this.getService();
                service.deleteInnerCostcenterBills(importDto);
                doImport(importDto);
            } else {
                Long costAccountId = Long.valueOf(this.getPageCache().get("costaccount"));
                SimpleMutexHelper.releaseXMutex("coImport", costAccountId + "coImport");
            }
        }
    }

    /**
     * Lets the parent build the list columns, then hides the product-group column for the "sca"
     * app.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        productGroupVisible(args);
    }

    /**
     * Finishes the progress tasks: "allocResult" comes from doAlloc and "importResult" from
     * doImport. Each branch reads the result the task cached, reports it, confirms bills where
     * allocation did not fail, and refreshes the list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        this.getView().hideLoading();
        String actionId = e.getActionId();
        switch (actionId) {
            case "allocResult":
                String responseInfoStr = this.getPageCache().get("responseInfo");
                // An empty entry means the allocation task threw (it removed the entry) or never
                // cached anything, so no bill is confirmed and no result is shown.
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                MfgAllocResult allocResult = (MfgAllocResult) SerializationUtils
                        .fromJsonString(responseInfoStr, MfgAllocResult.class);
                // Any status other than Failure counts, so a partial result still confirms all the
                // selected bills.
                if (!AllocResultEnum.Failure.getResult().equals(allocResult.getAllocStatus())) {
                    String selectAllocIdstr = this.getPageCache().get("selectAllocIds");
                    if (CadEmptyUtils.isEmpty(selectAllocIdstr)) {
                        return;
                    }
                    List<Long> selectAllocIds = (List<Long>) SerializationUtils
                            .fromJsonString(selectAllocIdstr, List.class);
                    OperationServiceHelper.executeOperate(
                            "op_confirm", "cad_mfgfeeallocco",
                            selectAllocIds.toArray(),
                            OperateOption.create());
                    this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                }
                //处理执行情况，视图层渲染展示
                viewAllocResult(allocResult, this.getView());
                this.getView().invokeOperation(KEY_REFRESH);
                break;
            case "importResult":
                String importResponseInfoStr = this.getPageCache().get("importresponseInfo");
                // Missing import result or parameters end the callback silently, with no
                // notification and no refresh.
                if (CadEmptyUtils.isEmpty(importResponseInfoStr)) {
                    return;
                }
                ExecuteResult result = (ExecuteResult) SerializationUtils.fromJsonString(importResponseInfoStr, ExecuteResult.class);
                String importDtoStr = this.getPageCache().get("importDto");
                if (CadEmptyUtils.isEmpty(importDtoStr)) {
                    return;
                }
                MfgFeeAllocImportParam importDto = (MfgFeeAllocImportParam) SerializationUtils
                        .fromJsonString(importDtoStr, MfgFeeAllocImportParam.class);
                if (result.isSuccess()) {
                    // A "Success" message supplied by the service takes priority over the
                    // count-based messages built below.
                    String successTip = (String) result.getSuccessInfo().get("Success");
                    if (StringUtils.isEmpty(successTip)) {
                        if (result.getSuccessQty() > 0) {
                            // The count fills the %s placeholder; for example, 3 generated bills
                            // gives "成功生成3张单据。".
                            String successMsg = ResManager.loadKDString("成功生成%s张单据。",
                                    "MfgFeeAllocCostcenterListPlugin_5", "macc-cad-formplugin", new Object[0]);
                            this.getView().showSuccessNotification(
                                    String.format(successMsg, result.getSuccessQty()));
                        } else {
                            Long costaccount = importDto.getCostaccount();
                            Boolean groupCostAccount = GroupCostHelper.isGroupCostAccount(costaccount);
                            // With zero new bills, the import is still reported as successful when
                            // the cost account is a group cost account and bills already exist for
                            // this org and cost account in the group fields; otherwise the user is
                            // told no matching data was found.
                            QFilter filter = new QFilter("grporg", "=", importDto.getOrg());
                            filter.and("grpcostacccount", "=", costaccount);
                            boolean cropExists = QueryServiceHelper.exists("cad_mfgfeeallocco", filter.toArray());
                            if (groupCostAccount && cropExists) {
                                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。",
                                        "MfgFeeAllocCostcenterListPlugin_13", "macc-cad-formplugin", new Object[0]));
                            } else {
                                this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。",
                                        "MfgFeeAllocCostcenterListPlugin_6", "macc-cad-formplugin", new Object[0]));
                            }
                        }
                    } else {
                        this.getView().showSuccessNotification(successTip);
                    }
                    this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                } else {
                    result.showNotificationSample(this.getView());
                }
                // Runs after success and failure alike: every bill now in allocated status for the
                // import scope is moved to confirmed, which covers bills allocated inline by
                // doImport.
                List<Long> allocEntityBillIds = getCoEntityBillIds(importDto, ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
                if (!CadEmptyUtils.isEmpty(allocEntityBillIds)) {
                    OperationServiceHelper.executeOperate(
                            "op_confirm", "cad_mfgfeeallocco",
                            allocEntityBillIds.toArray(),
                            OperateOption.create());
                }
                this.getView().invokeOperation(KEY_REFRESH);
                break;
        }
    }

    /**
     * 判断是否显示生产组
     *
     * @param args
     */
    private void productGroupVisible(BeforeCreateListColumnsArgs args) {
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("sca".equals(appId)) {
            ListViewUtils.hiddenListColumn(args, Sets.newHashSet("productgroup.name"));
        }
    }

    /**
     * 获取自有单据（成本中心内分配）ids,用于批量分配（或更新状态）
     *
     * @param importDto
     * @param allocStatus 分配状态
     */
    public List<Long> getCoEntityBillIds(MfgFeeAllocImportParam importDto, String allocStatus) {
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter("org", "=", importDto.getOrg());
        filter.and("costaccount", "=", importDto.getCostaccount());
        filter.and("period", "=", importDto.getPeriod());
        filter.and("allocstatus", "=", allocStatus);
        // The manufacturing-org filter is added only in factory mode; otherwise bills from all
        // manufacturing orgs of the org match.
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", "in", importDto.getManuorg());
        }
        if (!CadEmptyUtils.isEmpty(importDto.getImportCostCenterIds())) {
            filter.and("benefcostcenter", "in", importDto.getImportCostCenterIds());
        }
        filter.and("appnum", "=", importDto.getAppnum());
        // try-with-resources closes the DataSet even if reading a row throws; row.getLong(0) reads
        // the single selected "id" column.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getCoEntityBillIds", "cad_mfgfeeallocco",
                "id", new QFilter[]{filter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong(0));
            }
        }
        return ids;
    }

    /**
     * 成本中心内分配导入
     */
    private void doImport(MfgFeeAllocImportParam importDto) {
        if (importDto == null) {
            return;
        }
        MfgFeeInnerCostcenterAllocService service = this.getService();
        // The flag is read once, before the task starts, and the lambda captures it.
        boolean isAutoAlloc = isDisableAutoAlloc();
        String progressId = UUID.randomUUID().toString();
        ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("导入数据",
                "MfgFeeAllocCostcenterListPlugin_9", "macc-cad-formplugin", new Object[0]), () -> {
            ExecuteResult result = new ExecuteResult();
            try {
                result = service.feeAllocInnerCostcenterImport(importDto, progressId);
                //导入且分配
                if (isAutoAlloc) {
                    // Only bills still unallocated after the import are passed on, and an empty
                    // list skips allocation.
                    List<Long> unAllocEntityBillIds = getCoEntityBillIds(importDto, ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
                    if (!CadEmptyUtils.isEmpty(unAllocEntityBillIds)) {
                        this.doAlloc(unAllocEntityBillIds, progressId);
                    }
                }
            } catch (Exception e) {
                // On failure the default empty ExecuteResult is still cached below, so
                // closedCallBack still runs its importResult handling.
                ProgressHelper.showError(progressId, e.getMessage());
            }
            String responseInfoStr = SerializationUtils.toJsonString(result);
            String importDtoStr = SerializationUtils.toJsonString(importDto);
            this.getPageCache().put("importresponseInfo", responseInfoStr);
            // Both entries must be present for the importResult branch to act; it returns early
            // when either is empty.
            this.getPageCache().put("importDto", importDtoStr);
        }, new CloseCallBack(this.getClass().getName(), "importResult"));
    }

    /**
     * A new service object is made on each call, so no service state carries over between import,
     * allocation and callbacks.
     */
    private MfgFeeInnerCostcenterAllocService getService() {
        return new MfgFeeInnerCostcenterAllocService();
    }

    /**
     * Org choices are limited to cad_mfgfeeallocco with the given permission item under the
     * current app id.
     */
    @Override
    protected List<ComboItem> getORGComboItemList() {
        return OrgHelper.getOrgComboItems("cad_mfgfeeallocco", "47150e89000000ac",
                this.getView().getFormShowParameter().getAppId());
    }
}
