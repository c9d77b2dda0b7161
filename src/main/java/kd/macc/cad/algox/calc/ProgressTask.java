/*
 * Publishes a completion flag to the page cache, based only on what the background tasks have
 * already saved. The flag is 100 once the result is stored and 0 before that, with no value in
 * between. CalcTask and CalcCheckTask call writeProgress as their last step, and run lets the page
 * trigger the same check on its own.
 */
package kd.macc.cad.algox.calc;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * 卷算进度（后台任务）：把任务记录上的进度写到页面缓存 stdCalc_progress。
 */
public class ProgressTask implements Runnable {

    private final String pageId;
    private final StandCostCalcParam param;

    /** ctx：发起请求的上下文（演示平台的线程池在调用线程中执行，沿用当前上下文）。 */
    public ProgressTask(RequestContext ctx, String pageId, StandCostCalcParam param) {
        this.pageId = pageId;
        this.param = param;
    }

    @Override
    public void run() {
        writeProgress(pageId, param);
    }

    /**
     * 卷算（checkType 1）的任务记录已有结果（nextpagepara），或只做检查时各检查项都已有结果，为 100，否则为 0。
     */
    static void writeProgress(String pageId, StandCostCalcParam param) {
        boolean done;
        // A roll-up counts as done once CalcTask has stored nextpagepara on the task record. A
        // missing record or an empty value leaves 0.
        if (param.getCheckType() == 1) {
            DynamicObject task = QueryServiceHelper.queryOne("cad_calctaskrecord", "nextpagepara",
                    new QFilter[]{new QFilter("id", "=", param.getTaskId())});
            done = task != null && task.getString("nextpagepara") != null && !task.getString("nextpagepara").isEmpty();
        } else {
            // A check alone is done when the saved results under checkTaskId reach the number of
            // selected items. With 3 items and 3 results, it writes 100.
            done = QueryServiceHelper.query("cad_calccheckresult", "id", new QFilter[]{
                    new QFilter("calctaskrecord", "=", param.getCheckTaskId())}).size()
                    >= param.getCheckItemIdSet().size();
        }
        new PageCache(pageId).put("stdCalc_progress", done ? "100" : "0");
    }
}
