/*
 * Serves the list page of plan auxiliary-production allocation bills (entity cad_planauxprodalloc)
 * and drives four actions on them: importing data, allocating, confirming and unconfirming. When
 * list rows are selected, an action works on those bills. Otherwise it builds a set of periods
 * from the plan scheme's start periods, narrowed to the periods the user chose, looks up the bills
 * in the matching status for those periods, and acts on all of them. Import and allocation run in
 * a background progress task under a mutex held per plan scheme, and cache their results as JSON
 * in the page cache for the close callbacks. The MfgFeeAllocImportParam from getPageImportDto
 * carries the working period map, and each step mutates it in turn.
 */
package kd.macc.cad.formplugin.planfeealloc;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.business.feealloc.MfgFeeAuxProdAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PlanFeeAuxProdAllocListPlugin extends PlanFeeAllocBaseListPlugin {
    /**
     * Callback id that confirmCallBack matches to delete existing bills and re-import the cached
     * import parameters.
     */
    private static final String CONFIRMBACK_DOIMPORT = "do_import";
    /**
     * Callback id that confirmCallBack matches to run op_unconfirm again with the do_unconfirm
     * option variable set to "true".
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";

    /**
     * Page-cache key under which the import parameters are stored as JSON for the do_import
     * confirmation path.
     */
    private static final String KEY_IMPORT_JSON = "importdtos";

    /**
     * Keeps the base filter and sort, then adds an appnum equality filter with the current app id,
     * but only when AppIdHelper reports a Macc view.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("period desc,billno asc");// 按期间倒序、单据编号正序排序
        if (AppIdHelper.isMacc(this.getView())) {
            e.getQFilters().add(new QFilter("appnum", "=", getView().getFormShowParameter().getAppId()));
        }
    }

    /**
     * Intercepts the list operations before they run. Most branches cancel the framework operation
     * and do the work themselves. A branch leaves the operation running only when rows are
     * selected, or when the plan scheme has no start periods.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key chooses the branch. Keys with no case fall through the switch with
        // nothing added.
        FormOperate operate = (FormOperate)args.getSource();
        MfgFeeAllocImportParam importDto = null;
        List<Long> ids = null;
        List<Long> periodIds = null;
        switch (operate.getOperateKey()) {
            case "importcollc":
                // Import always works on periods, never on selected rows. A null import parameter,
                // meaning the page conditions are incomplete, cancels the operation.
                importDto = getPageImportDto();
                if (importDto == null) {
                    args.setCancel(true);
                    return;
                }
                periodIds = PlanFeeAllocHelper.getPlanStartPeriods(importDto.getPlanscheme());
                // With no start periods for the plan scheme, the operation is returned without
                // being cancelled, so the framework runs its own importcollc.
                if (periodIds.isEmpty()) {
                    return;
                }
                // 取交集
                args.setCancel(true);
                // The operation was already cancelled above, so every return from here on ends the
                // action with nothing imported.
                List<Long> periodSelIds = getPeriodSelIds();
                // With no period chosen on the page, every start period is used. Otherwise only
                // the intersection is kept: start periods [101,102,103] and chosen [102,104] leave
                // only 102 in the calc period map.
                if (CadEmptyUtils.isEmpty(periodSelIds)) {
                    for (Long periodId : periodIds) {
                        importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                    }
                } else {
                    for (Long periodId : periodSelIds) {
                        if (periodIds.contains(periodId)) {
                            importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                        }
                    }
                    // An empty intersection, such as chosen [104] against the example above, ends
                    // the action silently.
                    if (importDto.getCalcPeriodMap().isEmpty()) {
                        return;
                    }
                }
                // Checks each period for confirmed bills, deletes existing data for the rest, and
                // starts the import.
                doSearchImport(importDto);
                break;
            // Selected rows let the allocation operation run normally, and afterDoOperation then
            // allocates those rows. With no selection, the operation is cancelled and every
            // unallocated bill in the intersected periods is allocated.
            case "allocation":// 分配
                ids = getSelectIds();
                if (ids.isEmpty()) {
                    args.setCancel(true);
                    importDto = getPageImportDto();
                    if (importDto == null) {
                        return;
                    }
                    periodIds = PlanFeeAllocHelper.getPlanStartPeriods(importDto.getPlanscheme());
                    if (periodIds.isEmpty()) {
                        return;
                    }
                    // 取交集
                    periodSelIds = getPeriodSelIds();
                    if (CadEmptyUtils.isEmpty(periodSelIds)) {
                        for (Long periodId : periodIds) {
                            importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                        }
                    } else {
                        for (Long periodId : periodSelIds) {
                            if (periodIds.contains(periodId)) {
                                importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                            }
                        }
                        if (importDto.getCalcPeriodMap().isEmpty()) {
                            return;
                        }
                    }
                    // The calc period map is the query input, and the result maps period id to the
                    // ids of bills in the requested status. An empty map means no bill in those
                    // periods is unallocated.
                    MfgFeeAuxProdAllocService service = this.getService();
                    Map<Long, List<Long>> periodIdMap =
                        service.getEntityBillIdsFromStatus(importDto, "cad_planauxprodalloc", new String[] {ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue()});
                    if (periodIdMap.isEmpty()) {
                        getView().showTipNotification(
                            ResManager.loadKDString("所选期间未找到未分配的单据。", "PlanFeeAuxProdAllocListPlugin_11", "macc-cad-formplugin", new Object[0]));
                        return;
                    }
                    // 找到直接做分配
                    List<Long> allocIds = new ArrayList<>(10);
                    // Bill ids of all periods are flattened into one list, so a single doAlloc
                    // call allocates them together.
                    for (List<Long> idList : periodIdMap.values()) {
                        allocIds.addAll(idList);
                    }
                    doAlloc(allocIds);
                }
                break;
            // Mirrors the allocation branch. Selected rows let the operation run on to
            // afterDoOperation, while an empty selection confirms every allocated bill in the
            // intersected periods right here.
            case "op_confirm":
                ids = getSelectIds();
                if (ids.isEmpty()) {
                    args.setCancel(true);
                    importDto = getPageImportDto();
                    if (importDto == null) {
                        return;
                    }
                    periodIds = PlanFeeAllocHelper.getPlanStartPeriods(importDto.getPlanscheme());
                    if (periodIds.isEmpty()) {
                        return;
                    }
                    // 取交集
                    periodSelIds = getPeriodSelIds();
                    if (CadEmptyUtils.isEmpty(periodSelIds)) {
                        for (Long periodId : periodIds) {
                            importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                        }
                    } else {
                        for (Long periodId : periodSelIds) {
                            if (periodIds.contains(periodId)) {
                                importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                            }
                        }
                        if (importDto.getCalcPeriodMap().isEmpty()) {
                            return;
                        }
                    }
                    MfgFeeAuxProdAllocService service = this.getService();
                    Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planauxprodalloc",
                        new String[] {ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()});
                    if (periodIdMap.isEmpty()) {
                        getView().showTipNotification(
                            ResManager.loadKDString("所选期间未找到已分配的单据。", "PlanFeeAuxProdAllocListPlugin_12", "macc-cad-formplugin", new Object[0]));
                        return;
                    }
                    // 找到直接做确认
                    List<Long> allocIds = new ArrayList<>(10);
                    for (List<Long> idList : periodIdMap.values()) {
                        allocIds.addAll(idList);
                    }
                    // Success is shown, and the op_confirm log written with "00", only when the
                    // service returns no messages. Any message logs "01" instead.
                    List<String> errorMsgs =
                        service.doSelectConfirm(allocIds, getView().getFormShowParameter().getAppId(), "cad_planauxprodalloc");
                    showErrorMsg(errorMsgs);
                    if (errorMsgs == null || errorMsgs.size() == 0) {
                        getView()
                            .showSuccessNotification(ResManager.loadKDString("“确认”成功。", "PlanFeeAuxProdAllocListPlugin_2", "macc-cad-formplugin", new Object[0]));
                        this.insertOperLog("op_confirm", "00");// 操作日志
                    } else {
                        this.insertOperLog("op_confirm", "01"); // 操作日志
                    }
                    // The list is refreshed whether or not some bills failed, so the status column
                    // matches what the service saved.
                    getView().invokeOperation("refresh", OperateOption.create());
                }
                break;
            // Unconfirm is always cancelled as a framework operation and is carried out here: by
            // period when nothing is selected, otherwise by the selected bills grouped by period.
            case "op_unconfirm":
                MfgFeeAuxProdAllocService service = getService();
                importDto = getPageImportDto();
                args.setCancel(true);
                if (importDto == null) {
                    return;
                }
                // The null check on the import parameters comes before the selection check, so
                // even a row-based unconfirm needs complete page conditions.
                ids = this.getSelectIds();
                if (ids.isEmpty()) {
                    periodIds = PlanFeeAllocHelper.getPlanStartPeriods(importDto.getPlanscheme());
                    if (periodIds.isEmpty()) {
                        return;
                    }
                    // 取交集
                    periodSelIds = getPeriodSelIds();
                    if (CadEmptyUtils.isEmpty(periodSelIds)) {
                        for (Long periodId : periodIds) {
                            importDto.getCalcPeriodMap().put(periodId, this.getPeriodName(periodId));
                        }
                    } else {
                        for (Long periodId : periodSelIds) {
                            if (periodIds.contains(periodId)) {
                                importDto.getCalcPeriodMap().put(periodId, this.getPeriodName(periodId));
                            }
                        }
                        if (importDto.getCalcPeriodMap().isEmpty()) {
                            return;
                        }
                    }
                    // Looks up confirmed bills in the intersected periods only.
                    Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planauxprodalloc",
                        new String[] {ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()});
                    // Rebuilds the calc period map from the periods that really have confirmed
                    // bills. The downstream check in doSearchUnConfirm then tests and names only
                    // those periods.
                    importDto.getCalcPeriodMap().clear();
                    for (Long periodId : periodIdMap.keySet()) {
                        importDto.getCalcPeriodMap().put(periodId, this.getPeriodName(periodId));
                    }
                    if (periodIdMap.isEmpty()) {
                        getView().showTipNotification(
                            ResManager.loadKDString("所选期间未找到已确认的单据。", "PlanFeeAuxProdAllocListPlugin_13", "macc-cad-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    doSearchUnConfirm(importDto, periodIdMap);
                } else {
                    // Groups the selected bills by their period in the order the service returns
                    // them. Rows (id 1, period 10), (id 2, period 11), (id 3, period 10) give
                    // {10:[1,3], 11:[2]}.
                    DynamicObjectCollection cols = service.getAuxProdBill(ids, "cad_planauxprodalloc");
                    Map<Long, List<Long>> periodBillIdsMap = new LinkedHashMap<>();
                    for (DynamicObject dyn : cols) {
                        periodBillIdsMap.computeIfAbsent(dyn.getLong("period"), t -> new ArrayList<>(10)).add(dyn.getLong("id"));
                    }
                    for (Long periodId : periodBillIdsMap.keySet()) {
                        importDto.getCalcPeriodMap().put(periodId, this.getPeriodName(periodId));
                    }
                    // The calc period map here holds only periods of selected bills, so the
                    // downstream check covers just those.
                    doSearchUnConfirm(importDto, periodBillIdsMap);
                }
        }

    }

    /**
     * Runs after an operation succeeds. A null or failed result ends the method before any case
     * runs.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getOperationResult() == null) {
            return;
        } else if (!e.getOperationResult().isSuccess()) {
            return;
        }

        // The app id is read once and passed to the permission check of the allocation case.
        String appId = this.getView().getFormShowParameter().getAppId();
        switch (e.getOperateKey()) {
            case "allocation":
                if (e.getOperationResult().isSuccess()) {// 如果操作成功
                    // Allocation of selected rows also needs the alloc permission item. Without it
                    // the method returns and nothing is allocated or refreshed.
                    if (!this.permItemCheck("alloc", "cad_planauxprodalloc", "80513208000000ac", appId)) {
                        return;
                    }
                    // The refresh that follows is invoked right after the background task has been
                    // started, not when it finishes.
                    doAllocOperation(e);
                    this.getView().invokeOperation("refresh", OperateOption.create());
                }
                break;
            // This case is reached only when rows were selected, because beforeDoOperation cancels
            // op_confirm when the selection is empty. It confirms exactly the selected bills.
            case "op_confirm":
                MfgFeeAuxProdAllocService service = getService();
                List<String> errorMsgs =
                    service.doSelectConfirm(getSelectIds(), getView().getFormShowParameter().getAppId(), "cad_planauxprodalloc");
                showErrorMsg(errorMsgs);
                if (errorMsgs == null || errorMsgs.size() == 0) {
                    getView().showSuccessNotification(ResManager.loadKDString("“确认”成功。", "PlanFeeAuxProdAllocListPlugin_2", "macc-cad-formplugin", new Object[0]));
                }
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            // Opens the allocation report for the first accounting organisation cached on the
            // page, along with the cached cost account and plan scheme ids.
            case "allocreport":
                // The cached organisation value is a JSON list of ids. A missing value stops the
                // report with an error notification.
                String org = this.getPageCache().get(ORG_FIELD);
                if (org == null) {
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("核算组织不能为空。", "PlanFeeAuxProdAllocListPlugin_4", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                @SuppressWarnings("unchecked")
                List<String> list = (List<String>)SerializationUtils.fromJsonString(org, List.class);
                // Only the first organisation is used: a cached value of ["100","200"] opens the
                // report for "100".
                String OrgId = list.get(0);
                String accountId = this.getPageCache().get("costaccount");
                String planschemeId = this.getPageCache().get("planscheme");
                openAllocReportPage("6", OrgId, accountId, planschemeId);
                break;
            default:
                break;
        }
    }

    /**
     * Shows service error messages. A null or empty list shows nothing, one message appears as an
     * error notification, and several are joined into one message box.
     */
    private void showErrorMsg(List<String> errorMsgs) {
        if (errorMsgs == null || errorMsgs.isEmpty()) {
            return;
        }
        if (errorMsgs.size() == 1) {
            this.getView().showErrorNotification(errorMsgs.get(0));
        } else {
            // Each message is followed by CRLF, so ["a","b"] becomes "a\r\nb\r\n".
            StringBuilder sb = new StringBuilder();
            errorMsgs.forEach(t -> {
                sb.append(t).append("\r\n");
            });
            this.getView().showMessage(sb.toString());
        }
    }

    /**
     * Allocates the selected rows after the allocation operation succeeds, but only when the list
     * currently holds at least one row.
     */
    private void doAllocOperation(AfterDoOperationEventArgs e) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        // An empty list, meaning nothing has been queried yet, shows a hint and stops before the
        // selection is read.
        if (rows.size() < 1) {
            this.getView().showTipNotification(
                ResManager.loadKDString("分配操作前，请先按条件查询出数据。", "PlanFeeAuxProdAllocListPlugin_5", "macc-cad-formplugin", new Object[0]));
            return;
        }
        // An empty selection is ignored here, because beforeDoOperation already handled that case.
        List<Long> ids = getSelectIds();
        if (ids.isEmpty()) {
            return;
        }
        doAlloc(ids);

    }

    /**
     * Starts allocation as a background progress task. With null ids it allocates everything the
     * page import parameters cover, otherwise exactly the given bill ids. The result is written to
     * the page cache under responseInfo, and the close callback is tagged allocResult.
     */
    private void doAlloc(List<Long> ids) {
        MfgFeeAuxProdAllocService service = this.getService();
        // A fresh random id ties this run to its own progress display.
        String progressId = UUID.randomUUID().toString();
        Long planschemeId = Long.valueOf(getPageCache().get("planscheme"));
        // Takes the per-plan-scheme allocation mutex before any work. A non-empty returned string
        // is the reason it could not be taken, and is shown as an error without starting the task.
        String lockErrStr = SimpleMutexHelper.planmfgCheckAndRequireXMutex("planauxAlloc", planschemeId);
        if (StringUtils.isNotEmpty(lockErrStr)) {
            getView().showErrorNotification(lockErrStr);
            return;
        }
        // The null-ids path reads the import parameters only after taking the lock, so it releases
        // the lock itself when they are missing.
        if (ids == null) {
            MfgFeeAllocImportParam importDto = getPageImportDto();
            if (importDto == null) {
                // Released with the plan scheme id joined to the text "planauxAlloc", as in both
                // task bodies below.
                SimpleMutexHelper.releaseXMutex("planauxAlloc", planschemeId + "planauxAlloc");
                return;
            }
            // 汇总分摊
            List<MfgFeeAllocImportParam> importDtos = new ArrayList<>();
            importDtos.add(importDto);
            // The third service argument is passed as true in both paths.
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("辅助生产分配", "PlanFeeAuxProdAllocListPlugin_6", "macc-cad-formplugin", new Object[0]),
                () -> {
                    MfgAllocResult allocResult = new MfgAllocResult();
                    try {
                        // If the service throws, the error goes to the progress display and
                        // allocResult stays the empty result created above. That empty result is
                        // still serialised to the cache.
                        allocResult = service.doAlloc(importDtos, progressId, true);
                    } catch (Exception e) {
                        ProgressHelper.showError(progressId, e.getMessage());
                    } finally {
                        // The lock is released in finally, so a failed allocation still frees the
                        // plan scheme for the next run.
                        SimpleMutexHelper.releaseXMutex("planauxAlloc", planschemeId + "planauxAlloc");
                    }
                    // The result is stored as JSON, not as an object, so the close callback can
                    // read it back from the page cache.
                    String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                    this.getPageCache().put("responseInfo", responseInfoStr);
                }, new CloseCallBack(this.getClass().getName(), "allocResult"));
        } else {
            // 选择分摊
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("辅助生产分配", "PlanFeeAuxProdAllocListPlugin_6", "macc-cad-formplugin", new Object[0]),
                () -> {
                    // Same flow as the null-ids path, but allocates only the given bill ids within
                    // the current app.
                    MfgAllocResult allocResult = new MfgAllocResult();
                    try {
                        // The app id is read from the view inside the task body, that is, when the
                        // task runs.
                        allocResult = service.doSelectAlloc(ids, this.getView().getFormShowParameter().getAppId(), progressId, true);
                    } catch (Exception e) {
                        ProgressHelper.showError(progressId, e.getMessage());
                    } finally {
                        SimpleMutexHelper.releaseXMutex("planauxAlloc", planschemeId + "planauxAlloc");
                    }
                    String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                    this.getPageCache().put("responseInfo", responseInfoStr);
                }, new CloseCallBack(this.getClass().getName(), "allocResult"));
        }
    }

    /**
     * Handles the return of the period-selection dialogs. Each action id merges the chosen periods
     * into the import parameters and runs the matching action, and an empty or null return does
     * nothing. Other action ids, such as the progress tasks' allocResult and importResult, are
     * left to the superclass call made first.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Hides the loading mask before any branch, so an early return cannot leave the page
        // blocked.
        this.getView().hideLoading();
        String actionId = e.getActionId();
        MfgFeeAllocImportParam importDto = null;
        List<Long> ids = null;
        List<DynamicObject> selectData = null;
        switch (actionId) {
            case "importselect":
                // The dialog is expected to return a list of rows. The current periods taken from
                // those rows are merged into the calc period map.
                selectData = (List<DynamicObject>)e.getReturnData();
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }
                importDto = this.getPageImportDto();
                if (importDto != null) {
                    // Unlike the operation path, there is no intersection with plan start periods
                    // here. The dialog's periods are used as returned.
                    importDto.getCalcPeriodMap().putAll(getSelectCurrentPeriods(selectData));
                    doSearchImport(importDto);
                }
                break;
            // Same as the empty-selection allocation branch, but with periods from the dialog.
            case "allocselect":
                selectData = (List<DynamicObject>)e.getReturnData();
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }
                importDto = this.getPageImportDto();
                if (importDto != null) {
                    importDto.getCalcPeriodMap().putAll(getSelectCurrentPeriods(selectData));
                    MfgFeeAuxProdAllocService service = this.getService();
                    Map<Long, List<Long>> periodIdMap =
                        service.getEntityBillIdsFromStatus(importDto, "cad_planauxprodalloc", new String[] {ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue()});
                    if (periodIdMap.isEmpty()) {
                        getView().showTipNotification(
                            ResManager.loadKDString("所选期间未找到未分配的单据。", "PlanFeeAuxProdAllocListPlugin_11", "macc-cad-formplugin", new Object[0]));
                        return;
                    }
                    // 找到直接做分配
                    ids = new ArrayList<>(10);
                    for (List<Long> idList : periodIdMap.values()) {
                        ids.addAll(idList);
                    }
                    // Non-null ids make doAlloc allocate these bills, not the whole import scope.
                    doAlloc(ids);
                }
                break;
            // Confirms every allocated bill in the chosen periods and refreshes whether or not
            // errors came back.
            case "confirmselect":
                selectData = (List<DynamicObject>)e.getReturnData();
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }
                importDto = this.getPageImportDto();
                if (importDto != null) {
                    importDto.getCalcPeriodMap().putAll(getSelectCurrentPeriods(selectData));
                    MfgFeeAuxProdAllocService service = this.getService();
                    Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planauxprodalloc",
                        new String[] {ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()});
                    if (periodIdMap.isEmpty()) {
                        getView().showTipNotification(
                            ResManager.loadKDString("所选期间未找到已分配的单据。", "PlanFeeAuxProdAllocListPlugin_12", "macc-cad-formplugin", new Object[0]));
                        return;
                    }
                    // 找到直接做确认
                    ids = new ArrayList<>(10);
                    for (List<Long> periodIds : periodIdMap.values()) {
                        ids.addAll(periodIds);
                    }
                    // No op_confirm log entry is written on this dialog path, unlike the operation
                    // path.
                    List<String> errorMsgs =
                        service.doSelectConfirm(ids, getView().getFormShowParameter().getAppId(), "cad_planauxprodalloc");
                    showErrorMsg(errorMsgs);
                    if (errorMsgs == null || errorMsgs.isEmpty()) {
                        getView()
                            .showSuccessNotification(ResManager.loadKDString("“确认”成功。", "PlanFeeAuxProdAllocListPlugin_2", "macc-cad-formplugin", new Object[0]));
                    }
                    getView().invokeOperation("refresh", OperateOption.create());
                }
                break;
            // Unconfirms every confirmed bill in the chosen periods, subject to the downstream
            // check in doSearchUnConfirm.
            case "unconfirmselect":
                selectData = (List<DynamicObject>)e.getReturnData();
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }
                importDto = this.getPageImportDto();
                if (importDto != null) {
                    MfgFeeAuxProdAllocService service = this.getService();
                    importDto.getCalcPeriodMap().putAll(this.getSelectCurrentPeriods(selectData));
                    Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planauxprodalloc",
                        new String[] {ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()});
                    // As in the operation path, the period map is narrowed to the periods that
                    // have confirmed bills, and their names are reloaded.
                    importDto.getCalcPeriodMap().clear();
                    for (Long periodId : periodIdMap.keySet()) {
                        importDto.getCalcPeriodMap().put(periodId, this.getPeriodName(periodId));
                    }
                    if (periodIdMap.isEmpty()) {
                        getView().showTipNotification(
                            ResManager.loadKDString("所选期间未找到已确认的单据。", "PlanFeeAuxProdAllocListPlugin_13", "macc-cad-formplugin", new Object[0]));
                        return;
                    }
                    doSearchUnConfirm(importDto, periodIdMap);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Unconfirms bills grouped by period, but skips every period whose downstream basic production
     * allocation bill (cad_planbasicalloc) is already confirmed. It removes those periods from
     * periodIdMap, which changes the caller's map, and names them in one hint.
     */
    private void doSearchUnConfirm(MfgFeeAllocImportParam importDto, Map<Long, List<Long>> periodIdMap) {
        MfgFeeAuxProdAllocService service = this.getService();
        List<Long> ids;
        StringBuilder msgStr;
        // 选中的期间中对应的下游基本生产分配单如果有状态为已确认的，提示不允许反确认
        List<Long> errorBacicPeriods = new ArrayList<>(10);
        // Walks the calc period map, not periodIdMap. Callers therefore make both hold the same
        // periods.
        for (Long periodId : importDto.getCalcPeriodMap().keySet()) {
            // setPeriod changes the shared parameter object, which keeps the last period checked
            // after the loop.
            importDto.setPeriod(periodId);
            if (service.isBillHasData(importDto, "cad_planbasicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                errorBacicPeriods.add(periodId);
            }
        }
        msgStr = new StringBuilder();
        if (!errorBacicPeriods.isEmpty()) {
            for (Long periodId : errorBacicPeriods) {
                if (msgStr.length() > 0) {
                    msgStr.append(",");
                }
                msgStr.append(importDto.getCalcPeriodMap().get(periodId));
                // Example: periods 10 and 11 with a confirmed cad_planbasicalloc in 10 give a hint
                // naming 10's period and leave only 11's bills to unconfirm.
                periodIdMap.remove(periodId);// 不允许反确认的期间移除
            }
            if (msgStr.length() > 0) {
                getView().showTipNotification(String.format(ResManager
                    .loadKDString("期间“%s”反确认失败，下游基本生产分配单已经确认，不允许反确认。", "PlanFeeAuxProdAllocListPlugin_16", "macc-cad-formplugin", new Object[0]),
                    msgStr.toString()));
            }
        }
        // When every period was blocked, the method stops after the hint: no service call, no log
        // entry and no refresh.
        if (periodIdMap.isEmpty()) {
            return;
        }
        // The bill ids of the remaining periods are flattened into one list for a single unconfirm
        // call.
        ids = new ArrayList<>(10);
        for (List<Long> periodIds : periodIdMap.values()) {
            ids.addAll(periodIds);
        }
        List<String> errorMsgs1 =
            service.doSelectUnConfirm(ids, this.getView().getFormShowParameter().getAppId(), "cad_planauxprodalloc");
        showErrorMsg(errorMsgs1);
        if (errorMsgs1 == null || errorMsgs1.isEmpty()) {
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("“反确认”成功。", "PlanFeeAuxProdAllocListPlugin_3", "macc-cad-formplugin", new Object[0]));
            this.insertOperLog("op_unconfirm", "00");// 操作日志
        } else {
            this.insertOperLog("op_unconfirm", "01");// 操作日志
        }
        // The list is refreshed after success or failure, so it shows the bills' current status.
        this.getView().invokeOperation("refresh", OperateOption.create());
    }

    /**
     * Handles the Yes answer of the two confirmation prompts. Any other answer does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes) {
            // Parses the import parameters cached as JSON under KEY_IMPORT_JSON, deletes the
            // existing bills for them, and imports again.
            if (StringUtils.equals(CONFIRMBACK_DOIMPORT, e.getCallBackId())) {// 引入数据
                MfgFeeAllocImportParam importDto =
                    JSON.parseObject(this.getPageCache().get(KEY_IMPORT_JSON), MfgFeeAllocImportParam.class);
                MfgFeeAuxProdAllocService service = this.getService();
                // Deletion uses whatever period the parsed parameters hold. doImport then iterates
                // the calc period map on its own.
                service.deleteAuxProdAndRelaBills(importDto, true);
                doImport(importDto);
            } else if (StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {// 反确认操作，二次触发
                // Invokes op_unconfirm again with the do_unconfirm option variable set to "true".
                OperateOption operationOption = OperateOption.create();
                operationOption.setVariableValue("do_unconfirm", "true");
                this.getView().invokeOperation("op_unconfirm", operationOption);
            }
        }

    }

    /**
     * Prepares an import per period. A period that already has confirmed auxiliary allocation
     * bills is refused, and every other period has its existing auxiliary bills and related bills
     * deleted. Refused periods are named in one hint and dropped before doImport.
     */
    private void doSearchImport(MfgFeeAllocImportParam importDto) {
        // The import lock is taken before any bill is deleted, so the bills of an import that
        // another user is running stay. doImport takes it again, which the same user may.
        Long planschemeId = Long.valueOf(getPageCache().get("planscheme"));
        String lockErrStr = SimpleMutexHelper.planmfgCheckAndRequireXMutex("planauxImport", planschemeId);
        if (StringUtils.isNotEmpty(lockErrStr)) {
            getView().showErrorNotification(lockErrStr);
            return;
        }
        MfgFeeAuxProdAllocService service = this.getService();
        List<Long> errorPeriods = new ArrayList<>(10);
        // setPeriod points the shared parameters at each period in turn, because the service calls
        // read the period from them.
        for (Long periodId : importDto.getCalcPeriodMap().keySet()) {
            importDto.setPeriod(periodId);
            if (service.isBillHasData(importDto, "cad_planauxprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                errorPeriods.add(periodId);
            } else {
                // Deletion runs here, period by period, under the import lock taken above.
                service.deleteAuxProdAndRelaBills(importDto, true);
            }
        }
        StringBuilder msgStr = new StringBuilder();
        if (!errorPeriods.isEmpty()) {
            String periodName;
            for (Long periodId : errorPeriods) {
                if (msgStr.length() > 0) {
                    msgStr.append(",");
                }
                // Removing the refused period from the calc period map also returns its name for
                // the hint. With periods {10:"A",11:"B"} and 11 confirmed, the hint names "B" and
                // only 10 is imported.
                periodName = importDto.getCalcPeriodMap().remove(periodId);
                msgStr.append(periodName);
            }
            getView().showTipNotification(String.format(ResManager
                .loadKDString("期间“%s”引入数据失败，当前分配单需要全部反确认，才能重新引入数据，请先进行反确认操作。", "PlanFeeAuxProdAllocListPlugin_17", "macc-cad-formplugin", new Object[0]),
                msgStr.toString()));
        }
        // When every period was refused, the method releases the lock and stops after the hint,
        // and no import task starts.
        if (importDto.getCalcPeriodMap().isEmpty()) {
            SimpleMutexHelper.releaseXMutex("planauxImport", planschemeId + "planauxImport");
            return;
        }
        doImport(importDto);
    }

    /**
     * Imports each period of the calc period map in a background progress task under the
     * per-plan-scheme import mutex. It caches the list of per-period results as JSON under
     * importresponseInfo and tags the close callback importResult.
     */
    private void doImport(MfgFeeAllocImportParam importDto) {
        if (importDto == null) {
            return;
        }
        // The plan scheme id is read from the page cache and must parse as a long. Its lock is
        // separate from the allocation lock.
        Long planschemeId = Long.valueOf(getPageCache().get("planscheme"));
        // A non-empty string means the lock is held elsewhere. It is shown as an error, and the
        // import does not start.
        String lockErrStr = SimpleMutexHelper.planmfgCheckAndRequireXMutex("planauxImport", planschemeId);
        if (StringUtils.isNotEmpty(lockErrStr)) {
            getView().showErrorNotification(lockErrStr);
            return;
        }
        MfgFeeAuxProdAllocService service = this.getService();
        String progressId = UUID.randomUUID().toString();
        // The loop and the lock release run inside the task body, so this method returns as soon
        // as the task is started.
        ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("引入数据", "PlanFeeAuxProdAllocListPlugin_10", "macc-cad-formplugin", new Object[0]),
            () -> {
                List<ExecuteResult> results = new ArrayList<>(10);
                try {
                    // The index starts at 1 and rises by one per period. The service receives it
                    // along with the progress id.
                    int index = 1;
                    ExecuteResult result;
                    String periodName;
                    for (Long periodId : importDto.getCalcPeriodMap().keySet()) {
                        importDto.setPeriod(periodId);
                        periodName = importDto.getCalcPeriodMap().get(periodId);
                        // Each result is tagged with its period name so the cached list can be
                        // shown per period.
                        result = service.feeAllocAuxProdImport(importDto, progressId, periodName, index++);
                        result.setPeriodName(periodName);
                        results.add(result);
                    }
                } catch (Exception e) {
                    // An exception stops the loop. Results of the periods already imported stay in
                    // the list, and later periods are not imported.
                    ProgressHelper.showError(progressId, e.getMessage());
                } finally {
                    // The lock is released in finally, with the plan scheme id joined to the text
                    // "planauxImport".
                    SimpleMutexHelper.releaseXMutex("planauxImport", planschemeId + "planauxImport");
                }
                // The results, possibly partial or empty, are always cached for the importResult
                // callback.
                String responseInfoStr = SerializationUtils.toJsonString(results);
                this.getPageCache().put("importresponseInfo", responseInfoStr);
            }, new CloseCallBack(this.getClass().getName(), "importResult"));

    }

    /**
     * Creates a new service object on every call, so each action gets its own instance and shares
     * nothing with other actions through it.
     */
    private MfgFeeAuxProdAllocService getService() {
        return new MfgFeeAuxProdAllocService();
    }

    /**
     * Supplies the organisation drop-down from OrgHelper for this entity, restricted to the
     * current app id.
     */
    @Override
    protected List<ComboItem> getORGComboItemList() {
        return OrgHelper.getOrgComboItems("cad_planauxprodalloc", "47150e89000000ac", this.getView().getFormShowParameter().getAppId());
    }
}
