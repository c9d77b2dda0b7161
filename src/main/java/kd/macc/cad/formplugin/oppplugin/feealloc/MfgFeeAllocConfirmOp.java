/*
 * Confirms or unconfirms the selected fee-allocation bills inside the operation transaction. Their
 * ids and the first bill's entity name go to MfgFeeInnerCostcenterAllocService, which confirms
 * when the key is op_confirm and unconfirms for any other key. Each message it returns is added to
 * the operation result as an error.
 */
package kd.macc.cad.formplugin.oppplugin.feealloc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.macc.cad.business.feealloc.MfgFeeInnerCostcenterAllocService;

/**
 * 制造费用分配单的确认（op_confirm）与反确认（op_unconfirm）：已分配的单据确认为已确认，已确认的单据反确认回到已分配，
 * 并删除同期未确认的下游分配单；其他单据不处理，其提示记入操作结果。
 */
public class MfgFeeAllocConfirmOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (e.getDataEntities().length == 0) {
            return;
        }
        List<Long> ids = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject bill : e.getDataEntities()) {
            ids.add(bill.getLong("id"));
        }
        // The entity name comes from the first bill only; the empty check above keeps index 0
        // valid.
        String entityId = e.getDataEntities()[0].getDataEntityType().getName();
        MfgFeeInnerCostcenterAllocService service = new MfgFeeInnerCostcenterAllocService();
        List<String> errors = "op_confirm".equals(e.getOperationKey())
                ? service.doSelectConfirm(ids, null, entityId) : service.doSelectUnConfirm(ids, null, entityId);
        for (String error : errors) {
            getOperationResult().addErrorInfo(new OperateInfo(null, error));
        }
    }
}
