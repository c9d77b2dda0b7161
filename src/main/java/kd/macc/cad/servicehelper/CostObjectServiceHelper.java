/*
 * Builds cost accounting objects from source bills through the collection configuration engine,
 * using rules chosen per cost center. It then drops every candidate whose source line already has
 * an object, and also drops repeats within the batch. The check uses a srcbilltype|probill key set
 * that existingSources builds. PlannedOutputServiceHelper.saveImported saves what is left, marks
 * progress complete and writes a collection report. When nothing is left, a tip is returned that
 * carries the engine's own messages.
 */
package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;

/**
 * 成本核算对象归集：按归集配置从源单（工单）生成成本核算对象（cad_costobject）。
 */
public class CostObjectServiceHelper {

    private static final String ENTITY = "cad_costobject";

    /**
     * 按成本中心适用的成本核算对象规则与归集配置，把源单中还没有成本核算对象的行各生成一个，并生成归集报告。
     *
     * @param srcEntryIds 只取这些源单分录，为 null 时不限
     * @param manuOrgIds 源单的生产组织，为空时取核算组织的源单
     * @return 有生成时 type=confirm（msg、colReportId），否则 type=tip 的提示
     */
    public static Map<String, String> importCostObject(Set<Long> srcEntryIds, long orgId, long costAccountId,
                                                       List<Long> costCenterIds, List<Long> manuOrgIds, String appNum,
                                                       String progressId) {
        // Rules are fetched for this org, cost account, cost center list and app. They go to the
        // engine as a map.
        Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(orgId, costAccountId,
                costCenterIds, appNum);
        CollectReport report = new CollectReport();
        // Both lists are turned into arrays here, so neither may be null. An empty manuOrgIds
        // gives an empty array.
        TransferResult transferResult = CollConfigEngine.buildEngine(orgId, costAccountId, srcEntryIds,
                manuOrgIds.toArray(new Long[0]), costCenterIds.toArray(new Long[0]), ENTITY, objRules, appNum)
                .getTargetDynamicObject(report, null, null);
        List<DynamicObject> costObjects = new ArrayList<>();
        // Flattens the per-configuration maps of source to target into one flat list of candidate
        // objects.
        transferResult.getConfigSrcAndTargetBillMap().values().forEach(srcAndTarget -> costObjects.addAll(srcAndTarget.values()));
        Set<String> existing = existingSources(costObjects);
        // Set.add returns false when the key is already present. One pass therefore removes rows
        // that are already saved and any later duplicate in this batch. For example, two
        // candidates keyed X|100 keep only the first.
        costObjects.removeIf(co -> !existing.add(co.getString("srcbilltype") + "|" + co.getLong("probill")));
        // The total is the filtered count and zero rows are done. saveImported later sets done
        // equal to the total.
        PlannedOutputServiceHelper.setProgress(progressId, costObjects.size(), 0);

        Map<String, String> result = new HashMap<>(4);
        if (costObjects.isEmpty()) {
            result.put("type", "tip");
            // Engine messages collected in the report come before the generic no-result line.
            // Everything is joined with newlines.
            List<String> msgs = new ArrayList<>(report.getMessages());
            msgs.add(ResManager.loadKDString("没有可生成的成本核算对象。", "CostObjectServiceHelper_0", "macc-cad-business"));
            result.put("msg", String.join("\n", msgs));
            return result;
        }
        return PlannedOutputServiceHelper.saveImported(costObjects, progressId, String.format(ResManager.loadKDString(
                "成功生成%s个成本核算对象，是否查看归集报告？", "CostObjectServiceHelper_1", "macc-cad-business"), costObjects.size()), CollectObjectEnum.COST_OBJECT, orgId, appNum);
    }

    /** 已有成本核算对象的源单行：源单类型|源单分录 id。 */
    private static Set<String> existingSources(List<DynamicObject> costObjects) {
        // The query filters only on probill ids. The source bill type is compared later, when the
        // caller matches the combined key.
        Set<Long> entryIds = new HashSet<>();
        costObjects.forEach(co -> entryIds.add(co.getLong("probill")));
        Set<String> existing = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "srcbilltype,probill",
                new QFilter[]{new QFilter("probill", "in", entryIds)})) {
            existing.add(row.getString("srcbilltype") + "|" + row.getLong("probill"));
        }
        return existing;
    }
}
