/*
 * Runs the full standard-cost roll-up as a background task in a fixed order. The steps are: the
 * optional legality check, a first log entry, the roll-up of every scope material with page
 * progress updates, and the saving of priced results and per-material status rows. After that come
 * a second log entry, the summary counts on the task record and finally the page progress. The
 * check counts are read back from cad_calccheckresult under checkTaskId, so the check must be
 * saved before they are taken. Page progress stays below 100 until the summary is stored.
 */
package kd.macc.cad.algox.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * 标准成本卷算（后台任务）：有检查项时先做合法性检查（记在 checkTaskId 下），再卷算参与卷算的物料及其下层，
 * 成功的自制件记入卷算结果（cad_calcsimulationresult）、外购件记入外购价结果（cad_calcpurprices），
 * 任务记录（taskId）记下各物料的状态（1 成功、2 失败）与成功、失败数（nextpagepara）及各步的执行日志，并写页面的卷算进度；
 * 结束时释放卷算锁。
 */
public class CalcTask implements Runnable {

    private final String pageId;
    private final StandCostCalcParam param;

    /** ctx：发起请求的上下文（演示平台的线程池在调用线程中执行，沿用当前上下文）。 */
    public CalcTask(RequestContext ctx, String pageId, StandCostCalcParam param) {
        this.pageId = pageId;
        this.param = param;
    }

    @Override
    public void run() {
        try {
            calc();
        } finally {
            // 卷算结束（含异常）时释放卷算表单为成本类型加的卷算锁，同一成本类型可再次卷算
            CalcMutexHelper.releaseXMutex("stdcalc", Collections.singleton(param.getCostTypeId()));
        }
    }

    private void calc() {
        long begin = System.currentTimeMillis();
        // A null or empty item set skips the check. The first log is still written, and with no
        // saved results checkCount gives 0, so that step is logged with status 3.
        if (param.getCheckItemIdSet() != null && !param.getCheckItemIdSet().isEmpty()) {
            CalcCheckTask.check(param, param.getCheckTaskId());
        }
        // 第一步：合法性检查，日志指向检查报告（报告中点开）
        TaskServiceHelper.writeLog(param.getTaskId(), checkCount("2") == 0 ? "3" : "2", System.currentTimeMillis() - begin,
                "", ResManager.loadKDString("合法性检查报告", "CalcTask_0", "macc-cad-algox"));
        long rollUpBegin = System.currentTimeMillis();
        StdCostRollUp rollUp = new StdCostRollUp(param.getCostTypeId(), param.getCalcDate());
        List<Long> scope = StdCostRollUp.scopeMaterials(param);
        PageCache pageCache = new PageCache(pageId);
        // Integer division caps progress at 99, so only writeProgress reports 100, and it runs
        // after nextpagepara is saved. With 4 materials the values are 24, 49, 74 and 99. An empty
        // scope writes nothing here.
        for (int i = 0; i < scope.size(); i++) {
            rollUp.cost(scope.get(i));
            pageCache.put("stdCalc_progress", String.valueOf((i + 1) * 99 / scope.size()));
        }

        // Status rows are added to the task loaded here and saved with it at the end, together
        // with nextpagepara and time.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(param.getTaskId(), "cad_calctaskrecord");
        DynamicObjectCollection matRows = task.getDynamicObjectCollection("matentryentity");
        List<DynamicObject> results = new ArrayList<>();
        int successCount = 0;
        List<Long> failed = new ArrayList<>();
        // costs also includes the components rolled up below the scope materials. Each of them
        // gets a status row and, if priced, a result, and the counts below cover them too.
        for (Map.Entry<Long, Map<String, BigDecimal>> cost : rollUp.getCosts().entrySet()) {
            DynamicObject matRow = matRows.addNew();
            matRow.set("material", cost.getKey());
            matRow.set("matstatus", cost.getValue() == null ? "2" : "1");
            if (cost.getValue() != null) {
                successCount++;
                // isMade is true for every material with an enabled BOM, even one whose roll-up
                // failed. Only priced materials reach this line, so made parts go to the
                // simulation result and the rest to purchase prices.
                results.add(newResult(rollUp.isMade(cost.getKey()) ? "cad_calcsimulationresult" : "cad_calcpurprices",
                        cost.getKey(), cost.getValue()));
            } else {
                failed.add(cost.getKey());
            }
        }
        SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
        // 第二步：卷算，内容为成功、失败数，失败时错误信息列出取不到成本的物料
        TaskServiceHelper.writeLog(param.getTaskId(), failed.isEmpty() ? "3" : "2", System.currentTimeMillis() - rollUpBegin,
                String.format(ResManager.loadKDString("卷算%d个物料：成功%d个，失败%d个。", "CalcTask_1", "macc-cad-algox"),
                        rollUp.getCosts().size(), successCount, failed.size()),
                CalcCheckTask.noCostText(failed));
        // failMatCount equals failed.size(). The two check counts are read from the saved check
        // report.
        Map<String, Integer> counts = new LinkedHashMap<>(4);
        counts.put("successCount", successCount);
        counts.put("failMatCount", rollUp.getCosts().size() - successCount);
        counts.put("failCheckCount", checkCount("2"));
        counts.put("remaindCheckCount", checkCount("1"));
        task.set("nextpagepara", JSON.toJSONString(counts));
        // Elapsed whole seconds from the start of calc, with the check included. The cast
        // truncates, so a 2.9 s run stores 2.
        task.set("time", (int) ((System.currentTimeMillis() - begin) / 1000));
        SaveServiceHelper.save(new DynamicObject[]{task});
        // Runs after the save so that writeProgress finds nextpagepara and writes 100.
        ProgressTask.writeProgress(pageId, param);
    }

    /** 检查报告（checkTaskId）中结果为 checkResult（2 失败、1 告警）的检查项数。 */
    private int checkCount(String checkResult) {
        // Counts matching rows by fetching their ids. A report with no matching rows gives 0.
        return QueryServiceHelper.query("cad_calccheckresult", "id", new QFilter[]{
                new QFilter("calctaskrecord", "=", param.getCheckTaskId()), new QFilter("checkresult", "=", checkResult)}).size();
    }

    /** 一条卷算结果：各子要素单价按参数的单价精度（大于 0 时）四舍五入。 */
    private DynamicObject newResult(String entity, long materialId, Map<String, BigDecimal> cost) {
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject(entity);
        result.set("task", param.getTaskId());
        result.set("material", materialId);
        for (Map.Entry<String, BigDecimal> price : cost.entrySet()) {
            // Keys come from StdCostRollUp as "element,subelement", so index 0 is the element id
            // and index 1 the sub-element id.
            String[] elementAndSub = price.getKey().split(",");
            DynamicObject row = result.getDynamicObjectCollection("entryentity").addNew();
            row.set("element", Long.parseLong(elementAndSub[0]));
            row.set("subelement", Long.parseLong(elementAndSub[1]));
            // With precision 2, 12.345 becomes 12.35. A precision of 0 or below keeps the
            // unrounded value.
            row.set("stdprice", param.getPriceprecision() > 0
                    ? price.getValue().setScale(param.getPriceprecision(), RoundingMode.HALF_UP) : price.getValue());
        }
        return result;
    }
}
