/*
 * Runs the list page for non-production fee allocation bills. It narrows the list to the chosen
 * org, cost account book and app, and turns the import and allocation buttons into locked,
 * permission-checked jobs that run behind a progress dialog. Import first clears earlier
 * unconfirmed bills, and refuses when vouchers or confirmed bills already exist; the service then
 * generates bills, may allocate the unallocated ones, and puts its result in the page cache. The
 * "importResult" close callback reads that cache, reports the outcome, confirms the allocated
 * bills and refreshes the list; allocation follows the same cache-then-callback path under
 * "allocResult". Unconfirm is blocked by confirmed downstream bills, asks the user first when
 * downstream bills exist, and runs again with a flag once the user answers Yes.
 */
package kd.macc.cad.formplugin.feealloc;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.business.feealloc.MfgFeeNonProdAllocService;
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
 * 费用分配列表插件（非生产分配）
 */
public class MfgNonProdAllocListPlugin extends MfgAllocBaseListPlugin {
    /**
     * Callback id under which confirmCallBack, on a Yes answer, deletes the bills for the import
     * parameters cached under KEY_IMPORT_JSON and then re-runs the import.
     */
    private static final String CONFIRMBACK_DOIMPORT = "do_import";

    /**
     * Used both as the confirm callback id and as the name of an operation option variable; when
     * that variable is on the option, beforeDoOperation knows the user already agreed and lets
     * unconfirm run.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";

    /**
     * Operation key invoked to reload the list after confirm, unconfirm, allocation and import.
     */
    private static final String KEY_REFRESH = "refresh";

    /**
     * Page cache key for the import parameters as JSON, parsed back with fastjson when the import
     * confirm box is answered Yes.
     */
    private static final String KEY_IMPORT_JSON = "importdtos";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter orgFilter = null;
        Long orgId = this.getSelectOrgId(ORG_FIELD);
        if (orgId != null) {
            // A missing or empty cached cost account id becomes 0, which skips the reset below;
            // for example, a cached "" gives 0 and leaves the filters unchanged.
            Long costAccountId = CadEmptyUtils.isEmpty(getPageCache().get(COSTACCOUNT_FIELD)) ? 0 : Long.parseLong(getPageCache().get(COSTACCOUNT_FIELD));
            // Only a specific cost account book that is not a common one rewrites the org and cost
            // account conditions already in the filter list.
            if (costAccountId != 0 && !GroupCostHelper.isCommonCostAccount(costAccountId)) {
                GroupCostHelper.resetOrgCostAccountFilter(e.getQFilters(), ORG_FIELD, orgId, COSTACCOUNT_FIELD, costAccountId);
            }
        }
        e.setMainOrgQFilter(orgFilter);
        // set orderby
        e.setOrderBy("period desc,billno asc");
        // Inside the management accounting app, rows are further limited to the app number equal
        // to the page's own app id.
        if(AppIdHelper.isMacc(this.getView())){
            e.getQFilters().add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String opertionKey = evt.getOperationKey();
        switch (opertionKey) {
            case "importcollc":
                evt.setCancel(true);
                if(CadEmptyUtils.isEmpty(getPageCache().get("costaccount"))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "MfgNonProdAllocListPlugin_12", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                Long costAccountId = Long.valueOf(this.getPageCache().get("costaccount"));
                //导入锁定
                String lockErrStr6 = SimpleMutexHelper.mfgCheckAndRequireXMutex("nonImport", costAccountId);
                if (StringUtils.isNotEmpty(lockErrStr6)) {
                    this.getView().showErrorNotification(lockErrStr6);
                    return;
                }
                MfgFeeAllocImportParam importDto = getPageImportDto();
                // From here on the lock is held, so each early return releases it under a key
                // built from the cost account id plus the "nonImport" suffix.
                if (importDto == null) {
                    SimpleMutexHelper.releaseXMutex("nonImport", costAccountId + "nonImport");
                    return;
                }
                // The create permission is checked against the org and app number taken from the
                // import parameters, not against the page's app id.
                boolean hasCreatePermission1 = CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(importDto.getOrg()), false, importDto.getAppnum(), "cad_nonprodalloc", "47156aff000000ac");
                if (!hasCreatePermission1) {
                    getView().showTipNotification(ResManager.loadKDString("无“非生产分配”的“新增”权限，请联系管理员。", "MfgNonProdAllocListPlugin_15", "macc-cad-formplugin", new Object[0]));
                    SimpleMutexHelper.releaseXMutex("nonImport", costAccountId + "nonImport");
                    return;
                }
                // doSearchImport now owns the lock; its own early exits release it.
                doSearchImport(importDto);
                break;
            case "allocation":
                evt.setCancel(true);
                // ids
                List<Object> orgIds = getOrgCache();
                if (CadEmptyUtils.isEmpty(orgIds)) {
                    return;
                }
                List<Long> ids = getSelectIds();
                if (ids.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MfgNonProdAllocListPlugin_17", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                // The allocate permission is checked against the first cached org and the page's
                // app id.
                boolean hasAllocPermission = CadPermissionUtil.check(RequestContext.get().getCurrUserId(), orgIds.get(0).toString(),
                        false, this.getView().getFormShowParameter().getAppId(), "cad_nonprodalloc", "80513208000000ac");
                if (!hasAllocPermission) {
                    getView().showTipNotification(ResManager.loadKDString("无“非生产分配”的“分配”权限，请联系管理员。", "MfgNonProdAllocListPlugin_16", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                if (CadEmptyUtils.isEmpty(getPageCache().get("costaccount"))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "MfgNonProdAllocListPlugin_12", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                Long costAccountId1 = Long.valueOf(this.getPageCache().get("costaccount"));
                //分配锁定
                String lockErrStr8 = SimpleMutexHelper.mfgCheckAndRequireXMutex("nonAlloc", costAccountId1);
                if (StringUtils.isNotEmpty(lockErrStr8)) {
                    this.getView().showErrorNotification(lockErrStr8);
                    return;
                }
                // A null progress id makes doAlloc open its own progress dialog; the refresh is
                // invoked straight after it is started.
                doAlloc(ids, null);
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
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
                MfgFeeNonProdAllocService service = this.getService();
                // Import parameters that also carry the beneficiary cost center scope; null
                // cancels the operation without a message.
                MfgFeeAllocImportParam importDto = getPageImportDtoAndBenefCostCenter();
                if(importDto == null) {
                    args.setCancel(true);
                    return;
                }
                // Checks the downstream bill types in order (auxiliary production, basic
                // production, within cost center); the first one found confirmed cancels the
                // operation with its own message.
                if (service.isBillHasLowerData(importDto, "cad_auxprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("反确认失败，下游辅助生产分配单已经确认，不允许反确认。", "MfgNonProdAllocListPlugin_0", "macc-cad-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (service.isBillHasLowerData(importDto, "cad_basicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("反确认失败，下游基本生产分配单已经确认，不允许反确认。", "MfgNonProdAllocListPlugin_1", "macc-cad-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (service.isBillHasLowerData(importDto, "cad_mfgfeeallocco", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("反确认失败，下游成本中心内分配单已经确认，不允许反确认。", "MfgNonProdAllocListPlugin_2", "macc-cad-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Only existing auxiliary or basic production bills trigger the prompt;
                // within-cost-center bills do not.
                if (service.isBillHasData(importDto, "cad_auxprodalloc") || service.isBillHasData(importDto, "cad_basicalloc")) {
                    //反确认 增加提示
                    final RefObject<String> afterConfirm = new RefObject();
                    // On the first pass the option lacks the variable, so the confirm box is shown
                    // and the operation cancelled. The re-invocation from confirmCallBack carries
                    // the variable, and the return lets it proceed.
                    if (!operate.getOption().tryGetVariableValue(CONFIRMBACK_DOUNCONFIRM, afterConfirm)) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_DOUNCONFIRM, this);
                        String confirmTip = ResManager.loadKDString("反确认会删除下游分配单，请确认是否执行“反确认”操作。", "MfgNonProdAllocListPlugin_3", "macc-cad-formplugin", new Object[0]);
                        getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        args.setCancel(true);
                    }
                    return;
                }
                break;
            case "generatevoucher":
                ListSelectedRowCollection selectedRows = args.getListSelectedData();
                // Primary keys of the selected rows; the period check runs only when rows are
                // selected.
                Object[] pkValues = selectedRows.getPrimaryKeyValues();
                if (!CadEmptyUtils.isEmpty(selectedRows)) {
                    QFilter idFilter = new QFilter("id", "in", pkValues);
                    DynamicObjectCollection bills = QueryServiceHelper.query("cad_nonprodalloc",
                            "id,costaccount,period", idFilter.toArray());
                    // Distinct cost account books, so each book's current period is looked up
                    // once.
                    Set<Long> costAccountIds = (Set) bills.stream().map(e -> e.getLong("costaccount")).collect(Collectors.toSet());
                    // 获取每个成本账簿对应的当前期间
                    Map<Long, Long> costAccountCurrentPeriodMap = PeriodHelper.getAccountCurrentPeriod(costAccountIds);
                    boolean isCurrentPeriod = true;
                    for (DynamicObject bill : bills) {
                        // A single bill whose period differs from its book's current period fails
                        // the whole batch. For example, two bills on one book, one in the current
                        // period and one in the previous period, cancel the operation.
                        if (bill.getLong("period") != costAccountCurrentPeriodMap.get(bill.getLong("costaccount"))) {
                            isCurrentPeriod = false;
                            break;
                        }
                    }
                    if(!isCurrentPeriod) {
                        getView().showTipNotification(ResManager.loadKDString("生成凭证失败，分配单的核算期间非当前期间，不允许生成凭证。", "MfgNonProdAllocListPlugin_14", "macc-cad-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opertionkey = e.getOperateKey();
        switch (opertionkey) {
            case "op_confirm":
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "op_unconfirm":
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "allocreport":
                // 核算组织
                String org = this.getPageCache().get(ORG_FIELD);
                if (org == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。", "MfgNonProdAllocListPlugin_4", "macc-cad-formplugin", new Object[]{}));
                    return;
                }
                // The cached org is a JSON list, and its first element is used as the org id.
                List<String> list = (List) SerializationUtils.fromJsonString(org, List.class);
                String OrgId = (String) list.get(0);
                // 成本账簿
                String accountId = this.getPageCache().get("costaccount");
                // The cost account id comes straight from the cache and may be null if no book was
                // chosen.
                openAllocReportPage("1", OrgId, accountId);
                break;
        }
    }

    /**
     * 分配
     *
     * @param ids idlist
     */
    private void doAlloc(List<Long> ids, String importProgressId) {
        // With a progress id the call runs inline, inside the caller's progress task (the import
        // job), and its result is not cached. Without one, a new progress dialog runs the
        // allocation and caches the result for the "allocResult" close callback.
        MfgFeeNonProdAllocService service = getService();
        if (!CadEmptyUtils.isEmpty(importProgressId)) {
            service.doAlloc(ids, this.getView().getFormShowParameter().getAppId(), importProgressId, false, 0L);
        } else {
            try {
                final String progressId = UUID.randomUUID().toString();
                ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("非生产分配", "MfgNonProdAllocListPlugin_10", "macc-cad-formplugin", new Object[]{}),
                        () -> {
                            // Starts with an empty result, so a result is still cached when the
                            // service throws after the error has gone to the progress dialog.
                            MfgAllocResult allocResult = new MfgAllocResult();
                            try {
                                allocResult = service.doAlloc(ids, this.getView().getFormShowParameter().getAppId(),
                                        progressId, false, 0L);
                            } catch (Exception e) {
                                ProgressHelper.showError(progressId, e.getMessage());
                            }
                            // 缓存 信息
                            String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                            // closedCallBack reads this entry once the progress dialog closes.
                            this.getPageCache().put("responseInfo", responseInfoStr);
                        }, new CloseCallBack(this.getClass().getName(), "allocResult"));
            } catch (Exception ex) {
                // Covers a failure to start the progress task itself, not errors inside it.
                this.getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    /**
     * 导入
     */
    private void doSearchImport(MfgFeeAllocImportParam importDto) {
        // Blocking checks run only when bills already exist for the import's scope; each failed
        // check releases the import lock and tells the user why.
        MfgFeeNonProdAllocService service = getService();
        long costAccountId = importDto.getCostaccount();
        // A null status means bills in any status count.
        if (service.isBillHasDataFilterByCostCenter(importDto,"cad_nonprodalloc",null)) {
            String releaseXMutexKey = costAccountId + "nonImport";
            if (service.isBillGenVounumsFilterByCostCenter(importDto,"cad_nonprodalloc")) {
                SimpleMutexHelper.releaseXMutex("nonImport", releaseXMutexKey);
                this.getView().showTipNotification(ResManager.loadKDString("分配单已生成凭证，不允许重新导入，请删除凭证后再操作。", "MfgNonProdAllocListPlugin_5", "macc-cad-formplugin", new Object[0]));
                return;
            }
            // 判断是否存在生成凭证的下游分配单
            if (service.isBillGenVounums(importDto,"cad_auxprodalloc") || service.isBillGenVounums(importDto,"cad_basicalloc") || service.isBillGenVounums(importDto,"cad_mfgfeeallocco")) {
                SimpleMutexHelper.releaseXMutex("nonImport", releaseXMutexKey);
                this.getView().showTipNotification(ResManager.loadKDString("下游的分配单已生成凭证，不允许重新导入，请删除凭证后再操作。", "MfgNonProdAllocListPlugin_6", "macc-cad-formplugin", new Object[0]));
                return;
            }
            if (service.isBillHasDataFilterByCostCenter(importDto,"cad_nonprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                SimpleMutexHelper.releaseXMutex("nonImport", releaseXMutexKey);
                this.getView().showTipNotification(ResManager.loadKDString("数据导入失败，当前分配单需要全部反确认，才能重新导入数据。", "MfgNonProdAllocListPlugin_7", "macc-cad-formplugin", new Object[0]));
                return;
            }
            // 删除未确认的非生产分配单及关联单据
            service.deleteNonProdAndRelaBills(importDto,true);
        }
        // With no existing bills, the import starts directly.
        doImport(importDto);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case "allocResult":
                // With nothing cached, the method returns without a refresh.
                String responseInfoStr = this.getPageCache().get("responseInfo");
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                MfgAllocResult allocResult = SerializationUtils.fromJsonString(responseInfoStr, MfgAllocResult.class);
                viewAllocResult(allocResult, this.getView());
                this.getView().invokeOperation("refresh");
                break;
            case "importResult":
                String importResponseInfoStr = this.getPageCache().get("importresponseInfo");
                if (CadEmptyUtils.isEmpty(importResponseInfoStr)) {
                    return;
                }
                // The import parameters are cached next to the result; without them, the
                // auto-confirm step is skipped.
                String importDtoStr = this.getPageCache().get("importDto");
                MfgFeeAllocImportParam importDto = null;
                if(!CadEmptyUtils.isEmpty(importDtoStr)) {
                    importDto = SerializationUtils.fromJsonString(importDtoStr, MfgFeeAllocImportParam.class);
                }
                ExecuteResult result = SerializationUtils.fromJsonString(importResponseInfoStr, ExecuteResult.class);
                if (result.isSuccess()) {
                    // 提示
                    String successTip = (String) result.getSuccessInfo().get("Success");
                    // A "Success" text from the service takes priority over the count message.
                    // Otherwise a successQty of 3 gives a message saying three bills were
                    // generated and that downstream bills must be re-imported, and 0 gives the
                    // no-matching-data tip.
                    if (StringUtils.isEmpty(successTip)) {
                        if(result.getSuccessQty() > 0) {
                            // 多张单据生成
                            String successMsg = ResManager.loadKDString("成功生成%s张单据，下游分配单需要重新引入。", "MfgNonProdAllocListPlugin_8", "macc-cad-formplugin", new Object[0]);
                            this.getView().showSuccessNotification(String.format(successMsg, result.getSuccessQty()));
                        } else {
                            getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。", "MfgNonProdAllocListPlugin_9", "macc-cad-formplugin", new Object[0]));
                        }
                    }else {
                        this.getView().showSuccessNotification(successTip);
                    }
                    if(importDto != null) {
                        // 自动确认
                        List<Long> allocEntityBillIds = getCoEntityBillIds(importDto, ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
                        if (!CadEmptyUtils.isEmpty(allocEntityBillIds)) {
                            OperationServiceHelper.executeOperate("op_confirm", "cad_nonprodalloc", allocEntityBillIds.toArray(), OperateOption.create());
                        }
                    }
                    this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                } else {
                    // On failure, the result shows its own notification, and the list is not
                    // refreshed.
                    result.showNotificationSample(this.getView());
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes) {
            if (StringUtils.equals(CONFIRMBACK_DOIMPORT, e.getCallBackId())) {
                MfgFeeAllocImportParam importDto = JSON.parseObject(this.getPageCache().get(KEY_IMPORT_JSON), MfgFeeAllocImportParam.class);
                // 删除非生产分配单及关联单据
                MfgFeeNonProdAllocService service = getService();
                service.deleteNonProdAndRelaBills(importDto, true);
                doImport(importDto);
            } else if (StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
                OperateOption operationOption = OperateOption.create();
                // Sets the flag that beforeDoOperation looks for, so the second unconfirm skips
                // the prompt.
                operationOption.setVariableValue(CONFIRMBACK_DOUNCONFIRM, "true");
                getView().invokeOperation("op_unconfirm", operationOption);
            }
        }
    }

    private void doImport(MfgFeeAllocImportParam importDto) {
        // A null parameter object returns silently, so callers need no null check of their own.
        if (importDto == null) {
            return;
        }
        final String progressId = UUID.randomUUID().toString();
        MfgFeeNonProdAllocService service = this.getService();
        // Generation runs inside a progress task; its result is cached for the "importResult"
        // close callback.
        ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("导入数据", "MfgNonProdAllocListPlugin_11", "macc-cad-formplugin", new Object[0]), () -> {
            ExecuteResult result = new ExecuteResult();
            try {
                //生成非生产分配单
                result = service.feeAllocNonProdImport(importDto, progressId);
                // When isDisableAutoAlloc() returns true, bills left in the unallocated state
                // after generation are allocated in the same task.
                if (isDisableAutoAlloc()) {
                    // 对“未分配”状态的分配单执行分配
                    List<Long> unAllocEntityBillIds = getCoEntityBillIds(importDto, ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
                    if (!CadEmptyUtils.isEmpty(unAllocEntityBillIds)) {
                        // Passing the import's progress id makes doAlloc run inline, with progress
                        // reported on the same dialog.
                        doAlloc(unAllocEntityBillIds, progressId);
                    }
                }
            } catch (Exception e) {
                // A failure in generation or allocation goes to the progress dialog; the result
                // cached afterwards is whatever was assigned before the failure.
                ProgressHelper.showError(progressId, e.getMessage());
            }
            // 缓存
            String responseInfoStr = SerializationUtils.toJsonString(result);
            this.getPageCache().put("importresponseInfo", responseInfoStr);
            // The parameters are cached too, so the close callback can find the allocated bills to
            // confirm.
            this.getPageCache().put("importDto", SerializationUtils.toJsonString(importDto));
        }, new CloseCallBack(this.getClass().getName(), "importResult"));
    }

    public List<Long> getCoEntityBillIds(MfgFeeAllocImportParam importDto, String allocStatus) {
        // Collects the ids of bills matching the import's org, cost account book, period, app
        // number and the given status. The manufacturing org condition is added only when the
        // factory option is enabled, and an empty list is returned when nothing matches.
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter("org", "=", importDto.getOrg());
        filter.and("costaccount", "=", importDto.getCostaccount());
        filter.and("period", "=", importDto.getPeriod());
        filter.and("allocstatus", "=", allocStatus);
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", "in", importDto.getManuorg());
        }
        filter.and("appnum", "=", importDto.getAppnum());
        // try-with-resources closes the DataSet even if reading a row fails; column 0 is the only
        // selected field, id.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getCoEntityBillIds", "cad_nonprodalloc", "id", new QFilter[]{filter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong(0));
            }
        }
        return ids;
    }

    /**
     * Each call builds a new service instance, so no service state is shared between calls.
     */
    private MfgFeeNonProdAllocService getService() {
        return new MfgFeeNonProdAllocService();
    }

    @Override
    protected List<ComboItem> getORGComboItemList() {
        // Org choices come from the non-production allocation entity, filtered by this permission
        // item and the page's app id.
        return OrgHelper.getOrgComboItems("cad_nonprodalloc", "47150e89000000ac",
                getView().getFormShowParameter().getAppId());
    }
}
