/*
 * Runs period-end settlement as persisted reports, one per cost account, using the current period
 * of that account. startSettle validates every account first, saves the reports and dispatches
 * those in run status. Reports for later accounts can wait on the previous one through prereport.
 * dispatchTask is the single entry point for starting, recording results, confirming,
 * recalculating, cancelling and aborting. Each time it reloads the report, applies the change,
 * lets startNext pick the next executable items, and saves. Execution runs on background threads
 * whose results call dispatchTask again with a next request. When a report ends, any report
 * waiting on it is set running and dispatched.
 */
package kd.macc.cad.business.settle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleScheme;
import kd.macc.cad.business.settle.model.SettleTask;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.InstanceAliveHelper;

/**
 * 结账引擎：按方案为每个成本账簿生成结账报告（cad_settlereport，步骤 entryentity、执行项 subentryentity），
 * 并按步骤、行的顺序调度执行项。执行项交给其所属应用的结账执行服务（SettleTaskService.execute）在后台执行，
 * 结果回到 dispatchTask 后决定继续、等待确认或结束。
 */
public class CalcSettleEngine {

    public static final String REPORT = "cad_settlereport";

    /**
     * A report holds steps (entryentity), one per functype, and each step holds its execution
     * items (subentryentity).
     */
    private static final String STEP = "entryentity";
    private static final String TASK = "subentryentity";

    /**
     * 发起结账。返回 code（"1" 成功，"0" 失败）、msg、reportIds（生成的报告）。
     */
    public static Map<String, Object> startSettle(SettleScheme scheme, String appId) {
        Map<String, Object> ret = new HashMap<>(4);
        StringBuilder msg = new StringBuilder();
        List<DynamicObject> reports = new ArrayList<>(scheme.getCostaccountIds().size());
        DynamicObject previous = null;
        for (Long costAccountId : scheme.getCostaccountIds()) {
            DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
            // The "pct" app takes the period from the project cost account helper; other apps use
            // the cost account's current period, 0 when none.
            long periodId = "pct".equals(appId) ? PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountId)
                    : currentPeriodId(costAccountId);
            if (periodId == 0L) {
                msg.append(String.format(ResManager.loadKDString("成本账簿“%s”没有当前期间。", "CalcSettleEngine_0",
                        "macc-cad-business"), costAccount.getString("name")));
                continue;
            }
            QFilter running = new QFilter("costaccount", "=", costAccountId);
            running.and("period", "=", periodId);
            running.and("status", "in", new String[]{CalcSettleEnum.SETTLESTATUS_RUN.getValue(),
                    CalcSettleEnum.SETTLESTATUS_WAIT.getValue()});
            // A report already running or waiting for the same account and period blocks a new
            // one.
            if (QueryServiceHelper.exists(REPORT, running.toArray())) {
                msg.append(String.format(ResManager.loadKDString("成本账簿“%s”当前期间有正在执行的结账。",
                        "CalcSettleEngine_1", "macc-cad-business"), costAccount.getString("name")));
                continue;
            }
            DynamicObject report = newReport(scheme, appId, costAccount, periodId);
            // In sequential mode each report after the first waits on the previous accepted one,
            // e.g. accounts A, B, C give A running, B waiting on A and C waiting on B.
            if (scheme.isSeqexec() && previous != null) {
                report.set("prereport", previous);
                report.set("status", CalcSettleEnum.SETTLESTATUS_WAIT.getValue());
            }
            reports.add(report);
            previous = report;
        }
        // Any failed account makes the whole call fail and nothing is saved, even for accounts
        // that passed.
        if (msg.length() > 0) {
            ret.put("code", "0");
            ret.put("msg", msg.toString());
            return ret;
        }
        SaveServiceHelper.save(reports.toArray(new DynamicObject[0]));
        // Ids are read after the save, which is when new reports get them.
        List<Long> reportIds = new ArrayList<>(reports.size());
        for (DynamicObject report : reports) {
            reportIds.add(report.getLong("id"));
        }
        for (DynamicObject report : reports) {
            // Only running reports are dispatched here; waiting ones start later through
            // startFollowers.
            if (CalcSettleEnum.SETTLESTATUS_RUN.getValue().equals(report.getString("status"))) {
                dispatchTask(report.getLong("id"), null, CalcSettleEnum.SETTLE_INTYPE_START.getValue(), null);
            }
        }
        ret.put("code", "1");
        ret.put("reportIds", reportIds);
        return ret;
    }

    /**
     * 调度：inType 为 next 时记下执行项 taskId 的结果；confirm 确认异常/失败/待确认的执行项；recalc 重新执行；
     * cancel 取消等待的执行项；abort 终止报告。然后启动可以开始的执行项，更新进度与报告状态。
     */
    public static synchronized void dispatchTask(long reportId, Long taskId, String inType, CalcSettleResult result) {
        // The report is reloaded on every call, so changes made by other calls are picked up; the
        // method is synchronized on the class, so calls in this JVM run one at a time.
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, REPORT);
        // Calls for a missing or finished (success, fail, abort) report are ignored.
        if (report == null || isEnded(report)) {
            return;
        }
        DynamicObject task = taskId == null ? null : findTask(report, taskId);
        // Abort ends the report whatever the task state.
        if (CalcSettleEnum.SETTLE_INTYPE_ABORT.getValue().equals(inType)) {
            end(report, CalcSettleEnum.SETTLESTATUS_ABORT.getValue());
            return;
        }
        if (task != null) {
            // Each inType changes the task only when the task is found; start, an unknown task or
            // an unmatched type go straight to startNext.
            if (CalcSettleEnum.SETTLE_INTYPE_NEXT.getValue().equals(inType) && result != null) {
                setResult(task, result);
            } else if (CalcSettleEnum.SETTLE_INTYPE_CONFIRM.getValue().equals(inType)) {
                task.set("confirm", Boolean.TRUE);
                // Confirming a failed item ends the whole report as failed; confirming other
                // states lets isDone treat them as finished.
                if (CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(task.getString("substatus"))) {
                    // 确认失败即结束流程
                    end(report, CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
                    return;
                }
            } else if (CalcSettleEnum.SETTLE_INTYPE_RECALC.getValue().equals(inType)) {
                // Recalculation resets the item to waiting and clears confirmation, remark and
                // result, so startNext can run it again.
                task.set("substatus", CalcSettleEnum.SETTLESUB_WAIT.getValue());
                task.set("confirm", Boolean.FALSE);
                task.set("remark", null);
                task.set("jumpparam_tag", null);
            } else if (CalcSettleEnum.SETTLE_INTYPE_CANCEL.getValue().equals(inType)
                    && CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(task.getString("substatus"))) {
                task.set("substatus", CalcSettleEnum.SETTLESUB_SKIP.getValue());
            }
        }
        // The report is saved before execution starts because the background threads call
        // dispatchTask, which reloads the report and must see the running items.
        List<DynamicObject> started = startNext(report);
        SaveServiceHelper.save(new DynamicObject[]{report});
        // startNext marks the report successful when all items are done, and that releases reports
        // waiting on it.
        if (isEnded(report)) {
            startFollowers(reportId);
        }
        for (DynamicObject run : started) {
            execute(report, run);
        }
    }

    /**
     * Builds an unsaved report with its steps and items taken from the scheme.
     */
    private static DynamicObject newReport(SettleScheme scheme, String appId, DynamicObject costAccount, long periodId) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(REPORT);
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        QFilter same = new QFilter("costaccount", "=", costAccount.getPkValue());
        same.and("period", "=", periodId);
        // 账簿编码-期间编码-本期第几次
        report.set("billno", costAccount.getString("number") + "-" + period.getString("number") + "-"
                + (QueryServiceHelper.query(REPORT, "id", same.toArray()).size() + 1));
        report.set("org", costAccount.get("calorg"));
        report.set("costaccount", costAccount);
        report.set("period", period);
        report.set("appnum", appId);
        if (scheme.getSchemeId() != null && scheme.getSchemeId() != 0L) {
            report.set("scheme", BusinessDataServiceHelper.loadSingleFromCache(scheme.getSchemeId(), "cad_query_scheme"));
        }
        report.set("status", CalcSettleEnum.SETTLESTATUS_RUN.getValue());
        report.set("progress", 0);
        report.set("starttime", new Date());
        // Items are grouped by functype; a step row is created when a functype first appears, and
        // later items of the same functype join that step even if not adjacent.
        Map<String, DynamicObjectCollection> steps = new LinkedHashMap<>();
        DynamicObjectCollection stepRows = report.getDynamicObjectCollection(STEP);
        for (SettleTask settleTask : scheme.getTasks()) {
            DynamicObjectCollection tasks = steps.computeIfAbsent(settleTask.getFunctype(), functype -> {
                DynamicObject step = stepRows.addNew();
                step.set("functype", functype);
                return step.getDynamicObjectCollection(TASK);
            });
            DynamicObject row = tasks.addNew();
            row.set("settleitem", BusinessDataServiceHelper.loadSingleFromCache(settleTask.getSettleitem(), "cad_settleitem"));
            row.set("defaultparam_tag", settleTask.getDefaultparam());
            row.set("calcparam", settleTask.getCalcparam());
            row.set("exemethod", settleTask.getExemethod());
            row.set("mannulconfirm", settleTask.isMannulconfirm());
            row.set("parallel", settleTask.isParallel());
            row.set("execute", settleTask.isExecute());
            // Items not to be executed start as skipped, which counts as done.
            row.set("substatus", settleTask.isExecute() ? CalcSettleEnum.SETTLESUB_WAIT.getValue()
                    : CalcSettleEnum.SETTLESUB_SKIP.getValue());
        }
        return report;
    }

    private static long currentPeriodId(Long costAccountId) {
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        return period == null ? 0L : period.getLong("id");
    }

    /**
     * Flattens items in step order, then row order; this order is the execution order used by
     * startNext.
     */
    private static List<DynamicObject> tasks(DynamicObject report) {
        List<DynamicObject> tasks = new ArrayList<>();
        for (DynamicObject step : report.getDynamicObjectCollection(STEP)) {
            tasks.addAll(step.getDynamicObjectCollection(TASK));
        }
        return tasks;
    }

    /**
     * Returns null when no item has the id, which dispatchTask treats as no task.
     */
    private static DynamicObject findTask(DynamicObject report, long taskId) {
        for (DynamicObject task : tasks(report)) {
            if (task.getLong("id") == taskId) {
                return task;
            }
        }
        return null;
    }

    /**
     * Records a result; a success on an item that needs manual confirmation and is not confirmed
     * becomes the awaiting-confirmation status.
     */
    private static void setResult(DynamicObject task, CalcSettleResult result) {
        String status = result.getStatus();
        if (CalcSettleEnum.SETTLESUB_SUCC.getValue().equals(status) && task.getBoolean("mannulconfirm")
                && !result.isConfirm()) {
            status = CalcSettleEnum.SETTLESUB_CONFIRM.getValue();
        }
        task.set("substatus", status);
        task.set("confirm", result.isConfirm());
        task.set("remark", result.getRemark());
        // The whole result is kept as JSON alongside the remark.
        task.set("jumpparam_tag", JSON.toJSONString(result));
        task.set("subendtime", new Date());
    }

    /** 执行项已结束、不再阻挡后续：成功、不执行、已确认，或执行方式允许继续的异常。 */
    private static boolean isDone(DynamicObject task) {
        String status = task.getString("substatus");
        if (CalcSettleEnum.SETTLESUB_SUCC.getValue().equals(status)
                || CalcSettleEnum.SETTLESUB_SKIP.getValue().equals(status)) {
            return true;
        }
        // A warning blocks only while unconfirmed on an item whose exemethod is EXECUTE_SUCCNEXT;
        // waiting, running and failed items never count as done.
        if (CalcSettleEnum.SETTLESUB_WARN.getValue().equals(status)) {
            return task.getBoolean("confirm")
                    || !CalcSettleEnum.EXECUTE_SUCCNEXT.getValue().equals(task.getString("exemethod"));
        }
        return CalcSettleEnum.SETTLESUB_CONFIRM.getValue().equals(status) && task.getBoolean("confirm");
    }

    /**
     * 启动第一个未结束的执行项（等待时），连同紧随其后、标记并行的等待项；全部结束时报告完成。
     * 返回启动的执行项。
     */
    private static List<DynamicObject> startNext(DynamicObject report) {
        List<DynamicObject> started = new ArrayList<>();
        List<DynamicObject> tasks = tasks(report);
        int done = 0;
        for (DynamicObject task : tasks) {
            if (isDone(task)) {
                done++;
            }
        }
        // Integer percentage, truncated: 2 of 3 done gives 66; a report with no items shows 100.
        report.set("progress", tasks.isEmpty() ? 100 : done * 100 / tasks.size());
        // Only the first unfinished item decides: it sets currstep and, if waiting with nothing
        // running, starts; otherwise nothing starts and the report keeps its status.
        for (int i = 0; i < tasks.size(); i++) {
            DynamicObject task = tasks.get(i);
            if (isDone(task)) {
                continue;
            }
            report.set("currstep", stepOf(report, task));
            if (CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(task.getString("substatus"))
                    && !isRunning(tasks)) {
                started.add(task);
                // Example: T1 waiting, T2 and T3 parallel and waiting, T4 not parallel; T1 to T3
                // start together and T4 waits until all three are done.
                for (int j = i + 1; j < tasks.size() && tasks.get(j).getBoolean("parallel")
                        && CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(tasks.get(j).getString("substatus")); j++) {
                    started.add(tasks.get(j));
                }
                for (DynamicObject run : started) {
                    run.set("substatus", CalcSettleEnum.SETTLESUB_RUN.getValue());
                    // Each started item records the instance that launched it and its start time.
                    run.set("instanceid", InstanceAliveHelper.getInstanceId());
                    run.set("substarttime", new Date());
                }
            }
            return started;
        }
        // Reached only when every item is done: the report succeeds.
        report.set("currstep", null);
        report.set("status", CalcSettleEnum.SETTLESTATUS_SUCC.getValue());
        report.set("endtime", new Date());
        return started;
    }

    private static String stepOf(DynamicObject report, DynamicObject task) {
        for (DynamicObject step : report.getDynamicObjectCollection(STEP)) {
            // Finds the step by collection membership; null if the item is in no step.
            if (step.getDynamicObjectCollection(TASK).contains(task)) {
                return step.getString("functype");
            }
        }
        return null;
    }

    private static boolean isRunning(List<DynamicObject> tasks) {
        for (DynamicObject task : tasks) {
            if (CalcSettleEnum.SETTLESUB_RUN.getValue().equals(task.getString("substatus"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEnded(DynamicObject report) {
        String status = report.getString("status");
        return CalcSettleEnum.SETTLESTATUS_SUCC.getValue().equals(status)
                || CalcSettleEnum.SETTLESTATUS_FAIL.getValue().equals(status)
                || CalcSettleEnum.SETTLESTATUS_ABORT.getValue().equals(status);
    }

    /**
     * Saves at once, since callers return right after, and releases reports waiting on this one.
     */
    private static void end(DynamicObject report, String status) {
        report.set("status", status);
        report.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{report});
        startFollowers(report.getLong("id"));
    }

    /** 依次执行时，前一报告结束后开始等待它的报告。 */
    private static void startFollowers(long reportId) {
        QFilter filter = new QFilter("prereport", "=", reportId);
        filter.and("status", "=", CalcSettleEnum.SETTLESTATUS_WAIT.getValue());
        for (DynamicObject follower : BusinessDataServiceHelper.load(REPORT, "id,status", filter.toArray())) {
            follower.set("status", CalcSettleEnum.SETTLESTATUS_RUN.getValue());
            SaveServiceHelper.save(new DynamicObject[]{follower});
            dispatchTask(follower.getLong("id"), null, CalcSettleEnum.SETTLE_INTYPE_START.getValue(), null);
        }
    }

    /**
     * 后台执行：执行项所属应用的结账执行服务执行它，返回的说明为异常（警告），抛出异常为失败；结果回到调度。
     */
    private static void execute(DynamicObject report, DynamicObject task) {
        // Ids and the parameter map are read here, before the thread starts, so the background job
        // uses only plain values and the item reference.
        long reportId = report.getLong("id");
        long taskId = task.getLong("id");
        DynamicObject item = task.getDynamicObject("settleitem");
        Map<String, Object> param = new HashMap<>(8);
        param.put("settleitem", item.getString("number"));
        param.put("method", item.getString("method"));
        param.put("org", report.getLong("org.id"));
        param.put("costaccount", report.getLong("costaccount.id"));
        param.put("period", report.getLong("period.id"));
        param.put("param", task.getString("defaultparam_tag"));
        MaccThreadHelper.execute(() -> {
            CalcSettleResult result = new CalcSettleResult();
            try {
                // The item's app provides SettleTaskService.execute; a null return means success,
                // any other return is a warning whose text becomes the remark.
                Object warning = DispatchServiceHelper.invokeBizService("macc", item.getString("appnum"),
                        "SettleTaskService", "execute", param);
                result.setStatus(warning == null ? CalcSettleEnum.SETTLESUB_SUCC.getValue()
                        : CalcSettleEnum.SETTLESUB_WARN.getValue());
                result.setRemark(warning == null ? null : warning.toString());
            } catch (RuntimeException e) {
                result.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
                result.setRemark(e.getMessage());
            }
            // The result goes back through dispatchTask, which records it and starts the next
            // items.
            dispatchTask(reportId, taskId, CalcSettleEnum.SETTLE_INTYPE_NEXT.getValue(), result);
        }, MaccTaskType.CAD_PROCESS);
    }
}
