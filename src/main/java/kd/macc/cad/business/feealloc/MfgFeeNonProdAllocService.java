/*
 * Produces non-production allocation bills (cad_nonprodalloc, plan entity cad_plannonprodalloc) on
 * top of the shared base allocation service. Import hands fee type "A" to the base importFees,
 * which calls the overridden fillBill hook to fill each bill. Deletion can include the downstream
 * auxiliary, basic and inner cost center allocation entities.
 */
package kd.macc.cad.business.feealloc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.output.ExecuteResult;

/**
 * 非生产分配：把成本中心的费用分摊到受益成本中心（entryentity.benefcostcenter）。
 */
public class MfgFeeNonProdAllocService extends MfgFeeAllocBaseService {

    @Override
    protected String getEntityId() {
        return "cad_nonprodalloc";
    }

    @Override
    protected String getPlanEntityId() {
        return "cad_plannonprodalloc";
    }

    /**
     * 删除引入范围内未确认的非生产分配单；withLower 为真时一并删除同期未确认的下游分配单。
     */
    public void deleteNonProdAndRelaBills(MfgFeeAllocImportParam param, boolean withLower) {
        // With withLower, unconfirmed bills of the three listed downstream entities are deleted
        // together with this entity's unconfirmed bills.
        if (withLower) {
            deleteUnconfirmed(param, getEntityId(), "cad_auxprodalloc", "cad_basicalloc", "cad_mfgfeeallocco");
        } else {
            deleteUnconfirmed(param, getEntityId());
        }
    }

    /** 由非生产分配类型（A）的制造费用生成非生产分配单，分录取成本中心分配标准的受益成本中心。 */
    public ExecuteResult feeAllocNonProdImport(MfgFeeAllocImportParam param, String progressId) {
        return importFees(param, "A");
    }

    @Override
    protected void fillBill(DynamicObject bill, BigDecimal amount) {
        bill.set("amount", amount);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject line : getStandardLines(bill)) {
            DynamicObject row = rows.addNew();
            row.set("benefcostcenter", line.getLong("benefcostcenter"));
            row.set("allocvalue", line.getBigDecimal("allocvalue"));
        }
    }
}
