package kd.macc.cad.business.feealloc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.enums.AssistantEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.MfgAllocResult;

/**
 * 辅助生产分配：每个辅助成本中心的费用（comentity.comamount）按受益成本中心耗用量
 * （comentity.comsubentity.subqty）直接分配（subamt）。交互分配法、代数分配法的单据不在此分配，保持未分配。
 */
public class MfgFeeAuxProdAllocService extends MfgFeeAllocBaseService {

    @Override
    protected String getEntityId() {
        return "cad_auxprodalloc";
    }

    @Override
    protected String getPlanEntityId() {
        return "cad_planauxprodalloc";
    }

    /** 分配所选单据。 */
    public MfgAllocResult doSelectAlloc(List<Long> ids, String appId, String progressId, boolean isPlan) {
        return doAlloc(ids, appId, progressId, isPlan, 0L);
    }

    @Override
    protected boolean allocBill(DynamicObject bill) {
        String method = bill.getString("allocmethod");
        if (AssistantEnum.DIVIDE_MUTUAL.getValue().equals(method)
                || AssistantEnum.DIVIDE_ALGEBRA.getValue().equals(method)) {
            return false;
        }
        for (DynamicObject com : bill.getDynamicObjectCollection("comentity")) {
            if (!share(com.getBigDecimal("comamount"), com.getDynamicObjectCollection("comsubentity"), "subqty",
                    "subamt")) {
                return false;
            }
        }
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        return true;
    }
}
