/*
 * Drives the list page of basic production allocation bills (cad_basicalloc): it narrows and
 * orders the list by the selected organization, cost account and app, and runs the import and
 * allocation toolbar actions. Each action first checks the cost account, the user's permission and
 * a per-cost-account mutex. The work then runs as a background progress task. Each task writes its
 * JSON result into the page cache, and closedCallBack reads it back by action id when the progress
 * dialog closes. Unconfirm uses a second confirmation round-trip through an operation option
 * variable, and voucher generation is allowed only for bills in their cost account's current
 * period.
 */
package kd.macc.cad.formplugin.feealloc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.business.feealloc.MfgFeeBasicAllocService;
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
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MessgeBoxUtils;

import org.apache.commons.lang.StringUtils;

/**
 * MfgBasicAllocListPlugin
 * 基本生产分配单
 *
 */
public class MfgBasicAllocListPlugin extends MfgAllocBaseListPlugin {

    /**
     * Callback id for the import confirmation box; confirmCallBack compares against the same
     * literal "doImport".
     */
    private static final String CONFIRM_BACK = "doImport";
    /**
     * 刷新
     */
    private static final String KEY_REFRESH = "refresh";
    /** 二次确认反确认 **/
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";

    /**
     * Adds the cost-account condition, drops the main-org filter, sets the sort order and limits
     * the list to the current app.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Long orgId = getSelectOrgId(ORG_FIELD);
        if (orgId != null) {
            //成本账簿可能为空
            Long costAccountId = CadEmptyUtils.isEmpty(this.getPageCache().get(COSTACCOUNT_FIELD)) ? 0L : Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));
            // A cost account missing from the page cache is mapped to 0 above, so this branch runs
            // only when a real account id is cached.
            if (costAccountId != 0L) {
                //集团主成本账簿不在成本组织下
                if (!GroupCostHelper.isCommonCostAccount(costAccountId)) {
                    // GroupCostHelper adjusts the org and cost account conditions already in the
                    // filter list, but only for a cost account that is not the common group
                    // account.
                    GroupCostHelper.resetOrgCostAccountFilter(e.getQFilters(), ORG_FIELD, orgId, COSTACCOUNT_FIELD, costAccountId);
                }
            }
        }
        //主页面去掉mainorg过滤条件
        e.setMainOrgQFilter(null);

        // Newest accounting period first, then bill number ascending within the same period.
        e.setOrderBy("period desc,billno asc");

        // Only when AppIdHelper identifies the view as the macc app are the rows limited to bills
        // whose appnum equals the app id that opened the list.
        if (AppIdHelper.isMacc(this.getView()))
            e.getQFilters().add(new QFilter("appnum", "=", getView().getFormShowParameter().getAppId()));
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
        super.beforeCreateListColumns(beforeCreateListColumnsArgs);

        //成本中心版 隐藏生产组列
        String appId = this.getView().getFormShowParameter().getAppId();
        // The product group number and name columns are hidden only when the list is opened under
        // app id "sca".
        if ("sca".equals(appId)) {
            ListViewUtils.hiddenListColumn(beforeCreateListColumnsArgs, Sets.newHashSet("productgroup.number", "productgroup.name"));
        }
    }

    /**
     * Both handled buttons cancel the default click handling and run their own checks and
     * background work instead; other keys fall through untouched.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String opertionKey = evt.getOperationKey();
        switch (opertionKey) {
            //导入
            case "importcollc":
                evt.setCancel(true);
                // Import needs a cost account selected on the page; without one it only shows a
                // tip and takes no lock.
                if (CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择成本账簿。", "MfgBasicAllocListPlugin_13", "macc-cad-formplugin")
                    );
                    return;
                }
                Long costAccountId = Long.valueOf(this.getPageCache().get("costaccount"));
                // A non-empty return means the import mutex for this cost account could not be
                // taken; the message is shown and nothing else runs.
                String lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("basicImport", costAccountId);
                if (StringUtils.isNotEmpty(lockErrStr)) {
                    this.getView().showErrorNotification(lockErrStr);
                    return;
                }

                MfgFeeAllocImportParam importDto = getPageImportDto();
                costAccountId = Long.valueOf(this.getPageCache().get("costaccount"));
                // A null import parameter from the page ends the import silently after releasing
                // the import lock.
                if (importDto == null) {
                    SimpleMutexHelper.releaseXMutex("basicImport", costAccountId + "basicImport");
                    return;
                }

                // Checks the current user's permission on cad_basicalloc for the parameter's org
                // and app number; the message identifies the denied right as "add".
                if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), importDto.getOrg() + "", false,
                        importDto.getAppnum(), "cad_basicalloc", "47156aff000000ac")) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("无“基本生产分配”的“新增”权限，请联系管理员。", "MfgBasicAllocListPlugin_15", "macc-cad-formplugin")
                    );
                    SimpleMutexHelper.releaseXMutex("basicImport", costAccountId + "basicImport");
                    return;
                }

                // From here importCheck owns the lock: it releases it on every rejection path and
                // otherwise goes on to the background import.
                importCheck(importDto);
                break;
            //分配
            case "allocation":
                evt.setCancel(true);
                List<Object> orgIds = getOrgCache();
                // With no organization cached, allocation stops without any message.
                if (CadEmptyUtils.isEmpty(orgIds)) {
                    return;
                }
                List<Long> ids = getSelectIds();
                if (CadEmptyUtils.isEmpty(ids)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。", "MfgBasicAllocListPlugin_17", "macc-cad-formplugin")
                    );
                    return;
                }

                // The allocation permission is checked only against the first cached organization,
                // using the app id of the current view.
                if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), orgIds.get(0).toString(), false,
                        this.getView().getFormShowParameter().getAppId(), "cad_basicalloc", "80513208000000ac")) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("无“基本生产分配”的“分配”权限，请联系管理员。", "MfgBasicAllocListPlugin_16", "macc-cad-formplugin")
                    );
                    return;
                }
                if (CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择成本账簿。", "MfgBasicAllocListPlugin_13", "macc-cad-formplugin")
                    );
                    return;
                }
                costAccountId = Long.valueOf(this.getPageCache().get("costaccount"));
                // Allocation uses its own mutex name, "basicAlloc", so its lock is separate from
                // the import lock on the same cost account.
                lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("basicAlloc", costAccountId);
                if (StringUtils.isNotEmpty(lockErrStr)) {
                    this.getView().showErrorNotification(lockErrStr);
                    return;
                }
                // A null progress id makes doAlloc open its own progress dialog; planData is
                // always false from this button.
                doAlloc(ids, null, this.getView().getFormShowParameter().getAppId(), false);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "op_unconfirm":
                MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
                // This import parameter also carries the beneficiary cost center, so the
                // downstream checks below are scoped by it.
                MfgFeeAllocImportParam importDto = getPageImportDtoAndBenefCostCenter();
                if (importDto == null) {
                    args.setCancel(true);
                    return;
                }

                // Unconfirm is blocked while any downstream cost-center allocation bill
                // (cad_mfgfeeallocco) is already confirmed.
                if (service.isBillHasLowerData(importDto, "cad_mfgfeeallocco", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("反确认失败，下游成本中心内分配单已经确认，不允许反确认。", "MfgBasicAllocListPlugin_0", "macc-cad-formplugin")
                    );
                    args.setCancel(true);
                    return;
                }
                // When downstream bills exist but none are confirmed, unconfirm would delete them,
                // so the user must confirm first.
                if (service.isBillHasData(importDto, "cad_mfgfeeallocco")) {
                    RefObject<String> afterConfirm = new RefObject();
                    // On the first pass the option lacks the do_unconfirm variable, so a Yes/No
                    // box is shown and the operation is cancelled. confirmCallBack then re-invokes
                    // op_unconfirm with the variable set, and this check lets it through.
                    if (!operate.getOption().tryGetVariableValue(CONFIRMBACK_DOUNCONFIRM, afterConfirm)) {
                        // 创建二次弹框
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_DOUNCONFIRM, this);
                        String confirmTip = ResManager.loadKDString("反确认会删除下游分配单，请确认是否执行“反确认”操作。", "MfgBasicAllocListPlugin_1", "macc-cad-formplugin");
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        args.setCancel(true);
                    }
                }
                break;
            case "generatevoucher":
                ListSelectedRowCollection selectedRows = args.getListSelectedData();
                Object[] pkValues = selectedRows.getPrimaryKeyValues();
                if (!CadEmptyUtils.isEmpty(selectedRows)) {
                    QFilter idFilter = new QFilter("id", "in", pkValues);
                    // Reads only id, cost account and period for the selected bills, to compare
                    // each bill's period with its account's current period.
                    DynamicObjectCollection bills = QueryServiceHelper.query("cad_basicalloc", "id,costaccount,period", idFilter.toArray());
                    Set<Long> costAccountIds = bills.stream().map(e -> e.getLong("costaccount")).collect(Collectors.toSet());
                    // Maps each distinct cost account id to the id of its current period.
                    Map<Long, Long> costAccountCurrentPeriodMap = PeriodHelper.getAccountCurrentPeriod(costAccountIds);
                    boolean isCurrentPeriod = true;
                    for (DynamicObject bill : bills) {
                        // One mismatch fails the whole batch. Example: if account A's current
                        // period id is 5 and the selected bills have periods 5 and 4, the loop
                        // stops at the second bill and the operation is cancelled.
                        if (bill.getLong("period") != (costAccountCurrentPeriodMap.get(bill.getLong("costaccount")))) {
                            isCurrentPeriod = false;
                            break;
                        }
                    }
                    if (!isCurrentPeriod) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("生成凭证失败，分配单的核算期间不是当前期间，不允许生成凭证。", "MfgBasicAllocListPlugin_14", "macc-cad-formplugin")
                        );
                        args.setCancel(true);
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
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "op_confirm":
                // After confirm or unconfirm the list is refreshed, so the changed allocation
                // status shows.
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "op_unconfirm":
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            // 成本依据追踪
            case "allocreport":
                // The org entry in the page cache holds a JSON array of org ids; only its first
                // element is used for the report.
                String org = this.getPageCache().get(ORG_FIELD);
                //判空
                if (org == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。", "MfgBasicAllocListPlugin_2", "macc-cad-formplugin"));
                    return;
                }
                List<String> list = (List) SerializationUtils.fromJsonString(org, List.class);
                String OrgId = list.get(0);
                String accountId = getPageCache().get("costaccount");
                // Opens the cost basis tracking report with the literal "3", the first org id and
                // the cached cost account id, which may be null.
                openAllocReportPage("3", OrgId, accountId);
                break;
            default:
                break;
        }
    }

    /**
     * 分配
     */
    private void doAlloc(List<Long> ids, String importProgressId, String appId, boolean planData) {
        // Works in two modes. With an import progress id it is already running inside the import's
        // background task and allocates directly under that progress. Without one it starts its
        // own progress task and caches the result for closedCallBack's "allocResult" branch.
        MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
        //导入成功后调用分配服务
        if (!CadEmptyUtils.isEmpty(importProgressId)) {
            service.doAlloc(ids, appId, importProgressId, planData, 0L);
        } else {
            try {
                String progressId = UUID.randomUUID().toString();
                ProgressHelper.excute(getView(), progressId, ResManager.loadKDString("基本生产分配", "MfgBasicAllocListPlugin_9", "macc-cad-formplugin"), () -> {
                    // It starts as an empty result, so something serializable is still cached when
                    // the service throws; the error itself goes to the progress dialog.
                    MfgAllocResult allocResult = new MfgAllocResult();
                    try {
                        allocResult = service.doAlloc(ids, appId, progressId, planData, 0L);
                    } catch (Exception e) {
                        ProgressHelper.showError(progressId, e.getMessage());
                    }
                    // 返回有异常的数据
                    String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                    // closedCallBack reads this "responseInfo" entry to show the bills that had
                    // problems.
                    getPageCache().put("responseInfo", responseInfoStr);
                }, new CloseCallBack(this.getClass().getName(), "allocResult"));
            } catch (Exception ex) {
                // This catches failures in starting the progress task itself; failures inside the
                // task are reported through ProgressHelper.showError.
                this.getView().showErrorNotification(ex.getMessage());
            }
            // Refreshes the list once the progress task has been launched.
            this.getView().invokeOperation("refresh", OperateOption.create());

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Hides any loading mask left open by the background task before showing results.
        this.getView().hideLoading();
        String actionId = e.getActionId();
        switch (actionId) {
            case ("allocResult"):
                String responseInfoStr = this.getPageCache().get("responseInfo");
                // An empty cache entry means no result was stored, so nothing is shown and the
                // list is not refreshed.
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                MfgAllocResult allocResult = (MfgAllocResult) SerializationUtils.fromJsonString
                        (responseInfoStr, MfgAllocResult.class);
                viewAllocResult(allocResult, this.getView());
                // Refreshes the list after the allocation result is shown, so the new allocation
                // statuses are visible.
                this.getView().invokeOperation("refresh");
                break;

            case ("importResult"):
                String importResponseInfoStr = this.getPageCache().get("importresponseInfo");
                if (CadEmptyUtils.isEmpty(importResponseInfoStr)) {
                    return;
                }
                ExecuteResult result = (ExecuteResult) SerializationUtils.fromJsonString
                        (importResponseInfoStr, ExecuteResult.class);
                if (result.isSuccess()) {
                    // A "Success" text supplied by the service in the success info takes
                    // precedence over the count-based message.
                    String successTip = (String) result.getSuccessInfo().get("Success");

                    if (StringUtils.isEmpty(successTip)) {
                        if (result.getSuccessQty() > 0) {
                            // With successQty 3 the message reads that 3 bills were generated and
                            // that downstream allocation bills need re-importing; with 0 a "no
                            // matching data" tip is shown instead.
                            String successMsg = ResManager.loadKDString("成功生成%s张单据，下游分配单需要重新引入。",
                                    "MfgBasicAllocListPlugin_7", "macc-cad-formplugin");
                            this.getView().showSuccessNotification(String.format(successMsg, result.getSuccessQty()));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。",
                                    "MfgBasicAllocListPlugin_8", "macc-cad-formplugin"));
                        }
                    } else {
                        this.getView().showSuccessNotification(successTip);
                    }
                    // 导入后自动确认已分配的单据
                    String importDtoStr = this.getPageCache().get("importDto");
                    MfgFeeAllocImportParam importDto = null;
                    if (!CadEmptyUtils.isEmpty(importDtoStr)) {
                        importDto = (MfgFeeAllocImportParam) SerializationUtils.fromJsonString(importDtoStr, MfgFeeAllocImportParam.class);
                    }
                    if (importDto != null) {
                        // Bills for the same scope that reached the allocated status are confirmed
                        // at once through the op_confirm operation.
                        List<Long> allocEntityBillIds = getCoEntityBillIds(importDto, ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
                        if (!CadEmptyUtils.isEmpty(allocEntityBillIds)) {
                            OperationServiceHelper.executeOperate("op_confirm", "cad_basicalloc", allocEntityBillIds.toArray(), OperateOption.create());
                        }
                    }
                    this.getView().invokeOperation("refresh", OperateOption.create());
                } else {
                    // On failure the result object shows its own notification and no auto-confirm
                    // or refresh happens.
                    result.showNotificationSample(this.getView());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 导入数据前检查
     **/
    private void importCheck(MfgFeeAllocImportParam importParam) {
        // Runs ordered gates before importing, and each failing gate releases the import lock and
        // stops. Existing bills are deleted only after every gate has passed, so a rejected import
        // never loses data. The gates run in this order: auxiliary production bills, the strict
        // allocation standard, then vouchers and confirmation status on existing bills.
        MfgFeeBasicAllocService allocService = new MfgFeeBasicAllocService();
        long costAccountId = importParam.getCostaccount();

        //校验辅助生产是否全部确认
        boolean auxProdBillAllConfirm = allocService.getAuxProdBillIsAllConfirm(importParam);
        // When the service returns true here, the user is told that the related auxiliary
        // production bills are not all confirmed, and the import stops.
        if (auxProdBillAllConfirm) {
            SimpleMutexHelper.releaseXMutex("basicImport", costAccountId + "basicImport");
            this.getView().showTipNotification(
                    ResManager.loadKDString("对应的辅助生产分配单未全部确认，请处理。",
                            "MfgBasicAllocListPlugin_3", "macc-cad-formplugin")
            );
            return;
        }
        //先进行严格标准检查，不满足标准直接提示,不进行删除操作
        Set<String> errorInfo = new HashSet<>(16);
        String error = allocService.validateAllocStand(importParam, errorInfo);
        if (!CadEmptyUtils.isEmpty(errorInfo)) {
            List<String[]> errorList = Lists.newArrayList();
            String operateName = ResManager.loadKDString("导入", "MfgBasicAllocListPlugin_10", "macc-cad-formplugin");
            // Each detail row is the operation name, the level "Error" and the message text, as
            // the details box expects.
            errorInfo.forEach((s -> errorList.add(new String[]{operateName, "Error", s}))
            );
            SimpleMutexHelper.releaseXMutex("basicImport", costAccountId + "basicImport");
            MessgeBoxUtils.showDetailsMessageBox(this.getView(), operateName,
                    ResManager.loadKDString("导入失败", "MfgBasicAllocListPlugin_11", "macc-cad-formplugin"),
                    errorList);
            return;
        }
        // A non-blank general error from the standard validation is shown as a plain message and
        // also stops the import.
        if (StringUtils.isNotBlank(error)) {
            SimpleMutexHelper.releaseXMutex("basicImport", costAccountId + "basicImport");
            this.getView().showMessage(error);
            return;
        }
        //已有数据时校验通过后删除当前数据，再导入
        if (allocService.isBillHasDataFilterByCostCenter(importParam, "cad_basicalloc",
                null)) {
            //如果分配单已经生成凭证，不能生成单据
            if (allocService.isBillGenVounumsFilterByCostCenter(importParam, "cad_basicalloc")) {
                SimpleMutexHelper.releaseXMutex("basicImport", costAccountId + "basicImport");
                this.getView().showTipNotification(
                        ResManager.loadKDString("分配单已生成凭证，不允许重新导入，请删除凭证后再操作。",
                                "MfgBasicAllocListPlugin_4", "macc-cad-formplugin")
                );
                return;
            }
            //如果下游分配单已经生成凭证，不能再生成分配单
            if (allocService.isBillGenVounums(importParam, "cad_mfgfeeallocco")) {
                SimpleMutexHelper.releaseXMutex("basicImport", costAccountId + "basicImport");
                this.getView().showTipNotification(
                        ResManager.loadKDString("下游的分配单已生成凭证，不允许重新导入，请删除凭证后再操作。",
                                "MfgBasicAllocListPlugin_5", "macc-cad-formplugin")
                );
                return;
            }
            // Re-importing needs every existing bill in scope to be unconfirmed; any confirmed
            // bill blocks it.
            if (allocService.isBillHasDataFilterByCostCenter(importParam, "cad_basicalloc",
                    ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                SimpleMutexHelper.releaseXMutex("basicImport", costAccountId + "basicImport");
                this.getView().showTipNotification(
                        ResManager.loadKDString("导入数据失败，当前分配单需要全部反确认，才能重新导入数据。",
                                "MfgBasicAllocListPlugin_6", "macc-cad-formplugin")
                );
                return;
            }
            // Deletes the existing bills and their related bills (flag false) so the import can
            // regenerate them.
            allocService.delRelateBills(importParam, false);
        }
        doImport(importParam);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes) {
            if (StringUtils.equals("doImport", e.getCallBackId())) {
                // Rebuilds the import parameters from the "importParams" cache entry with
                // fastjson, then deletes the related bills before importing, as importCheck does.
                MfgFeeAllocImportParam importParam = JSON.parseObject(this.getPageCache().get("importParams"), MfgFeeAllocImportParam.class);
                MfgFeeBasicAllocService allocService = new MfgFeeBasicAllocService();
                allocService.delRelateBills(importParam, false);
                doImport(importParam);
            } else if (StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
                // 再次执行反确认操作
                OperateOption operationOption = OperateOption.create();
                // beforeDoOperation only checks that this variable exists, so any value lets the
                // repeated unconfirm skip the confirmation box.
                operationOption.setVariableValue(CONFIRMBACK_DOUNCONFIRM, String.valueOf(true));
                getView().invokeOperation("op_unconfirm", operationOption);
            }
        }
    }

    /**
     * 执行导入操作
     */
    private void doImport(MfgFeeAllocImportParam importParam) {
        // Runs the import in a background progress task under a fresh UUID; the result and
        // parameters go to the page cache for closedCallBack's "importResult" branch.
        String progressId = UUID.randomUUID().toString();
        MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
        ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("导入数据", "MfgBasicAllocListPlugin_12", "macc-cad-formplugin"), () -> {
            ExecuteResult result = new ExecuteResult();
            try {
                result = service.pooBillAndNonProdAndAuxImport(importParam, progressId);
                // When isDisableAutoAlloc() returns true, bills left unallocated by the import are
                // allocated in the same task, reusing this progress id so doAlloc does not open a
                // second dialog.
                if (isDisableAutoAlloc()) {
                    //导入成功后取出未分配的单据，调用分配任务
                    List<Long> unAllocEntityBillIds = getCoEntityBillIds(importParam, ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
                    if (!CadEmptyUtils.isEmpty(unAllocEntityBillIds)) {
                        doAlloc(unAllocEntityBillIds, progressId, importParam.getAppnum(), false);
                    }
                }
            } catch (Exception e) {
                // Import or allocation errors go to the progress dialog, and the default empty
                // ExecuteResult is still cached below.
                ProgressHelper.showError(progressId, e.getMessage());

            }
            // 返回完整导入信息
            String responseInfoStr = SerializationUtils.toJsonString(result);
            // closedCallBack reads this entry to decide between success and failure messages.
            getPageCache().put("importresponseInfo", responseInfoStr);
            //记录导入的dto以便导入任务完成后确认已分配的单据
            getPageCache().put("importDto", SerializationUtils.toJsonString(importParam));
        }, new CloseCallBack(this.getClass().getName(), "importResult"));
    }

    /**
     * 按分配状态获取基本生产分配单ID
     */
    public List<Long> getCoEntityBillIds(MfgFeeAllocImportParam importDto, String allocStatus) {
        // Returns an empty list when nothing matches; an empty list makes both callers skip
        // allocation or confirmation.
        List<Long> ids = new ArrayList<>();
        // Matches bills on the parameter's org, cost account, period, allocation status and app
        // number, plus manufacturing orgs when factory mode is on.
        QFilter filter = new QFilter("org", "=", importDto.getOrg());
        filter.and("costaccount", "=", importDto.getCostaccount());
        filter.and("period", "=", importDto.getPeriod());
        filter.and("allocstatus", "=", allocStatus);
        // The manufacturing org condition applies only when factory mode is enabled; otherwise
        // bills of every manufacturing org in the scope match.
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", "in", importDto.getManuorg());
        }
        filter.and("appnum", "=", importDto.getAppnum());
        // Try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getCoEntityBillIds", "cad_basicalloc", "id", new QFilter[]{filter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Column 0 is the id, the only field selected in the query.
                ids.add(row.getLong(0));
            }
        }
        return ids;
    }

    @Override
    protected List<ComboItem> getORGComboItemList() {
        // Builds the organization dropdown for cad_basicalloc from OrgHelper, using the given
        // permission item id and the current app id.
        return OrgHelper.getOrgComboItems("cad_basicalloc", "47150e89000000ac", getView().getFormShowParameter().getAppId());
    }
}
