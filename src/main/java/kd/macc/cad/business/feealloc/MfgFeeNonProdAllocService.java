package kd.macc.cad.business.feealloc;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.ExecuteResult;

/**
 * 非生产分配：把成本中心的费用分摊到受益成本中心（entryentity.benefcostcenter）。
 */
public class MfgFeeNonProdAllocService extends MfgFeeAllocBaseService {

    /** 下游分配单 */
    private static final String[] LOWER_ENTITIES = {"cad_auxprodalloc", "cad_basicalloc", "cad_mfgfeeallocco"};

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
        QFilter filter = getImportScopeFilter(param);
        filter.and("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        DeleteServiceHelper.delete(getEntityId(), filter.toArray());
        if (!withLower) {
            return;
        }
        for (String entityId : LOWER_ENTITIES) {
            QFilter lower = new QFilter("org", "=", param.getOrg());
            lower.and("costaccount", "=", param.getCostaccount());
            lower.and("period", "=", param.getPeriod());
            lower.and("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
            DeleteServiceHelper.delete(entityId, lower.toArray());
        }
    }

    /**
     * 引入：范围内已审核、分配类型为非生产分配（A）的制造费用按成本中心、生产组织汇总成非生产分配单（未分配），
     * 分录取该成本中心的分配标准（sca_mfgfeeallocstdnew）的受益成本中心与标准值。
     */
    public ExecuteResult feeAllocNonProdImport(MfgFeeAllocImportParam param, String progressId) {
        QFilter filter = getImportScopeFilter(param);
        filter.and("allocmold", "=", "A");
        filter.and("billstatus", "=", "C");
        filter.and("appnum", "=", param.getAppnum());
        Map<String, DynamicObject> bills = new LinkedHashMap<>(16);
        for (DynamicObject fee : QueryServiceHelper.query("cad_mfgfeebill", "id,costcenter,manuorg,totalamount",
                filter.toArray(), "costcenter,id")) {
            long costCenter = fee.getLong("costcenter");
            long manuOrg = fee.getLong("manuorg");
            DynamicObject bill = bills.computeIfAbsent(costCenter + "/" + manuOrg,
                    k -> newBill(param, costCenter, manuOrg));
            bill.set("amount", bill.getBigDecimal("amount").add(fee.getBigDecimal("totalamount")));
            DynamicObject src = bill.getDynamicObjectCollection("srcbillentry").addNew();
            src.set("srcbill", fee.getLong("id"));
            src.set("type", "A");
        }
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        ExecuteResult result = new ExecuteResult();
        result.setSuccessQty(bills.size());
        return result;
    }

    private DynamicObject newBill(MfgFeeAllocImportParam param, long costCenter, long manuOrg) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(getEntityId());
        bill.set("org", param.getOrg());
        bill.set("costaccount", param.getCostaccount());
        bill.set("period", param.getPeriod());
        bill.set("costcenter", costCenter);
        bill.set("manuorg", manuOrg == 0L ? null : manuOrg);
        bill.set("appnum", param.getAppnum());
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        bill.set("billstatus", "A");
        bill.set("amount", BigDecimal.ZERO);
        QFilter std = new QFilter("org", "=", param.getOrg());
        std.and("costcenter", "=", costCenter);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject line : QueryServiceHelper.query("sca_mfgfeeallocstdnew",
                "entryentity.benefcostcenter benefcostcenter,entryentity.allocvalue allocvalue", std.toArray())) {
            if (line.getLong("benefcostcenter") == 0L) {
                continue;
            }
            DynamicObject row = rows.addNew();
            row.set("benefcostcenter", line.getLong("benefcostcenter"));
            row.set("allocvalue", line.getBigDecimal("allocvalue"));
        }
        return bill;
    }
}
