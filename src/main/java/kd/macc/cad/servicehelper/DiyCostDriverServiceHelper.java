/*
 * Thin entry point that sends a custom cost driver import straight to
 * CollConfigBillHelper.importQtyBills and returns its result map unchanged.
 */
package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.helper.CollConfigBillHelper;

/**
 * 自定义成本动因数值归集：按自定义成本动因数值归集方案（归集配置）从来源单据引入成本动因数值单。
 */
public class DiyCostDriverServiceHelper {

    /**
     * 引入核算组织（manuOrgIds 不为空时为这些生产组织）、成本中心在 costCenterIds 内的来源单据行，生成 entity
     * （如 cad_plancostdriver）单据，成本账簿取 costAccountId。
     *
     * @return type=success 与 msg，或 msg 提示
     */
    public static Map<String, String> importDiyCostDriver(long orgId, long costAccountId, List<Long> costCenterIds,
                                                          List<Long> manuOrgIds, String appNum, String progressId,
                                                          String entity) {
        // The arguments go out in a different order from this method's signature: entity first,
        // then org, cost account, cost center list, manufacturing org list and appNum.
        return CollConfigBillHelper.importQtyBills(entity, orgId, costAccountId, costCenterIds, manuOrgIds, appNum);
    }
}
