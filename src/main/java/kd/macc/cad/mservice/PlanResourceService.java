/*
 * Imports plan resource bills: CollConfigBillHelper.collectPlanBills builds cad_planresource bills
 * for the org, cost account, plan scheme and cost centers, progress is set from the bill count,
 * and PlannedOutputServiceHelper.saveImported saves them and returns the confirm result. When
 * nothing is collected it returns a tip and saves nothing.
 */
package kd.macc.cad.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.CollConfigBillHelper;
import kd.macc.cad.servicehelper.PlannedOutputServiceHelper;

/**
 * 计划资源归集服务：按组织适用的归集配置（成本单据 cad_planresource）从来源单据引入计划资源单。
 */
public class PlanResourceService {

    private static final String ENTITY = "cad_planresource";

    /**
     * 系统引入：计划方案最新启用的计划期间内，来源单据中组织为 orgId（manuOrgIds 不为空时为这些生产组织）、成本中心在
     * costCenterIds 内的行，按成本账簿适用的归集配置生成计划资源单（CollConfigBillHelper.collect），已引入过的不再引入；
     * 生成计划资源归集报告。
     *
     * @return 有引入时 type=confirm（msg、colReportId），否则 type=tip 的提示
     */
    public Map<String, String> importPlanResource(Long orgId, Long costAccountId, Long planSchemeId,
                                                  List<Long> costCenterIds, List<Long> manuOrgIds, String appNum,
                                                  String progressId) {
        List<DynamicObject> bills = CollConfigBillHelper.collectPlanBills(ENTITY, orgId, costAccountId, planSchemeId,
                costCenterIds, manuOrgIds, appNum);
        PlannedOutputServiceHelper.setProgress(progressId, bills.size(), 0);
        Map<String, String> result = new HashMap<>(4);
        // The early return means saveImported never receives an empty list.
        if (bills.isEmpty()) {
            result.put("type", "tip");
            result.put("msg", ResManager.loadKDString("未找到符合条件的数据。", "PlanResourceService_0",
                    "macc-cad-mservice"));
            return result;
        }
        // The confirm message embeds the bill count, e.g. 3 bills give "成功引入3张计划资源单，是否查看归集报告？".
        return PlannedOutputServiceHelper.saveImported(bills, progressId, String.format(ResManager.loadKDString(
                "成功引入%s张计划资源单，是否查看归集报告？", "PlanResourceService_1", "macc-cad-mservice"), bills.size()), CollectObjectEnum.PLAN_RESOURCE, orgId, appNum);
    }
}
