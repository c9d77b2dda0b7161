/*
 * Allocates a cost center allocation bill's header amount across its entry rows and saves the bill
 * with an allocation status. When the bill has a cost driver, each row's allocation value is first
 * replaced by the driver data summed per cost object for the same org and period.
 * MfgFeeAllocBaseService.share performs the split, and its boolean result sets both the status and
 * the AllocResult.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.feealloc.MfgFeeAllocBaseService;
import kd.macc.cad.common.output.AllocResult;

/**
 * 成本中心分配（cad_costcenteralloc）：成本中心归集的材料金额按分录的分配标准值（或单据成本动因的动因数据）分配到各行。
 */
public class CostCenterAllocHelper {

    /** 已分配 */
    private static final String ALLOCSTATUS_ALLOC = "1";
    /** 未分配（分配失败） */
    private static final String ALLOCSTATUS_UNALLOC = "0";

    /**
     * 按分配标准值（entryentity.allocvalue）分配表头金额（amount）到分录（allocamt）并保存；单据有成本动因时，
     * 标准值先取该动因在同一核算组织、期间的动因数据（sca_diycostdriver）中各成本对象的数值合计。
     * 标准值合计不为正时分配失败，单据记为未分配，结果中带失败原因。
     */
    public static AllocResult matCostcenterAlloc(DynamicObject bill) {
        AllocResult result = new AllocResult();
        DynamicObject costDriver = bill.getDynamicObject("costdriver");
        if (costDriver != null) {
            QFilter filter = new QFilter("org", "=", bill.getLong("org.id"));
            filter.and("period", "=", bill.getLong("period.id"));
            filter.and("costdriver", "=", costDriver.getLong("id"));
            Map<Long, BigDecimal> driverValues = new HashMap<>(16);
            for (DynamicObject row : QueryServiceHelper.query("sca_diycostdriver",
                    "entryentity.costobject costobject,entryentity.entryqty qty", filter.toArray())) {
                // Several driver rows for one cost object are summed; values of 3 and 2 give 5.
                driverValues.merge(row.getLong("costobject"), row.getBigDecimal("qty"), BigDecimal::add);
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                // A row whose cost object has no driver data gets zero as its allocation value.
                row.set("allocvalue", driverValues.getOrDefault(row.getLong("costobject.id"), BigDecimal.ZERO));
            }
        }
        boolean done = MfgFeeAllocBaseService.share(bill.getBigDecimal("amount"),
                bill.getDynamicObjectCollection("entryentity"), "allocvalue", "allocamt");
        // The bill is saved whether or not the split succeeded, so a failed run still records
        // status "0".
        bill.set("allocstatus", done ? ALLOCSTATUS_ALLOC : ALLOCSTATUS_UNALLOC);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        result.setSuccess(done);
        result.setReportContainError(!done);
        if (!done) {
            // The reason is stored under the key "fail" and names the bill number.
            result.getReasonMap().put("fail", String.format(ResManager.loadKDString("单据%s的分配标准值合计为0。",
                    "CostCenterAllocHelper_0", "macc-cad-common"), bill.getString("billno")));
        }
        return result;
    }
}
