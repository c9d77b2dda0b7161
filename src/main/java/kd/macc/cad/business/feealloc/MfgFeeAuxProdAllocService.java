package kd.macc.cad.business.feealloc;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.AssistantEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.ExecuteResult;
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

    /**
     * 删除引入范围内未确认的辅助生产分配单；withLower 为真时一并删除同期未确认的基本生产、成本中心内分配单。
     */
    public void deleteAuxProdAndRelaBills(MfgFeeAllocImportParam param, boolean withLower) {
        if (param.getPlanscheme() != null) {
            // 计划成本：该计划方案的计划辅助生产分配单，下游为计划基本生产分配单
            deleteUnconfirmed(param, getPlanEntityId(), withLower ? new String[] {"cad_planbasicalloc"} : new String[0]);
        } else if (withLower) {
            deleteUnconfirmed(param, getEntityId(), "cad_basicalloc", "cad_mfgfeeallocco");
        } else {
            deleteUnconfirmed(param, getEntityId());
        }
    }

    /**
     * 由辅助生产分配类型（B）的制造费用生成辅助生产分配单（直接分配法）：辅助成本中心一行，
     * 受益成本中心及耗用量取成本中心的分配标准。
     */
    public ExecuteResult feeAllocAuxProdImport(MfgFeeAllocImportParam param, String progressId) {
        return importFees(param, "B");
    }

    /** 计划成本引入（按计划方案、期间）：由该期间辅助生产分配类型（B）的计划费用单生成计划辅助生产分配单。 */
    public ExecuteResult feeAllocAuxProdImport(MfgFeeAllocImportParam param, String progressId, String periodName,
            int index) {
        return importFees(param, "B");
    }

    /** 所选单据的 id 与期间（period）。 */
    public DynamicObjectCollection getAuxProdBill(List<Long> ids, String entityId) {
        return QueryServiceHelper.query(entityId, "id,period", new QFilter[] {new QFilter("id", "in", ids)}, "id");
    }

    @Override
    protected void fillBill(DynamicObject bill, BigDecimal amount) {
        bill.set("allocmethod", AssistantEnum.DIVIDE_DIRECT.getValue());
        DynamicObject com = bill.getDynamicObjectCollection("comentity").addNew();
        com.set("comcostcenter", bill.get("costcenter"));
        com.set("comamount", amount);
        DynamicObjectCollection subs = com.getDynamicObjectCollection("comsubentity");
        for (DynamicObject line : getStandardLines(bill)) {
            DynamicObject sub = subs.addNew();
            sub.set("subcostcenter", line.getLong("benefcostcenter"));
            sub.set("subqty", line.getBigDecimal("allocvalue"));
        }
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
