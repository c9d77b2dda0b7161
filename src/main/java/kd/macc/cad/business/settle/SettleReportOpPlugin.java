/*
 * Turns the confirm, recalc, cancel and abortcalc operations on settlement reports into calls to
 * the settlement engine, after the operation's transaction. The operation key picks the engine
 * entry type, and any other key returns without dispatching. Each selected report is dispatched
 * separately, and every dispatch shares the same task id read once from the operation option.
 */
package kd.macc.cad.business.settle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.macc.cad.business.settle.common.CalcSettleEnum;

/**
 * 结账报告的操作：确认（confirm）、重新计算（recalc）、取消等待项（cancel）作用于选项 taskId 指定的执行项，
 * 终止运算（abortcalc）终止报告；交给结账引擎调度。
 */
public class SettleReportOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String inType;
        switch (e.getOperationKey()) {
            case "confirm":
                inType = CalcSettleEnum.SETTLE_INTYPE_CONFIRM.getValue();
                break;
            case "recalc":
                inType = CalcSettleEnum.SETTLE_INTYPE_RECALC.getValue();
                break;
            case "cancel":
                inType = CalcSettleEnum.SETTLE_INTYPE_CANCEL.getValue();
                break;
            case "abortcalc":
                inType = CalcSettleEnum.SETTLE_INTYPE_ABORT.getValue();
                break;
            default:
                return;
        }
        // The option is read as text and parsed with Long.valueOf, so a non-numeric value throws
        // NumberFormatException before any report is dispatched; when the option is absent, null
        // is passed instead.
        String taskId = getOption().getVariableValue("taskId", null);
        for (DynamicObject report : e.getDataEntities()) {
            // The fourth argument is always null from this plugin, and a report's id comes from
            // its own "id" field.
            CalcSettleEngine.dispatchTask(report.getLong("id"), taskId == null ? null : Long.valueOf(taskId), inType, null);
        }
    }
}
