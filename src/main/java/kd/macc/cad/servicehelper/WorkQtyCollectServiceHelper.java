/*
 * Imports planned work quantity bills by handing the org, cost account, cost center and factory
 * scope to the shared quantity bill import under bill type cad_planwork.
 */
package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.helper.CollConfigBillHelper;

/**
 * 计划作业数量归集：按作业数量归集方案（归集配置，成本单据 cad_planwork）从来源单据引入计划作业数量单。
 */
public class WorkQtyCollectServiceHelper {

    /**
     * 引入核算组织（manuOrgIds 不为空时为这些生产组织）、成本中心在 costCenterIds 内的来源单据行，生成计划作业数量单；
     * 成本账簿为 0 时不限账簿的归集配置方案。
     *
     * @return type=success 与 msg，或 msg 提示
     */
    public static Map<String, String> importWorkQtyCollect(long orgId, long costAccountId, List<Long> costCenterIds,
                                                           List<Long> manuOrgIds, String appNum, String progressId) {
        // The bill type cad_planwork selects which collection scheme the shared import runs; the
        // remaining arguments pass through unchanged and its result map is returned as is.
        return CollConfigBillHelper.importQtyBills("cad_planwork", orgId, costAccountId, costCenterIds, manuOrgIds,
                appNum);
    }
}
