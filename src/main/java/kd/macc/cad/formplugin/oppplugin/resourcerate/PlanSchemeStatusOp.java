package kd.macc.cad.formplugin.oppplugin.resourcerate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计划方案的反启用（disable_custom）：保存表单上已改为未启用的期间范围。
 */
public class PlanSchemeStatusOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SaveServiceHelper.save(e.getDataEntities());
    }
}
