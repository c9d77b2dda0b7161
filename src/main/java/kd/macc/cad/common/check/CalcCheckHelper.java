/*
 * Creates and saves the rows behind validity checks: one task record, and one check report per
 * calculation. Each public method builds a single new row, saves it at once and returns the
 * generated id. The report builders differ only in the caltype form they store and an optional
 * name.
 */
package kd.macc.cad.common.check;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import net.sf.json.JSONObject;

/**
 * 合法性检查的任务记录与检查报告
 */
public class CalcCheckHelper {

    /**
     * 新建合法性检查的任务记录（cad_calctaskrecord）：任务名、核算类型与应用，返回其 id；检查项记在检查报告上。
     */
    public static Long initTaskRecord(String taskName, List<Long> checkItemIds, String calType, String appId) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cad_calctaskrecord");
        task.set("taskname", taskName);
        task.set("caltype", calType);
        task.set("appnum", appId);
        // Creation and start times come from two separate new Date() calls, so they can differ by
        // a few milliseconds.
        task.set("createtime", new Date());
        task.set("starttime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{task});
        // The id is read after the save, which fills in the primary key; the cast expects a Long
        // key.
        return (Long) task.getPkValue();
    }

    /**
     * 完工（calcType "2"）或期末（"1"）计算的检查报告，返回其 id。
     */
    public static Long initFinWipCalcCheckReport(JSONObject param, String calcType, Date startTime) {
        // Any calcType other than "2", including null, selects the period-end form.
        return initReport(param, "2".equals(calcType) ? "sca_finishcalwizards" : "sca_wipcalwizards", null, startTime);
    }

    /**
     * 差异分摊计算的检查报告，返回其 id。
     */
    public static Long initDiffCalcCheckReport(JSONObject param, String name, Date startTime) {
        return initReport(param, "sca_differencecalcwizards", name, startTime);
    }

    /**
     * 实际成本还原计算的检查报告，返回其 id。
     */
    public static Long initReductCalcCheckReport(JSONObject param, Date startTime) {
        return initReport(param, "sca_factcostreduction", null, startTime);
    }

    /** 检查报告（cad_calccheckreport）：核算类型、参数中的组织、成本账簿、期间与检查项，发起人与时间。 */
    private static Long initReport(JSONObject param, String calType, String name, Date startTime) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("cad_calccheckreport");
        // Null for every report except the difference-calculation one.
        report.set("name", name);
        report.set("caltype", calType);
        // optLong gives 0 when a key is missing, so a param without org stores 0 instead of
        // failing.
        report.set("org", param.optLong("org"));
        report.set("costaccount", param.optLong("costaccount"));
        report.set("period", param.optLong("period"));
        // String.valueOf on a missing list stores the text "null", not an empty value.
        report.set("checkitems", String.valueOf(param.opt("checkItemList")));
        // The creator is the user of the current request, so this needs a request context.
        report.set("creator", RequestContext.get().getCurrUserId());
        // The start time comes from the caller, not from the clock.
        report.set("starttime", startTime);
        SaveServiceHelper.save(new DynamicObject[]{report});
        return (Long) report.getPkValue();
    }
}
