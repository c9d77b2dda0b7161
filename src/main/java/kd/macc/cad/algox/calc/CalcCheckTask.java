/*
 * Runs the legality check for a roll-up as a background task. It rolls up every in-scope material
 * with StdCostRollUp and collects the materials whose cost came out null. It then saves one
 * cad_calccheckresult per selected check item, and all of them carry the same verdict and text.
 * run does the check under the parameter's taskId and only then refreshes the page progress, so
 * ProgressTask counts results that are already saved. CalcTask reuses check and noCostText but
 * writes under checkTaskId.
 */
package kd.macc.cad.algox.calc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * 卷算合法性检查（后台任务）：结果记在参数的任务记录（taskId）下，完成后写页面的卷算进度。
 */
public class CalcCheckTask implements Runnable {

    private final String pageId;
    private final StandCostCalcParam param;

    /** ctx：发起请求的上下文（演示平台的线程池在调用线程中执行，沿用当前上下文）。 */
    public CalcCheckTask(RequestContext ctx, String pageId, StandCostCalcParam param) {
        this.pageId = pageId;
        this.param = param;
    }

    @Override
    public void run() {
        check(param, param.getTaskId());
        ProgressTask.writeProgress(pageId, param);
    }

    /**
     * 按所选检查项各记一条检查结果（cad_calccheckresult）：参与卷算的物料及其下层都取得到成本（成本 BOM 或生效的外购价）
     * 时通过（0），否则不通过（2），说明中列出取不到成本的物料。
     */
    static void check(StandCostCalcParam param, long taskRecordId) {
        // Start time for cnsmtime. Each result records the time elapsed from here until that
        // result is built, which includes the whole roll-up.
        long begin = System.currentTimeMillis();
        StdCostRollUp rollUp = new StdCostRollUp(param.getCostTypeId(), param.getCalcDate());
        // After this, getCosts holds the scope materials and every component reached below them.
        // An uncosted component and each parent above it therefore all appear in the no-cost list.
        StdCostRollUp.scopeMaterials(param).forEach(rollUp::cost);
        List<Long> noCost = new ArrayList<>();
        rollUp.getCosts().forEach((material, cost) -> {
            if (cost == null) {
                noCost.add(material);
            }
        });
        String noCostText = noCostText(noCost);
        List<DynamicObject> results = new ArrayList<>();
        // One result is built per check item, but the verdict does not depend on the item. With
        // two items and one uncosted material, both results get 2 and the same description. An
        // empty item set builds no result.
        for (Long checkItemId : param.getCheckItemIdSet()) {
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cad_calccheckresult");
            result.set("calctaskrecord", taskRecordId);
            result.set("checkitem", checkItemId);
            // Pass or fail rests only on whether noCostText is empty.
            result.set("checkresult", noCostText.isEmpty() ? "0" : "2");
            result.set("createtime", new Date());
            result.set("cnsmtime", System.currentTimeMillis() - begin);
            if (!noCostText.isEmpty()) {
                result.set("checkresultdesc", noCostText);
                // The suggestion row is added only to failing results.
                result.getDynamicObjectCollection("entryentity").addNew().set("suggest", ResManager.loadKDString(
                        "请维护物料的成本BOM或外购价目表。", "CalcCheckTask_1", "macc-cad-algox"));
            }
            results.add(result);
        }
        SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
    }

    /** 取不到成本的物料的说明（按编码列出）；没有这样的物料时为空串。 */
    static String noCostText(List<Long> noCost) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject material : QueryServiceHelper.query("bd_material", "number",
                new QFilter[]{new QFilter("id", "in", noCost)}, "number")) {
            numbers.add(material.getString("number"));
        }
        return numbers.isEmpty() ? "" : String.format(ResManager.loadKDString("物料%s取不到成本。",
                "CalcCheckTask_0", "macc-cad-algox"), String.join("、", numbers));
    }
}
