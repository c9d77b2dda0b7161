/*
 * Validates and runs operations on cost center material allocation bills. The validator added in
 * onAddValidators rejects allocating a confirmed bill, and rejects confirming a bill that is
 * already confirmed or not yet allocated. beginOperationTransaction then acts on each bill
 * according to the operation key. The unconfirm operation has no check here; it deletes downstream
 * allocation bills before returning the bill to status A.
 */
package kd.macc.cad.formplugin.oppplugin.feealloc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostCenterAllocHelper;

/**
 * 成本中心间材料分配（cad_costcenteralloc）的操作：分配（op_allocate）按单据的成本动因重新分配未确认的单据；
 * 确认（confirm）把已分配的单据记为已确认（billstatus C）；反确认（unconfirm）删除同期由单据来源材料耗用生成的
 * 下游材料耗用分配单（aca_matalloc），单据回到暂存。
 */
public class CostCenterAllocOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity row : getDataEntities()) {
                    DynamicObject bill = row.getDataEntity();
                    // Status "C" means confirmed, both in this check and in the confirm branch
                    // that sets it.
                    boolean confirmed = "C".equals(bill.getString("billstatus"));
                    if ("op_allocate".equals(getOperateKey()) && confirmed) {
                        addErrorMessage(row, String.format(ResManager.loadKDString("单据%s已确认，不能分配。",
                                "CostCenterAllocOp_0", "macc-cad-opplugin"), bill.getString("billno")));
                    } else if ("confirm".equals(getOperateKey()) && (confirmed || !"1".equals(bill.getString("allocstatus")))) {
                        addErrorMessage(row, String.format(ResManager.loadKDString("单据%s未分配或已确认，不能确认。",
                                "CostCenterAllocOp_1", "macc-cad-opplugin"), bill.getString("billno")));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Each bill is handled and saved on its own inside the transaction; any other operation
        // key leaves the bill unchanged.
        for (DynamicObject bill : e.getDataEntities()) {
            switch (e.getOperationKey()) {
                case "op_allocate":
                    CostCenterAllocHelper.matCostcenterAlloc(bill);
                    break;
                case "confirm":
                    bill.set("billstatus", "C");
                    SaveServiceHelper.save(new DynamicObject[] {bill});
                    break;
                case "unconfirm":
                    // Downstream bills are deleted before the status goes back to A, with both
                    // steps inside the same transaction.
                    deleteMatAllocBills(bill);
                    bill.set("billstatus", "A");
                    SaveServiceHelper.save(new DynamicObject[] {bill});
                    break;
                default:
                    break;
            }
        }
    }

    /** 同期由单据来源材料耗用（srcbillentryid）生成的材料耗用分配单。 */
    private void deleteMatAllocBills(DynamicObject bill) {
        List<Long> srcIds = new ArrayList<>(10);
        // This bill's source material-consumption entry ids identify the downstream bills that
        // came from it.
        for (DynamicObject src : bill.getDynamicObjectCollection("srcbillentryentity")) {
            srcIds.add(src.getLong("srcbillentryid"));
        }
        // The query is limited to the bill's own period, so allocation bills of other periods that
        // share a source id are kept.
        QFilter filter = new QFilter("period", "=", bill.getLong("period.id"));
        filter.and("srcmergeentry.srcmermatcollid", "in", srcIds);
        List<Object> ids = new ArrayList<>(10);
        for (DynamicObject matAlloc : QueryServiceHelper.query("aca_matalloc", "id", filter.toArray())) {
            ids.add(matAlloc.getLong("id"));
        }
        // The delete call is skipped when nothing matched, e.g. when no downstream bill exists for
        // these sources in this period.
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete("aca_matalloc", new QFilter("id", "in", ids).toArray());
        }
    }
}
