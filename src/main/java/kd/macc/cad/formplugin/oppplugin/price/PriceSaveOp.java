package kd.macc.cad.formplugin.oppplugin.price;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * @Description 价目表（物料标准价目表、产品委外标准价目表）保存、提交操作插件：按单据的维度设置核算主键
 */
public class PriceSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The edit forms refresh keycol after save and submit; the lists' quick update reads keycol and keycolid.
        for (DynamicObject price : e.getDataEntities()) {
            CalcKeyHelper.setPriceKey(price);
        }
    }
}
