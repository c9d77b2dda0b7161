/*
 * Runs the list page of auxiliary production allocation bills: it builds the list filter and
 * handles the toolbar flows for import, allocation, confirm and unconfirm. It also blocks voucher
 * generation outside the current period and opens the allocation report. Import and allocation
 * first take an exclusive mutex per cost account, keyed by "auxImport" or "auxAlloc", and release
 * it on the early exits shown here. Their long-running work runs inside a ProgressHelper task that
 * serializes its result into the page cache. closedCallBack then reads that result back by action
 * id, shows the outcome and refreshes the list. Unconfirm can pause on a yes/no dialog, whose
 * answer arrives in confirmCallBack.
 */
package kd.macc.cad.formplugin.feealloc;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.feealloc.MfgFeeAuxProdAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;

/**
 * description: 制造费用-辅助生产分配 列表插件
 */
public class MfgAuxProdAllocListPlugin extends MfgAllocBaseListPlugin {

    /**
     * Callback id checked in confirmCallBack. On Yes, it deletes the existing bills and reruns the
     * import with the parameters stored as JSON under KEY_IMPORT_JSON.
     */
    private static final String CONFIRMBACK_DOIMPORT = "do_import";
    /**
     * Callback id of the dialog that beforeItemClick shows when downstream allocation bills exist.
     * On Yes, confirmCallBack runs the unconfirm that was held back.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";
    /**
     * Operation key invoked after confirm, unconfirm, allocation start and a successful import, so
     * the list shows the new statuses.
     */
    private static final String KEY_REFRESH = "refresh";
    //分摊导入dtos序列化处理
    private static final String KEY_IMPORT_JSON = "importdtos";

    /**
     * Keeps the base filters, narrows by org when a specific non-common cost account is cached,
     * and sorts newest period first, then by bill number. Under macc it also limits the list to
     * the page's app.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 非通用成本账簿时按组织重置成本账簿过滤
        Long orgId = this.getSelectOrgId(ORG_FIELD);
        if (orgId != null) {
            // The cost account is cached as a string. When it is missing or empty this gives 0,
            // and the next check then skips the reset.
            Long costAccountId = CadEmptyUtils.isEmpty(this.getPageCache().get(COSTACCOUNT_FIELD)) ? 0L : Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));
            // Only a real, non-common cost account re-filters by org. For example, a cached value
            // of "0" or a common account leaves the base filters as they are.
            if (costAccountId != 0 && !GroupCostHelper.isCommonCostAccount(costAccountId)) {
                GroupCostHelper.resetOrgCostAccountFilter(e.getQFilters(), ORG_FIELD, orgId, COSTACCOUNT_FIELD, costAccountId);
            }
        }
        // With the main org filter cleared, the org and cost account restrictions in the QFilters
        // list decide which rows appear.
        e.setMainOrgQFilter(null);
        e.setOrderBy("period desc,billno asc");
        // app过滤
        // macc区分应用
        if (AppIdHelper.isMacc(this.getView())) {
            // Each listed bill's appnum must equal the app id the page was opened with, so bills
            // of other apps stay out of this list.
            e.getQFilters().add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
        }
    }

    /**
     * Every handled key cancels the default click and runs its own flow. Unmatched keys fall
     * through to default and keep the platform behaviour.
     */
    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String opertionKey = evt.getOperationKey();
        String appId = this.getView().getFormShowParameter().getAppId();
        MfgFeeAuxProdAllocService service = getService();
        switch (opertionKey) {
            // 导入
            case "importcollc":
                // The cancel comes before any check, so none of the early returns below lets the
                // platform run the item's default action.
                evt.setCancel(true);

                if (CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "MfgAuxProdAllocListPlugin_14", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                Long costAccountId = Long.valueOf(this.getPageCache().get("costaccount"));
                // 未释放锁提示进行中
                String lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("auxImport", costAccountId);
                if (StringUtils.isNotEmpty(lockErrStr)) {
                    this.getView().showErrorNotification(lockErrStr);
                    return;
                }
                MfgFeeAllocImportParam importDto = getPageImportDto();
                if (importDto == null) {
                    // The release key is the cost account id followed by "auxImport". For example,
                    // account 1001 gives "1001auxImport", the same form doSearchImport uses.
                    SimpleMutexHelper.releaseXMutex("auxImport", costAccountId + "auxImport");
                    return;
                }
                // The permission is checked against the org and app carried in the import
                // parameters, not the page's app id.
                if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(importDto.getOrg()), false, importDto.getAppnum(), "cad_auxprodalloc", "47156aff000000ac")) {
                    getView().showTipNotification(ResManager.loadKDString("无“辅助生产分配”的“新增”权限，请联系管理员。", "MfgAuxProdAllocListPlugin_17", "macc-cad-formplugin", new Object[0]));
                    //释放当前锁
                    SimpleMutexHelper.releaseXMutex("auxImport", costAccountId + "auxImport");
                    return;
                }
                // From here doSearchImport handles the lock: it releases it on each of its own
                // refusals, and otherwise goes on to the import.
                doSearchImport(importDto);
                break;
            case "allocation":
                evt.setCancel(true);
                // Allocation stops here when the base class permission check for this item fails.
                if (!permItemCheck("alloc", "cad_auxprodalloc", "80513208000000ac", appId)) {
                    return;
                }
                BillList billList = (BillList) this.getControl("billlistap");
                // Takes every row currently loaded in the list, not just the selection. An empty
                // result means nothing has been queried yet, so allocation is refused.
                ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
                if (rows.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("分配操作前，请先按条件查询出数据。", "MfgAuxProdAllocListPlugin_6", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                if (CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "MfgAuxProdAllocListPlugin_14", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                costAccountId = Long.valueOf(this.getPageCache().get("costaccount"));
                // 未释放锁提示进行中
                lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("auxAlloc", costAccountId);
                if (StringUtils.isNotEmpty(lockErrStr)) {
                    this.getView().showErrorNotification(lockErrStr);
                    return;
                }
                doAllocOperation();
                // A refresh is invoked here right after allocation is started, and closedCallBack
                // invokes another once the "allocResult" callback arrives.
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "op_confirm":
                evt.setCancel(true);
                // An empty org cache returns silently, with no message.
                List<Object> orgIds = getOrgCache();
                if (CadEmptyUtils.isEmpty(orgIds)) {
                    return;
                }
                List<Long> ids = getSelectIds();
                if (CadEmptyUtils.isEmpty(ids)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MfgAuxProdAllocListPlugin_20", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                // Only the first cached org is checked for the confirm permission, using the
                // page's app id.
                if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), orgIds.get(0).toString(), false, this.getView().getFormShowParameter().getAppId(), "cad_auxprodalloc", "4730fc9f000000ad")) {
                    this.getView().showTipNotification(ResManager.loadKDString("无“辅助生产分配”的“确认”权限，请联系管理员。", "MfgAuxProdAllocListPlugin_18", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                // The service returns error texts. Null or an empty list means no errors, and only
                // then is success shown.
                List<String> errorMsgs = service.doSelectConfirm(ids, this.getView().getFormShowParameter().getAppId(), "cad_auxprodalloc");
                showErrorMsg(errorMsgs);
                if (errorMsgs == null || errorMsgs.size() == 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("确认成功。", "MfgAuxProdAllocListPlugin_3", "macc-cad-formplugin", new Object[0]));
                }
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "op_unconfirm":
                evt.setCancel(true);
                // Unconfirm needs the import parameters together with the beneficiary cost centre.
                // When they cannot be built, it returns with no message here.
                MfgFeeAllocImportParam importDto2 = getPageImportDtoAndBenefCostCenter();
                if (importDto2 == null) {
                    return;
                }
                if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(importDto2.getOrg()), false, importDto2.getAppnum(), "cad_auxprodalloc", "1GPB1I7J+IT0")) {
                    getView().showTipNotification(ResManager.loadKDString("无“辅助生产分配”的“反确认”权限，请联系管理员。", "MfgAuxProdAllocListPlugin_19", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                // Confirmed downstream basic allocation or cost-centre allocation bills block the
                // unconfirm. This runs before the plain data check, so confirmed downstream data
                // is refused rather than offered for deletion.
                if (service.isBillHasLowerData(importDto2, "cad_basicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("反确认失败：下游基本生产分配单已经确认，不允许反确认。", "MfgAuxProdAllocListPlugin_0", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                if (service.isBillHasLowerData(importDto2, "cad_mfgfeeallocco", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("反确认失败：下游成本中心内分配单已经确认，不允许反确认。", "MfgAuxProdAllocListPlugin_1", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                // Downstream bills exist but none is confirmed, so the user is asked first. The
                // return stops the direct unconfirm below; the actual work runs in confirmCallBack
                // on Yes.
                if (service.isBillHasData(importDto2, "cad_basicalloc") || service.isBillHasData(importDto2, "cad_mfgfeeallocco")) {
                    // 下游如果存在一级EO和二级分配单的数据，直接提示反确认会自动删除
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_DOUNCONFIRM, this);
                    String confirmTip = ResManager.loadKDString("反确认会删除下游分配单，请确认是否执行“反确认”操作。", "MfgAuxProdAllocListPlugin_2", "macc-cad-formplugin", new Object[0]);
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    return;
                }

                // With no downstream data, the unconfirm runs at once, with the same steps as the
                // CONFIRMBACK_DOUNCONFIRM branch of confirmCallBack.
                MfgFeeAuxProdAllocService unconfirmService = this.getService();
                List<String> unconfirmErrorMsgs = unconfirmService.doSelectUnConfirm(getSelectIds(), this.getView().getFormShowParameter().getAppId(), "cad_auxprodalloc");
                showErrorMsg(unconfirmErrorMsgs);
                if (unconfirmErrorMsgs == null || unconfirmErrorMsgs.isEmpty()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("反确认成功。", "MfgAuxProdAllocListPlugin_4", "macc-cad-formplugin", new Object[0]));
                }
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            default:
                break;
        }
    }

    /**
     * Guards only "generatevoucher". Other operation keys pass through unchanged after the base
     * class handling.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "generatevoucher":
                ListSelectedRowCollection selectedRows = args.getListSelectedData();
                Object[] pkValues = selectedRows.getPrimaryKeyValues();
                if (!CadEmptyUtils.isEmpty(selectedRows)) {
                    QFilter idFilter = new QFilter("id", "in", pkValues);
                    // Loads only id, cost account and period for the selected bills, which is all
                    // the period check needs.
                    DynamicObjectCollection bills = QueryServiceHelper.query("cad_auxprodalloc", "id,costaccount,period", idFilter.toArray());

                    Set<Long> costAccountIds = bills.stream().map((e) -> e.getLong("costaccount")).collect(Collectors.toSet());
                    // Maps each cost account of the selected bills to its current period id.
                    Map<Long, Long> costAccountCurrentPeriodMap = PeriodHelper.getAccountCurrentPeriod(costAccountIds);
                    boolean isCurrentPeriod = true;
                    for (DynamicObject bill : bills) {
                        // Each bill is compared with the current period of its own cost account.
                        // For example, bills on accounts A and B are each checked against their
                        // own account's period, and the first mismatch ends the loop.
                        if (bill.getLong("period") != costAccountCurrentPeriodMap.get(bill.getLong("costaccount"))) {
                            isCurrentPeriod = false;
                            break;
                        }
                    }
                    if (!isCurrentPeriod) {
                        this.getView().showTipNotification(ResManager.loadKDString("生成凭证失败，分配单的核算期间非当前期间，不允许生成凭证。", "MfgAuxProdAllocListPlugin_16", "macc-cad-formplugin", new Object[0]));
                        // One bill outside its current period cancels voucher generation for the
                        // whole selection.
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            default:
        }
    }

    /**
     * Acts only after a successful operation. A null or failed operation result returns before any
     * key is handled.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        switch (e.getOperateKey()) {
            case "allocreport":
                // The org is cached as a JSON array of ids, and the report opens for the first
                // one.
                String org = this.getPageCache().get(ORG_FIELD);
                if (org == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。", "MfgAuxProdAllocListPlugin_5", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                List<String> list = SerializationUtils.fromJsonString(org, List.class);
                String orgId = list.get(0);
                String accountId = this.getPageCache().get("costaccount");
                // The fixed first argument, the first org and the cached cost account string are
                // passed as they stand to the base class report helper.
                openAllocReportPage("2", orgId, accountId);
                break;
            default:
        }
    }

    /**
     * A single message goes to an error notification, while several are joined with CRLF into one
     * message box. Null or empty shows nothing, and callers treat that as success.
     */
    private void showErrorMsg(List<String> errorMsgs) {
        if (errorMsgs != null && !errorMsgs.isEmpty()) {
            if (errorMsgs.size() == 1) {
                this.getView().showErrorNotification(errorMsgs.get(0));
            } else {
                StringBuilder sb = new StringBuilder();
                errorMsgs.forEach((t) -> sb.append(t).append("\r\n"));
                this.getView().showMessage(sb.toString());
            }
        }
    }

    /**
     * With selected rows, only those bills are allocated. With no selection, null is passed, and
     * doAlloc allocates by the page's query parameters.
     */
    private void doAllocOperation() {
        List<Long> ids = getSelectIds();
        if (!ids.isEmpty()) {
            doAlloc(ids);
        } else {
            doAlloc(null);
        }
    }

    private void doAlloc(List<Long> ids) {
        MfgFeeAuxProdAllocService service = getService();
        // A fresh progress id for each run links the progress dialog to the service's progress
        // updates and to any error shown for this run.
        String progressId = UUID.randomUUID().toString();
        if (ids == null) {
            MfgFeeAllocImportParam importDto = getPageImportDto();
            if (importDto == null) {
                // Releases the lock taken in beforeItemClick, using the same key form, because no
                // allocation will start.
                SimpleMutexHelper.releaseXMutex("auxAlloc", Long.valueOf(this.getPageCache().get("costaccount")) + "auxAlloc");
                return;
            }
            List<MfgFeeAllocImportParam> importDtos = new ArrayList<>();
            importDtos.add(importDto);
            // An exception is sent to the progress dialog and leaves the empty MfgAllocResult in
            // place. That empty result is still serialized, so closedCallBack gets a value to
            // display.
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("辅助生产分配", "MfgAuxProdAllocListPlugin_12", "macc-cad-formplugin", new Object[0]), () -> {
                MfgAllocResult allocResult = new MfgAllocResult();
                try {
                    allocResult = service.doAlloc(importDtos, progressId, false);
                } catch (Exception e) {
                    ProgressHelper.showError(progressId, e.getMessage());
                }
                String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                // The page cache is the channel back to closedCallBack, which reads "responseInfo"
                // when the "allocResult" callback fires.
                this.getPageCache().put("responseInfo", responseInfoStr);
            }, new CloseCallBack(this.getClass().getName(), "allocResult"));
        } else {
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("辅助生产分配", "MfgAuxProdAllocListPlugin_12", "macc-cad-formplugin", new Object[0]), () -> {
                MfgAllocResult allocResult = new MfgAllocResult();
                try {
                    // The selection path passes the page's app id, while the query path relies on
                    // the app inside the import parameters.
                    allocResult = service.doSelectAlloc(ids, this.getView().getFormShowParameter().getAppId(), progressId, false);
                } catch (Exception e) {
                    ProgressHelper.showError(progressId, e.getMessage());
                }
                String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                this.getPageCache().put("responseInfo", responseInfoStr);
            }, new CloseCallBack(this.getClass().getName(), "allocResult"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Hides the loading mask on every close, before dispatching on the action id.
        this.getView().hideLoading();
        String actionId = e.getActionId();
        switch (actionId) {
            case "allocResult":
                // 分配结果
                String responseInfoStr = this.getPageCache().get("responseInfo");
                // With no cached result, neither a message nor a refresh follows.
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                MfgAllocResult allocResult = SerializationUtils.fromJsonString(responseInfoStr, MfgAllocResult.class);
                viewAllocResult(allocResult, this.getView());
                this.getView().invokeOperation("refresh");
                break;
            case "importResult":
                // 导入结果
                String importResponseInfoStr = this.getPageCache().get("importresponseInfo");
                if (CadEmptyUtils.isEmpty(importResponseInfoStr)) {
                    return;
                }
                ExecuteResult result = SerializationUtils.fromJsonString(importResponseInfoStr, ExecuteResult.class);
                //有一个预处理提示需要特殊处理ExecuteResult
                if (result.isSuccess()) {
                    // The success info can carry a ready-made tip under "Success", and that tip
                    // takes priority over the count-based message.
                    String successTip = (String) result.getSuccessInfo().get("Success");
                    if (StringUtils.isEmpty(successTip)) {
                        // For example, 3 generated bills fill %s with 3 in the success text, while
                        // 0 shows the no-data tip instead.
                        if (result.getSuccessQty() > 0) {
                            String successMsg = ResManager.loadKDString("成功生成%s张单据，下游分配单需要重新引入。", "MfgAuxProdAllocListPlugin_10", "macc-cad-formplugin", new Object[0]);
                            this.getView().showSuccessNotification(String.format(successMsg, result.getSuccessQty()));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。", "MfgAuxProdAllocListPlugin_11", "macc-cad-formplugin", new Object[0]));
                        }
                    } else {
                        this.getView().showSuccessNotification(successTip);
                    }
                    this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                } else {
                    // A failed result is shown through its own notification helper, and the list
                    // is not refreshed.
                    result.showNotificationSample(this.getView());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes answer acts. No or closing the dialog leaves data unchanged.
        if (e.getResult() == MessageBoxResult.Yes) {
            if (StringUtils.equals(CONFIRMBACK_DOIMPORT, e.getCallBackId())) {
                // The import parameters are read back from the page cache as JSON with fastjson.
                MfgFeeAllocImportParam importDto = (MfgFeeAllocImportParam) JSON.parseObject(getPageCache().get(KEY_IMPORT_JSON), MfgFeeAllocImportParam.class);
                MfgFeeAuxProdAllocService service = getService();
                // Existing auxiliary bills and their related bills are removed through the service
                // before the import, as in doSearchImport.
                service.deleteAuxProdAndRelaBills(importDto, true);
                doImport(importDto);
            } else if (StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
                // 反确认会删除下游EO和二级分配单据
                MfgFeeAuxProdAllocService unconfirmService = this.getService();
                List<String> unconfirmErrorMsgs = unconfirmService.doSelectUnConfirm(getSelectIds(), this.getView().getFormShowParameter().getAppId(), "cad_auxprodalloc");
                showErrorMsg(unconfirmErrorMsgs);
                if (unconfirmErrorMsgs == null || unconfirmErrorMsgs.isEmpty()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("反确认成功。", "MfgAuxProdAllocListPlugin_4", "macc-cad-formplugin", new Object[0]));
                }
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
            }
        }
    }

    /**
     * When bills already exist for these parameters, the import is refused if they or downstream
     * bills carry vouchers, or if any is confirmed, and the lock is released each time. Otherwise
     * the old bills are deleted and the import starts.
     */
    private void doSearchImport(MfgFeeAllocImportParam importDto) {
        MfgFeeAuxProdAllocService service = getService();
        Long costAccountId = importDto.getCostaccount();
        if (service.isBillHasData(importDto, "cad_auxprodalloc")) {
            if (service.isBillGenVounums(importDto, "cad_auxprodalloc")) {
                //释放当前锁
                SimpleMutexHelper.releaseXMutex("auxImport", costAccountId + "auxImport");
                this.getView().showTipNotification(ResManager.loadKDString("分配单已生成凭证，不允许重新导入，请删除凭证后再操作。", "MfgAuxProdAllocListPlugin_7", "macc-cad-formplugin", new Object[0]));
                return;
            }
            // Vouchers on downstream basic allocation or cost-centre allocation bills also block
            // re-import, checked before the confirm status.
            if (service.isBillGenVounums(importDto, "cad_basicalloc") || service.isBillGenVounums(importDto, "cad_mfgfeeallocco")) {
                //释放当前锁
                SimpleMutexHelper.releaseXMutex("auxImport", costAccountId + "auxImport");
                this.getView().showTipNotification(ResManager.loadKDString("下游的分配单已生成凭证，不允许重新导入，请删除凭证后再操作。", "MfgAuxProdAllocListPlugin_8", "macc-cad-formplugin", new Object[0]));
                return;
            }
            if (service.isBillHasData(importDto, "cad_auxprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                //释放当前锁
                SimpleMutexHelper.releaseXMutex("auxImport", costAccountId + "auxImport");
                this.getView().showTipNotification(ResManager.loadKDString("导入失败：当前分配单需要全部反确认，才能重新导入数据，请先进行反确认操作。", "MfgAuxProdAllocListPlugin_9", "macc-cad-formplugin", new Object[0]));
                return;
            }
            service.deleteAuxProdAndRelaBills(importDto, true);
        }

        doImport(importDto);
    }

    private void doImport(MfgFeeAllocImportParam importDto) {
        // Guards the confirmCallBack path, where the parameters come from the cache and may be
        // absent.
        if (importDto == null) {
            return;
        }
        MfgFeeAuxProdAllocService service = getService();
        String progressId = UUID.randomUUID().toString();
        // Follows the same pattern as allocation: the result is serialized under
        // "importresponseInfo", and closedCallBack reads it on "importResult".
        ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("导入数据", "MfgAuxProdAllocListPlugin_13", "macc-cad-formplugin", new Object[0]), () -> {
            ExecuteResult result = new ExecuteResult();
            try {
                result = service.feeAllocAuxProdImport(importDto, progressId);
            } catch (Exception e) {
                ProgressHelper.showError(progressId, e.getMessage());
            }
            String responseInfoStr = SerializationUtils.toJsonString(result);
            this.getPageCache().put("importresponseInfo", responseInfoStr);
        }, new CloseCallBack(this.getClass().getName(), "importResult"));
    }

    /**
     * Each call creates a new service instance, so this plugin keeps no service state between
     * calls.
     */
    private MfgFeeAuxProdAllocService getService() {
        return new MfgFeeAuxProdAllocService();
    }

    /**
     * The org combo lists orgs for the auxiliary allocation entity under the given permission item
     * and the page's app id.
     */
    @Override
    protected List<ComboItem> getORGComboItemList() {
        return OrgHelper.getOrgComboItems("cad_auxprodalloc", "47150e89000000ac", this.getView().getFormShowParameter().getAppId());
    }
}
