package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.output.ExecuteResult;

/**
 * 计划费用归集单（cad_planfeebill）引入辅助
 */
public class PlanfeeBillImportHelper {

    private static final String ENTITY = "cad_planfeebill";

    /**
     * 系统引入：每个成本账簿在其当前期间（params 中以账簿 id 为键），该期间须是账簿某个启用的计划方案中启用的计划期间；
     * 按组织适用的归集配置方案中启用的配置（cad_costcollectconfig，成本单据为 cad_planfeebill），从配置的来源单据取
     * 本组织、成本中心在 costCenterIds 内、业务日期在期间内的行，按字段映射（sourcefield → costfield；成本字段
     * "entryentity.x" 写入分录）生成计划费用归集单并提交。已引入过的来源单据（srcbilltype + srcbillid）不再引入。
     * 生产组织取 params 的 centerManuMap（成本中心 → 生产组织），没有时取 params 的 manuorg。
     */
    public static ExecuteResult importPlanFeeBillBySys(Long orgId, Set<Long> costAccountIds, List<Object> costCenterIds,
                                                       Map<String, Object> params, String progressId) {
        ExecuteResult result = new ExecuteResult();
        String appNum = (String) params.get("appnum");
        List<Long> centers = new ArrayList<>(costCenterIds.size());
        costCenterIds.forEach(id -> centers.add(Long.valueOf(id.toString())));
        Map<Long, Long> centerManuMap = (Map<Long, Long>) params.get("centerManuMap");
        List<DynamicObject> bills = new ArrayList<>();
        for (Long costAccountId : costAccountIds) {
            long periodId = (Long) params.get(String.valueOf(costAccountId));
            Long schemeId = getPlanScheme(costAccountId, periodId);
            if (schemeId == null) {
                continue;
            }
            Set<Long> planIds = ImportServiceHelper.getConfigPlanIds(orgId, Collections.singletonList(costAccountId),
                    ENTITY, appNum, null);
            QFilter planFilter = new QFilter("id", "in", planIds);
            planFilter.and("configinfoentity.usestatus", "=", "1");
            for (DynamicObject plan : QueryServiceHelper.query("cad_costconfigplan",
                    "configinfoentity.costconfig costconfig", planFilter.toArray())) {
                DynamicObject config = BusinessDataServiceHelper.loadSingle(plan.getLong("costconfig"),
                        "cad_costcollectconfig");
                for (DynamicObject bill : collect(config, orgId, periodId, centers)) {
                    long center = bill.getDynamicObject("costcenter") == null ? 0L
                            : bill.getDynamicObject("costcenter").getLong("id");
                    Long manuOrg = centerManuMap == null ? null : centerManuMap.get(center);
                    bill.set("manuorg", manuOrg != null ? manuOrg : params.get("manuorg"));
                    bill.set("costaccount", costAccountId);
                    bill.set("planscheme", schemeId);
                    bill.set("appnum", appNum);
                    bills.add(bill);
                }
            }
        }
        if (bills.isEmpty()) {
            result.addFalseInfo("False", ResManager.loadKDString("未找到符合条件的数据。", "PlanfeeBillImportHelper_0",
                    "macc-cad-common"));
            return result;
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        OperationResult submit = OperationServiceHelper.executeOperate("submit", ENTITY,
                bills.toArray(new DynamicObject[0]), OperateOption.create());
        result.setSuccess(true);
        result.setSuccessQty(bills.size());
        result.getSuccessInfo().put("Success", String.format(ResManager.loadKDString("成功生成%s张单据。",
                "PlanfeeBillImportHelper_1", "macc-cad-common"), bills.size()));
        result.setSubmitTip(String.format(ResManager.loadKDString("提交成功%s张。", "PlanfeeBillImportHelper_2",
                "macc-cad-common"), submit.getSuccessPkIds().size()));
        result.setAduitTip("");
        return result;
    }

    /** 成本账簿启用的计划方案中，以该期间为启用计划期间的方案；没有时 null。 */
    private static Long getPlanScheme(Long costAccountId, long periodId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("enable", "=", Boolean.TRUE);
        for (DynamicObject scheme : QueryServiceHelper.query("cad_planscheme", "id", filter.toArray(), "number")) {
            if (PlanFeeAllocHelper.getPlanStartPeriods(scheme.getLong("id")).contains(periodId)) {
                return scheme.getLong("id");
            }
        }
        return null;
    }

    /** 一个归集配置从来源单据生成的计划费用归集单（未保存，未设成本账簿、方案、生产组织）。 */
    private static List<DynamicObject> collect(DynamicObject config, Long orgId, long periodId, List<Long> centers) {
        String source = config.getDynamicObject("sourcebill").getString("number");
        Map<String, String> fieldMap = new HashMap<>(16);
        for (DynamicObject row : config.getDynamicObjectCollection("fieldmapentity")) {
            fieldMap.put(row.getString("costfield"), row.getString("sourcefield"));
        }
        QFilter filter = new QFilter(fieldMap.getOrDefault("org", "org"), "=", orgId);
        filter.and(fieldMap.getOrDefault("costcenter", "costcenter"), "in", centers);
        Date[] range = PeriodHelper.getPeriodStartAndEndTime(periodId);
        if (range[0] != null && range[1] != null) {
            filter.and(fieldMap.getOrDefault("bizdate", "bizdate"), ">=", range[0]);
            filter.and(fieldMap.getOrDefault("bizdate", "bizdate"), "<=", range[1]);
        }
        Set<String> imported = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "srcbillid",
                new QFilter[]{new QFilter("srcbilltype", "=", source)})) {
            imported.add(row.getString("srcbillid"));
        }
        List<String> select = new ArrayList<>();
        fieldMap.values().forEach(field -> select.add(field + " " + field.replace('.', '_')));
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject src : QueryServiceHelper.query(source, "id,billno," + String.join(",", select),
                filter.toArray(), "id")) {
            if (imported.contains(src.getString("id"))) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            DynamicObject entry = null;
            for (Map.Entry<String, String> field : fieldMap.entrySet()) {
                Object value = src.get(field.getValue().replace('.', '_'));
                if (field.getKey().startsWith("entryentity.")) {
                    entry = entry == null ? bill.getDynamicObjectCollection("entryentity").addNew() : entry;
                    entry.set(field.getKey().substring("entryentity.".length()), value);
                } else {
                    bill.set(field.getKey(), value);
                }
            }
            bill.set("org", orgId);
            bill.set("period", periodId);
            bill.set("sourcetype", "CONFIG");
            bill.set("billstatus", "A");
            bill.set("collconfig", config.getLong("id"));
            bill.set("srcbilltype", source);
            bill.set("srcbillid", src.getString("id"));
            bill.set("srcbillnum", src.getString("billno"));
            bills.add(bill);
        }
        return bills;
    }
}
