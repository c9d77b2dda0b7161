package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.feealloc.MfgFeeAllocBaseService;
import kd.macc.cad.common.output.AllocResult;

/**
 * 成本中心分配（cad_costcenteralloc）：成本中心归集的材料金额按分录的分配标准值分配到各行。
 */
public class CostCenterAllocHelper {

    /** 已分配 */
    private static final String ALLOCSTATUS_ALLOC = "1";
    /** 未分配（分配失败） */
    private static final String ALLOCSTATUS_UNALLOC = "0";

    /**
     * 按分配标准值（entryentity.allocvalue）分配表头金额（amount）到分录（allocamt）并保存；
     * 标准值合计不为正时分配失败，单据记为未分配，结果中带失败原因。
     */
    public static AllocResult matCostcenterAlloc(DynamicObject bill) {
        AllocResult result = new AllocResult();
        boolean done = MfgFeeAllocBaseService.share(bill.getBigDecimal("amount"),
                bill.getDynamicObjectCollection("entryentity"), "allocvalue", "allocamt");
        bill.set("allocstatus", done ? ALLOCSTATUS_ALLOC : ALLOCSTATUS_UNALLOC);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        result.setSuccess(done);
        result.setReportContainError(!done);
        if (!done) {
            result.getReasonMap().put("fail", String.format(ResManager.loadKDString("单据%s的分配标准值合计为0。",
                    "CostCenterAllocHelper_0", "macc-cad-common"), bill.getString("billno")));
        }
        return result;
    }
}
