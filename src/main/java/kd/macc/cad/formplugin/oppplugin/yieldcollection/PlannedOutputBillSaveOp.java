package kd.macc.cad.formplugin.oppplugin.yieldcollection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.macc.cad.servicehelper.PlannedOutputServiceHelper;

/**
 * @Description 计划产量单保存、提交、审核操作插件：设置关闭状态与未完工数量
 */
public class PlannedOutputBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The completed-output bill's planned-output picker offers plans with closestatu 0 and a positive wipqty.
        for (DynamicObject bill : e.getDataEntities()) {
            PlannedOutputServiceHelper.setOpenQty(bill);
        }
    }
}
