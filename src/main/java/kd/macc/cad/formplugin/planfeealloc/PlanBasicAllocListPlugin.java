/*
 * List-page plugin for planned basic production allocation bills stored as "cad_planbasicalloc".
 * It sets list order and filtering and column visibility, and it intercepts the import,
 * allocation, confirm and unconfirm operations. Each operation is turned into a set of plan
 * periods and bill ids, taken either from the rows the user selected or from the plan scheme's
 * start periods narrowed by the period selection. The work is then handed to
 * MfgFeeBasicAllocService inside a ProgressHelper background task. Import, allocate and confirm
 * first take a mutex tied to the plan scheme and release it in a finally block. The task's result
 * is written as JSON into the page cache under "responseInfo" or "importresponseInfo", and a close
 * callback is named for it. The cached "planscheme", "costaccount" and ORG_FIELD values are state
 * shared with the base list plugin.
 */
package kd.macc.cad.formplugin.planfeealloc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.business.feealloc.MfgFeeBasicAllocService;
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
import kd.macc.cad.common.utils.ListViewUtils;

import org.apache.commons.lang.StringUtils;

public class PlanBasicAllocListPlugin extends PlanFeeAllocBaseListPlugin {
    /**
     * Holds the same text as the callback id that confirmCallBack compares against as a literal to
     * decide whether to re-run the import.
     */
    private static final String CONFIRM_BACK = "doImport";
    /**
     * Holds the same text as the callback id and option variable that confirmCallBack uses when it
     * re-invokes op_unconfirm.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";

    /**
     * Keeps the base filters, then sorts newest period first and orders by bill number within a
     * period. When the page runs under the macc app, it also limits rows to bills whose appnum
     * equals the current app id, so bills from other apps sharing the entity stay hidden.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("period desc,billno asc");
        if (AppIdHelper.isMacc(this.getView())) {
            e.getQFilters().add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
        }
    }


    /**
     * Keeps the base column setup and hides both product group columns only when the list is
     * opened from the "sca" app; every other app keeps them visible.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
        super.beforeCreateListColumns(beforeCreateListColumnsArgs);
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("sca".equals(appId)) {
            ListViewUtils.hiddenListColumn(beforeCreateListColumnsArgs, Sets.newHashSet("productgroup.number", "productgroup.name"));
        }
    }

    /**
     * Intercepts bill operations before the platform runs them. Most branches cancel the platform
     * operation and start their own background task. The period set is built the same way in each
     * branch. Every start period of the plan scheme is used when nothing is selected in the period
     * filter; otherwise only the selected periods that are also start periods are used. Example:
     * start periods [101,102,103] with selection [102,200] leaves only 102 in the calc period map.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        List<Long> periodIds =null;
        Long periodSelId =null;
        MfgFeeAllocImportParam importDto =null;
        List<Long> ids =null;
        switch(operate.getOperateKey()) {
            case "importcollc":
                // A null DTO means the page lacks the values needed to build one, so the import is
                // cancelled outright.
                importDto = this.getPageImportDto();
                if (importDto == null) {
                    args.setCancel(true);
                    return;
                }

                periodIds = PlanFeeAllocHelper.getPlanStartPeriods(importDto.getPlanscheme());
                // When the plan scheme has no start periods, the operation is not cancelled and
                // continues through the normal platform flow.
                if (!periodIds.isEmpty()) {
                    args.setCancel(true);
                    List<Long> periodSelIds = this.getPeriodSelIds();

                    if (CadEmptyUtils.isEmpty(periodSelIds)) {
                        for (Long periodId : periodIds) {
                            importDto.getCalcPeriodMap().put(periodId, this.getPeriodName(periodId));
                        }
                    } else {
                        for (Long selId : periodSelIds) {
                            periodSelId = selId;
                            if (periodIds.contains(periodSelId)) {
                                importDto.getCalcPeriodMap().put(periodSelId, this.getPeriodName(periodSelId));
                            }
                        }

                        // None of the selected periods is a start period; breaking here leaves the
                        // operation cancelled with no message and no import.
                        if (importDto.getCalcPeriodMap().isEmpty()) {
                            break;
                        }
                    }

                    // importCheck filters out blocked periods, deletes related bills and then runs
                    // the import for what remains.
                    this.importCheck(importDto);
                }
                break;
            case "allocation":
                ids = this.getSelectIds();
                // Only the no-selection case is handled here. With rows selected, the operation
                // runs normally and afterDoOperation allocates those rows once it succeeds.
                if (ids.isEmpty()) {
                    args.setCancel(true);
                    importDto = this.getPageImportDto();
                    if (importDto == null) {
                        return;
                    }

                    periodIds = PlanFeeAllocHelper.getPlanStartPeriods(importDto.getPlanscheme());
                    if (!periodIds.isEmpty()) {
                        List<Long> periodSelIds = this.getPeriodSelIds();

                        if (CadEmptyUtils.isEmpty(periodSelIds)) {
                            for (Long periodId : periodIds) {
                                importDto.getCalcPeriodMap().put(periodId, this.getPeriodName(periodId));
                            }
                        } else {
                            for (Long selId : periodSelIds) {
                                periodSelId = selId;
                                if (periodIds.contains(periodSelId)) {
                                    importDto.getCalcPeriodMap().put(periodSelId, this.getPeriodName(periodSelId));
                                }
                            }

                            if (importDto.getCalcPeriodMap().isEmpty()) {
                                break;
                            }
                        }

                        MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
                        // Collects, per period in the calc map, the ids of bills still in the
                        // unallocated status, because only those are sent to allocation.
                        Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planbasicalloc", new String[]{ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue()});
                        if (periodIdMap.isEmpty()) {
                            this.getView().showTipNotification(ResManager.loadKDString("所选期间未找到未分配的单据。", "PlanBasicAllocListPlugin_11", "macc-cad-formplugin", new Object[0]));
                        } else {
                            // Flattens the per-period id lists into one list; doAlloc takes plain
                            // ids, not a period map.
                            List<Long> allocIds = new ArrayList(10);

                            for (List<Long> idList : periodIdMap.values()) {
                                allocIds.addAll(idList);
                            }

                            this.doAlloc(allocIds, this.getView().getFormShowParameter().getAppId());
                        }
                    }
                }
                break;
            case "op_confirm":
                ids = this.getSelectIds();
                // Confirm is always cancelled on the platform side; both branches below run
                // confirmation through doConfirm's own progress task.
                args.setCancel(true);
                if (ids.isEmpty()) {
                    importDto = this.getPageImportDto();
                    if (importDto == null) {
                        return;
                    }

                    periodIds = PlanFeeAllocHelper.getPlanStartPeriods(importDto.getPlanscheme());
                    if (!periodIds.isEmpty()) {
                        List<Long> periodSelIds = this.getPeriodSelIds();

                        if (CadEmptyUtils.isEmpty(periodSelIds)) {
                            for (Long periodId : periodIds) {
                                importDto.getCalcPeriodMap().put(periodId, this.getPeriodName(periodId));
                            }
                        } else {
                            for (Long selId : periodSelIds) {
                                periodSelId = selId;
                                if (periodIds.contains(periodSelId)) {
                                    importDto.getCalcPeriodMap().put(periodSelId, this.getPeriodName(periodSelId));
                                }
                            }

                            if (importDto.getCalcPeriodMap().isEmpty()) {
                                break;
                            }
                        }

                        MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
                        // Without a selection, only bills already in the allocated status are
                        // gathered for confirmation.
                        Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planbasicalloc", new String[]{ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()});
                        if (periodIdMap.isEmpty()) {
                            this.getView().showTipNotification(ResManager.loadKDString("所选期间未找到已分配的单据。", "PlanBasicAllocListPlugin_12", "macc-cad-formplugin", new Object[0]));
                        } else {
                            this.doConfirm(periodIdMap);
                        }
                    }
                } else {
                    MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
                    importDto = this.getPageImportDto();
                    if (importDto == null) {
                        args.setCancel(true);
                        return;
                    }

                    // With rows selected, the periods of the selected bills are read so the ids
                    // can be grouped by period as doConfirm expects.
                    DataSet resultDs = service.getBasicProdBillByDs(ids, "cad_planbasicalloc");
                    Map<Long, List<Long>> periodBillIdsMap = new LinkedHashMap();

                    // Groups bill ids by period in first-seen order. Example: rows (p1,10),
                    // (p2,11), (p1,12) give {p1:[10,12], p2:[11]}.
                    for (Row dyn : resultDs) {
                        ((List)periodBillIdsMap.computeIfAbsent(dyn.getLong("period"), (t) -> {
                            return new ArrayList(10);
                        })).add(dyn.getLong("id"));
                    }

                    resultDs.close();

                    // Records the names of the periods that appear among the selected bills in the
                    // import DTO.
                    for (Long periodId : periodBillIdsMap.keySet()) {
                        importDto.getCalcPeriodMap().put(periodId, this.getPeriodName(periodId));
                    }

                    this.doConfirm(periodBillIdsMap);
                }
                break;
            case "op_unconfirm":
                // Unconfirm is always cancelled on the platform side and carried out by
                // doUnconfirm.
                args.setCancel(true);
                MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
                importDto = this.getPageImportDto();
                if (importDto == null) {
                    return;
                }

                ids = this.getSelectIds();
                if (!ids.isEmpty()) {
                    // Groups the selected bills by period the same way as in the confirm branch,
                    // then unconfirms exactly those bills.
                    DataSet resultDs = service.getBasicProdBillByDs(ids, "cad_planbasicalloc");
                    Map<Long, List<Long>> periodBillIdsMap = new LinkedHashMap();

                    for (Row dyn : resultDs) {
                        ((List)periodBillIdsMap.computeIfAbsent(dyn.getLong("period"), (t) -> {
                            return new ArrayList(10);
                        })).add(dyn.getLong("id"));
                    }

                    resultDs.close();

                    this.doUnconfirm(periodBillIdsMap);
                } else {
                    periodIds = PlanFeeAllocHelper.getPlanStartPeriods(importDto.getPlanscheme());
                    if (!periodIds.isEmpty()) {
                        List<Long> periodSelIds = this.getPeriodSelIds();

                        if (CadEmptyUtils.isEmpty(periodSelIds)) {
                            for (Long periodId : periodIds) {
                                importDto.getCalcPeriodMap().put(periodId, this.getPeriodName(periodId));
                            }
                        } else {
                            for (Long selId : periodSelIds) {
                                periodSelId = selId;
                                if (periodIds.contains(periodSelId)) {
                                    importDto.getCalcPeriodMap().put(periodSelId, this.getPeriodName(periodSelId));
                                }
                            }

                            if (importDto.getCalcPeriodMap().isEmpty()) {
                                break;
                            }
                        }

                        // Without a selection, only bills in the confirmed status within the
                        // resolved periods are unconfirmed.
                        Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planbasicalloc", new String[]{ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()});
                        if (periodIdMap.isEmpty()) {
                            this.getView().showTipNotification(ResManager.loadKDString("所选期间未找到已确认的单据。", "PlanBasicAllocListPlugin_13", "macc-cad-formplugin", new Object[0]));
                        } else {
                            this.doUnconfirm(periodIdMap);
                        }
                    }
                }
        }

    }

    /**
     * Follow-up work after an operation finishes. Confirm and unconfirm trigger a list refresh;
     * allocation with selected rows starts allocation only when the platform result is successful;
     * the report operation opens the allocation report for the cached organization.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch(operateKey) {
            case "op_confirm":
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            case "op_unconfirm":
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            case "allocation":
                if (e.getOperationResult().isSuccess()) {
                    // Only selected rows are handled here; the no-selection allocation path was
                    // already started in beforeDoOperation.
                    List<Long> ids = this.getSelectIds();
                    if (!ids.isEmpty()) {
                        this.doAlloc(ids, this.getView().getFormShowParameter().getAppId());
                    }
                }
                break;
            case "allocreport":
                // The organization is cached as a JSON list; a null value means no accounting
                // organization was chosen, so an error is shown.
                String org = this.getPageCache().get(ORG_FIELD);
                if (org == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。", "PlanBasicAllocListPlugin_2", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                // Only the first organization in the list is passed to the report, together with
                // the cached cost account and plan scheme.
                List<String> list = (List) SerializationUtils.fromJsonString(org, List.class);
                String OrgId = list.get(0);
                String accountId = this.getPageCache().get("costaccount");
                String planschemeId = this.getPageCache().get("planscheme");
                this.openAllocReportPage("7", OrgId, accountId, planschemeId);
            case "importcollc":
            default:
        }
    }

    /**
     * Handles the period-selection dialogs. Each one returns the chosen rows, turns them into calc
     * periods through getSelectCurrentPeriods, and then runs import, allocation, confirmation or
     * unconfirmation for those periods. An empty or null return means the dialog was closed
     * without a choice, so nothing runs.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        MfgFeeAllocImportParam importDto = null;
        List<DynamicObject> selectData = null;
        switch(actionId) {
            case "importselect":
                selectData = (List)e.getReturnData();
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }

                importDto = this.getPageImportDto();
                if (importDto != null) {
                    // Adds the chosen periods to the DTO, then importCheck decides which of them
                    // may actually be imported.
                    importDto.getCalcPeriodMap().putAll(this.getSelectCurrentPeriods(selectData));
                    this.importCheck(importDto);
                }
            default:
                break;
            case "allocselect":
                selectData = (List)e.getReturnData();
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }

                importDto = this.getPageImportDto();
                if (importDto != null) {
                    importDto.getCalcPeriodMap().putAll(this.getSelectCurrentPeriods(selectData));
                    MfgFeeBasicAllocService service = this.getService();
                    // Finds unallocated bills in the chosen periods and allocates them all as one
                    // flattened id list.
                    Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planbasicalloc", new String[]{ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue()});

                    if (periodIdMap.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选期间未找到未分配的单据。", "PlanBasicAllocListPlugin_11", "macc-cad-formplugin", new Object[0]));
                    } else {
                        List<Long> ids = new ArrayList(10);

                        for (List<Long> idList : periodIdMap.values()) {
                            ids.addAll(idList);
                        }

                        this.doAlloc(ids, this.getView().getFormShowParameter().getAppId());
                    }
                }
                break;
            case "confirmselect":
                selectData = (List)e.getReturnData();
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }

                importDto = this.getPageImportDto();
                if (importDto != null) {
                    importDto.getCalcPeriodMap().putAll(this.getSelectCurrentPeriods(selectData));
                    MfgFeeBasicAllocService service = this.getService();
                    // Only bills already in the allocated status in the chosen periods are
                    // confirmed; when there are none, a tip is shown and nothing runs.
                    Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planbasicalloc", new String[]{ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()});
                    if (periodIdMap.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选期间未找到已分配的单据。", "PlanBasicAllocListPlugin_12", "macc-cad-formplugin", new Object[0]));
                        return;
                    }

                    this.doConfirm(periodIdMap);
                }
                break;
            case "unconfirmselect":
                selectData = (List)e.getReturnData();
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }

                importDto = this.getPageImportDto();
                if (importDto != null) {
                    MfgFeeBasicAllocService service = this.getService();
                    importDto.getCalcPeriodMap().putAll(this.getSelectCurrentPeriods(selectData));
                    // After the confirmed bills are looked up, the calc map is rebuilt so it holds
                    // only periods that really have confirmed bills. If there are none, the map
                    // ends up empty before the tip is shown.
                    Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planbasicalloc", new String[]{ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()});
                    importDto.getCalcPeriodMap().clear();

                    for (Long periodId : periodIdMap.keySet()) {
                        importDto.getCalcPeriodMap().put(periodId, this.getPeriodName(periodId));
                    }

                    if (periodIdMap.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选期间未找到已确认的单据。", "PlanBasicAllocListPlugin_13", "macc-cad-formplugin", new Object[0]));
                        return;
                    }

                    this.doUnconfirm(periodIdMap);
                }
        }

    }

    /**
     * Runs unconfirmation in a background progress task for the given period-to-bill-ids map. If
     * the service throws, the error is sent to the progress dialog and an empty MfgAllocResult is
     * cached instead, so the "unconfirmResult" callback always finds a "responseInfo" entry.
     */
    private void doUnconfirm(Map<Long, List<Long>> periodIdMap) {
        try {
            MfgFeeBasicAllocService service = this.getService();
            String progressId = UUID.randomUUID().toString();
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("基本生产分配单反确认", "PlanBasicAllocListPlugin_14", "macc-cad-formplugin", new Object[0]), () -> {
                MfgAllocResult allocResult = new MfgAllocResult();
                try {
                    allocResult = service.doUnConfirmByPlanPeriod(periodIdMap, this.getView().getFormShowParameter().getAppId(), progressId, true);
                } catch (Exception e) {
                    ProgressHelper.showError(progressId, e.getMessage());
                }

                String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                this.getPageCache().put("responseInfo", responseInfoStr);
            }, new CloseCallBack(this.getClass().getName(), "unconfirmResult"));
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }

    }

    /**
     * Runs confirmation under the "planbasicConfirm" mutex for the cached plan scheme. A non-empty
     * lock message means the lock was not taken, so only the error is shown. Otherwise the service
     * call runs in a progress task and its result is cached under "responseInfo" for the
     * "confirmResult" callback.
     */
    private void doConfirm(Map<Long, List<Long>> periodIdMap) {
        try {
            // A missing or non-numeric cached plan scheme makes Long.valueOf throw; the outer
            // catch turns that into an error notification.
            Long planschemeId = Long.valueOf(this.getPageCache().get("planscheme"));
            String lockErrStr = SimpleMutexHelper.planmfgCheckAndRequireXMutex("planbasicConfirm", planschemeId);
            if (StringUtils.isNotEmpty(lockErrStr)) {
                this.getView().showErrorNotification(lockErrStr);
            } else {

                MfgFeeBasicAllocService service = this.getService();
                String progressId = UUID.randomUUID().toString();
                ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("基本生产分配单确认", "PlanBasicAllocListPlugin_15", "macc-cad-formplugin", new Object[0]), () -> {
                    MfgAllocResult allocResult = new MfgAllocResult();
                    try {
                        allocResult = service.doConfirmByPlanPeriod(periodIdMap, this.getView().getFormShowParameter().getAppId(), progressId, true);
                    } catch (Exception e) {
                        ProgressHelper.showError(progressId, e.getMessage());
                    } finally {
                        // Runs in finally so the lock is released even when confirmation throws.
                        // The key joins the scheme id and the name, for example id 42 gives
                        // "42planbasicConfirm".
                        SimpleMutexHelper.releaseXMutex("planbasicConfirm", planschemeId + "planbasicConfirm");

                    }
                    String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                    this.getPageCache().put("responseInfo", responseInfoStr);
                }, new CloseCallBack(this.getClass().getName(), "confirmResult"));
            }
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }

    }

    /**
     * Allocates the given bill ids for the app under the "planbasicAlloc" mutex of the cached plan
     * scheme. It returns early with an error if no plan scheme is cached. Otherwise it starts a
     * progress task and caches the service result for the "allocResult" callback.
     */
    private void doAlloc(List<Long> ids, String appId) {
        try {
            String planscheme = this.getPageCache().get("planscheme");
            if (CadEmptyUtils.isEmpty(planscheme)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择计划方案。", "PlanBasicAllocListPlugin_18", "macc-cad-formplugin", new Object[0]));
                return;
            }
            Long planschemeId = Long.valueOf(this.getPageCache().get("planscheme"));
            String lockErrStr = SimpleMutexHelper.planmfgCheckAndRequireXMutex("planbasicAlloc", planschemeId);
            if (StringUtils.isNotEmpty(lockErrStr)) {
                this.getView().showErrorNotification(lockErrStr);
            } else {
                MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
                String progressId = UUID.randomUUID().toString();
                ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("基本生产分配", "PlanBasicAllocListPlugin_3", "macc-cad-formplugin", new Object[0]), () -> {
                    MfgAllocResult allocResult = new MfgAllocResult();
                    try {
                        // The plan scheme string was checked as non-empty above and is parsed
                        // again here for the service call.
                        allocResult = service.doAllocByPlanPeriod(ids, appId, progressId, true, Long.parseLong(planscheme));
                    } catch (Exception e) {
                        ProgressHelper.showError(progressId, e.getMessage());
                    }finally {
                        // Released in finally so that a failed allocation does not leave the plan
                        // scheme locked against later allocation runs.
                        SimpleMutexHelper.releaseXMutex("planbasicAlloc", planschemeId + "planbasicAlloc");
                    }

                    String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                    this.getPageCache().put("responseInfo", responseInfoStr);
                }, new CloseCallBack(this.getClass().getName(), "allocResult"));
            }
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
        // The refresh runs after the task is started and also after a lock or parse failure; it is
        // skipped only by the early return for a missing plan scheme.
        this.getView().invokeOperation("refresh", OperateOption.create());
    }

    /**
     * Removes blocked periods from the calc map, reports them, deletes related bills for the
     * periods that remain and imports those periods. The DTO's period field is overwritten for
     * each period checked, so it ends set to the last one visited.
     */
    private void importCheck(MfgFeeAllocImportParam importParam) {
        MfgFeeBasicAllocService allocService = new MfgFeeBasicAllocService();
        List<Long> errorAuxPeriods = new ArrayList(10);
        List<Long> errorBasicPeriods = new ArrayList(10);

        for (Long periodId : (Iterable<Long>) importParam.getCalcPeriodMap().keySet()) {
            importParam.setPeriod(periodId);
            // A period is checked for confirmed basic bills only when getAuxProdBillIsAllConfirm
            // returns false, so each blocked period lands in exactly one error list.
            if (allocService.getAuxProdBillIsAllConfirm(importParam)) {
                errorAuxPeriods.add(periodId);
            } else if (allocService.isBillHasData(importParam, "cad_planbasicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                errorBasicPeriods.add(periodId);
            }
        }

        StringBuilder msgStr = new StringBuilder();
        // Period names are read from the calc map here, before the blocked periods are removed
        // below; reversing that order would print null names. Example: map {1:"P1", 2:"P2",
        // 3:"P3"}, with 1 blocked by the aux check and 2 by confirmed bills, shows tips "P1" and
        // "P2" and leaves {3}.
        if (!errorAuxPeriods.isEmpty() || !errorBasicPeriods.isEmpty()) {
            for (Long periodId : errorAuxPeriods) {
                if (msgStr.length() > 0) {
                    msgStr.append(",");
                }

                msgStr.append((String)importParam.getCalcPeriodMap().get(periodId));
            }

            if (msgStr.length() > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("期间“%s”对应的辅助生产分配单未全部确认，请进行处理。", "PlanBasicAllocListPlugin_19", "macc-cad-formplugin", new Object[0]), msgStr.toString()));
                // Clears the builder so the second message starts without the first message's
                // period names.
                msgStr.delete(0, msgStr.length());
            }

            for (Long periodId : errorBasicPeriods) {
                if (msgStr.length() > 0) {
                    msgStr.append(",");
                }

                msgStr.append((String)importParam.getCalcPeriodMap().get(periodId));
            }

            if (msgStr.length() > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("期间：%s导入数据失败，当前分配单需要全部反确认，才能重新引入数据。请先进行反确认操作。", "PlanBasicAllocListPlugin_17", "macc-cad-formplugin", new Object[0]), msgStr.toString()));
            }

            for (Long periodId : errorAuxPeriods) {
                importParam.getCalcPeriodMap().remove(periodId);
            }

            for (Long periodId : errorBasicPeriods) {
                importParam.getCalcPeriodMap().remove(periodId);
            }
        }

        // The import lock is taken before related bills are deleted, so the bills of an import
        // that another user is running stay. doImport takes it again, which the same user may.
        Long planschemeId = Long.valueOf(this.getPageCache().get("planscheme"));
        String lockErrStr = SimpleMutexHelper.planmfgCheckAndRequireXMutex("planbasicImport", planschemeId);
        if (StringUtils.isNotEmpty(lockErrStr)) {
            this.getView().showErrorNotification(lockErrStr);
            return;
        }

        // Related bills are deleted for every period that survived the checks before any import
        // starts.
        for (Long periodId : (Iterable<Long>) importParam.getCalcPeriodMap().keySet()) {
            importParam.setPeriod(periodId);
            allocService.delRelateBills(importParam, false);
        }

        // When every period was blocked, nothing is imported, the lock is released and only the
        // tips remain.
        if (!importParam.getCalcPeriodMap().isEmpty()) {
            this.doImport(importParam);
        } else {
            SimpleMutexHelper.releaseXMutex("planbasicImport", planschemeId + "planbasicImport");
        }

    }

    /**
     * Handles Yes answers on confirmation dialogs. For the import callback, the import parameters
     * are read back from the JSON cached under "importParams", related bills are deleted once for
     * that stored DTO, and then the import runs. For the unconfirm callback, op_unconfirm is
     * invoked again with the "do_unconfirm" variable set to "true".
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes) {
            if (StringUtils.equals("doImport", e.getCallBackId())) {
                MfgFeeAllocImportParam importParam = (MfgFeeAllocImportParam)JSON.parseObject(this.getPageCache().get("importParams"), MfgFeeAllocImportParam.class);
                MfgFeeBasicAllocService allocService = new MfgFeeBasicAllocService();
                allocService.delRelateBills(importParam, false);
                this.doImport(importParam);
            } else if (StringUtils.equals("do_unconfirm", e.getCallBackId())) {
                OperateOption operationOption = OperateOption.create();
                operationOption.setVariableValue("do_unconfirm", "true");
                this.getView().invokeOperation("op_unconfirm", operationOption);
            }
        }

    }

    /**
     * Imports each calc period in turn under the "planbasicImport" mutex of the cached plan
     * scheme. Unlike doConfirm, there is no outer try here, so a missing cached plan scheme throws
     * to the caller.
     */
    private void doImport(MfgFeeAllocImportParam importParam) {
        String progressId = UUID.randomUUID().toString();
        MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
        Long planschemeId = Long.valueOf(this.getPageCache().get("planscheme"));
        String lockErrStr = SimpleMutexHelper.planmfgCheckAndRequireXMutex("planbasicImport", planschemeId);
        if (StringUtils.isNotEmpty(lockErrStr)) {
            this.getView().showErrorNotification(lockErrStr);
        } else {
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("引入数据", "PlanBasicAllocListPlugin_10", "macc-cad-formplugin", new Object[0]), () -> {
                List<ExecuteResult> results = new ArrayList(10);
                try {
                    // The index starts at 1 and rises once per period; it is passed with the
                    // period name to the service's progress reporting.
                    int index = 1;
                    for (Long periodId : (Iterable<Long>) importParam.getCalcPeriodMap().keySet()) {
                        String periodName = (String)importParam.getCalcPeriodMap().get(periodId);
                        importParam.setPeriod(periodId);
                        ExecuteResult result = service.doImport(importParam, progressId, periodName, index++);
                        results.add(result);
                    }
                } catch (Exception e) {
                    ProgressHelper.showError(progressId, e.getMessage());
                }finally {
                    // Releases the import lock whether or not every period imported.
                    SimpleMutexHelper.releaseXMutex("planbasicImport", planschemeId + "planbasicImport");
                }

                String responseInfoStr = SerializationUtils.toJsonString(results);
                this.getPageCache().put("importresponseInfo", responseInfoStr);
            }, new CloseCallBack(this.getClass().getName(), "importResult"));
        }
    }

    /**
     * Returns a new service instance on every call, so callers share no service state.
     */
    private MfgFeeBasicAllocService getService() {
        return new MfgFeeBasicAllocService();
    }

    /**
     * Builds the organization combo items for the cad_planbasicalloc entity, scoped to the current
     * app id.
     */
    @Override
    protected List<ComboItem> getORGComboItemList() {
        return OrgHelper.getOrgComboItems("cad_planbasicalloc", "47150e89000000ac", this.getView().getFormShowParameter().getAppId());
    }
}
