/*
 * Three steps of AI cost rolling, each a static method returning CustomApiResult:
 * identifyMaterials adds recently changed materials to the cad_aiautocalcmatrange range as
 * pending, executeRolling rolls standard costs for requested materials and marks their range rows,
 * and createCostUpdateBill drafts a cost-update bill toward a calculation cost type. Rolling
 * recurses through cad_costbom in rollCost, caching each material's cost for the run and using
 * purchase prices where there is no BOM; results are written to cad_matcostinfo.
 */
package kd.macc.cad.mservice.ai;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillDTO;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillRequest;
import kd.macc.cad.mservice.ai.dto.CostUpdateMaterialDTO;
import kd.macc.cad.mservice.ai.dto.MaterialIdentifyRequest;
import kd.macc.cad.mservice.ai.dto.MaterialListDTO;
import kd.macc.cad.mservice.ai.dto.RollingRequest;
import kd.macc.cad.mservice.ai.dto.RollingResultDTO;

/**
 * AI卷算服务：识别待卷算物料、卷算标准成本、生成成本更新申请单。
 *
 * <p>卷算物料范围（cad_aiautocalcmatrange）的状态：0 待卷算，2 卷算成功，3 卷算失败。
 */
public class AiCalcServiceHelper {

    private static final String RANGE = "cad_aiautocalcmatrange";
    /** 卷算设置未给天数时回看的天数 */
    private static final int DEFAULT_DAYS = 30;

    /**
     * 识别物料：最近 bomDays 天内变更过成本BOM（cad_costbom）的物料，及最近 mftDays 天内下达过生产工单
     * （pom_mftorder）的产品，未在该成本类型的卷算范围中的，加入范围（待卷算）。
     */
    public static CustomApiResult<MaterialListDTO> identifyMaterials(MaterialIdentifyRequest request) {
        Long costTypeId = request.getCostTypeId();
        // Candidates are (material, auxpty) pairs with auxpty 0; the set compares lists by value,
        // so a material found by both queries is added once.
        Set<List<Long>> found = new LinkedHashSet<>();
        for (DynamicObject bom : QueryServiceHelper.query("cad_costbom", "material",
                new QFilter[]{new QFilter("modifytime", ">=", daysAgo(request.getBomDays()))})) {
            found.add(List.of(bom.getLong("material"), 0L));
        }
        for (DynamicObject order : QueryServiceHelper.query("pom_mftorder", "treeentryentity.material material",
                new QFilter[]{new QFilter("bizdate", ">=", daysAgo(request.getMftDays()))})) {
            // The order material is read as text through the entry alias and converted to Long.
            found.add(List.of(Long.valueOf(order.getString("material")), 0L));
        }
        for (DynamicObject listed : QueryServiceHelper.query(RANGE, "material,auxpty",
                new QFilter[]{new QFilter("costtype", "=", costTypeId)})) {
            // Pairs already in the range for this cost type are dropped; a listed row with a
            // non-zero auxpty does not match a candidate with 0.
            found.remove(List.of(listed.getLong("material"), listed.getLong("auxpty")));
        }
        List<DynamicObject> rows = new ArrayList<>(found.size());
        for (List<Long> mat : found) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(RANGE);
            row.set("costtype", costTypeId);
            row.set("material", mat.get(0));
            row.set("auxpty", mat.get(1));
            row.set("status", "0");
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // The result reports how many pairs were added, 0 when every candidate was already listed.
        return CustomApiResult.success(new MaterialListDTO(rows.size()));
    }

    /**
     * 卷算：物料的单位标准成本按成本BOM逐层汇总（用量 × 子件成本），无BOM的物料取该成本类型最新生效的
     * 外购价（cad_purprices）；写入物料成本信息（cad_matcostinfo），范围行记下卷算报告（cad_calctaskrecord）
     * 与结果状态，卷算报告记下这一步的执行日志（成功、失败数）。任一子件无价格时该物料卷算失败。
     */
    public static CustomApiResult<RollingResultDTO> executeRolling(RollingRequest request) {
        Long costTypeId = request.getCostTypeId();
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cad_calctaskrecord");
        task.set("billno", CodeRuleServiceHelper.getNumber("cad_calctaskrecord", task, null));
        task.set("taskname", ResManager.loadKDString("AI卷算", "AiCalcServiceHelper_0", "macc-cad-mservice"));
        task.set("costtype", costTypeId);
        task.set("starttime", new Date());
        // The task record is saved first so range rows and the log have its key to reference.
        SaveServiceHelper.save(new DynamicObject[]{task});
        long begin = System.currentTimeMillis();

        // costs is shared across all requested materials, so a component rolled once is reused,
        // and a failed material is cached as null too.
        Map<Long, BigDecimal> costs = new HashMap<>();
        int successCount = 0;
        for (Material material : request.getMaterials()) {
            // Each top-level material starts with a fresh path, so cycle detection covers one
            // rolling chain.
            BigDecimal cost = rollCost(costTypeId, material.getMaterialId(), costs, new LinkedHashSet<>());
            if (cost != null) {
                saveMatCost(costTypeId, material, cost);
                successCount++;
            }
            // Range rows are matched by material and auxiliary property, while the cost cache is
            // keyed by material only.
            DynamicObject[] ranges = BusinessDataServiceHelper.load(RANGE, "id,status,taskid", new QFilter[]{
                    new QFilter("costtype", "=", costTypeId), new QFilter("material", "=", material.getMaterialId()),
                    new QFilter("auxpty", "=", material.getMaterialAuxPropId())});
            for (DynamicObject range : ranges) {
                range.set("status", cost != null ? "2" : "3");
                range.set("taskid", task.getPkValue());
            }
            SaveServiceHelper.update(ranges);
        }
        // E.g. 10 materials with 7 costed give failCount 3 and log status "2"; all costed gives
        // "3".
        int failCount = request.getMaterials().size() - successCount;
        TaskServiceHelper.writeLog((Long) task.getPkValue(), failCount == 0 ? "3" : "2", System.currentTimeMillis() - begin,
                String.format(ResManager.loadKDString("卷算%d个物料：成功%d个，失败%d个。", "AiCalcServiceHelper_2",
                        "macc-cad-mservice"), request.getMaterials().size(), successCount, failCount), "");
        return CustomApiResult.success(new RollingResultDTO(successCount));
    }

    /**
     * 生成成本更新申请单（cad_costupdatenew）：源成本类型为卷算的成本类型，目标为同币别的核算成本类型
     * （type 为 "0"，按编码取第一个），指定物料更新。
     */
    public static CustomApiResult<CostUpdateBillDTO> createCostUpdateBill(CostUpdateBillRequest request) {
        DynamicObject srcCostType = QueryServiceHelper.queryOne("cad_costtype", "id,currency",
                new QFilter[]{new QFilter("id", "=", request.getCostTypeId())});
        // The target must share the source's currency and have type "0"; the lowest number is
        // taken.
        DynamicObjectCollection targets = QueryServiceHelper.query("cad_costtype", "id",
                new QFilter[]{new QFilter("type", "=", "0"), new QFilter("currency", "=", srcCostType.getLong("currency"))},
                "number");
        // Without a target a fail result with code nocalccosttype is returned and no bill is
        // created.
        if (targets.isEmpty()) {
            return CustomApiResult.fail("nocalccosttype", ResManager.loadKDString(
                    "没有与成本类型同币别的核算成本类型，无法生成成本更新申请单。", "AiCalcServiceHelper_1",
                    "macc-cad-mservice"));
        }
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        bill.set("billno", CodeRuleServiceHelper.getNumber("cad_costupdatenew", bill, null));
        bill.set("srccosttype", request.getCostTypeId());
        bill.set("targetcosttype", targets.get(0).getLong("id"));
        bill.set("isspecifymaterial", Boolean.TRUE);
        bill.set("billstatus", "A");
        bill.set("updatestatus", "N");
        bill.set("creator", RequestContext.get().getCurrUserId());
        bill.set("createtime", new Date());
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        for (CostUpdateMaterialDTO material : request.getMaterials()) {
            // Each requested material becomes one entry row carrying its auxiliary property.
            DynamicObject entry = entries.addNew();
            entry.set("material", material.getMaterialId());
            entry.set("auxprop", material.getAuxPropId());
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return CustomApiResult.success(new CostUpdateBillDTO(bill.getString("billno")));
    }

    private static Date daysAgo(Integer days) {
        Calendar cal = Calendar.getInstance();
        // Null days falls back to 30; e.g. 7 gives the current time minus seven days.
        cal.add(Calendar.DAY_OF_MONTH, -(days == null ? DEFAULT_DAYS : days));
        return cal.getTime();
    }

    /** 物料的单位成本；无法得到时为 null。path 为正在展开的物料，防止BOM循环。 */
    private static BigDecimal rollCost(Long costTypeId, Long materialId, Map<Long, BigDecimal> costs, Set<Long> path) {
        // A cached null means the material already failed in this run, so it fails again without
        // querying.
        if (costs.containsKey(materialId)) {
            return costs.get(materialId);
        }
        // A material already on the current path is a BOM cycle; null is returned and fails each
        // parent up the chain.
        if (!path.add(materialId)) {
            return null;
        }
        BigDecimal cost;
        DynamicObject bom = QueryServiceHelper.queryOne("cad_costbom", "id",
                new QFilter[]{new QFilter("material", "=", materialId)});
        if (bom == null) {
            DynamicObjectCollection prices = QueryServiceHelper.query("cad_purprices", "amount", new QFilter[]{
                    new QFilter("costtype", "=", costTypeId), new QFilter("material", "=", materialId),
                    new QFilter("effectdate", "<=", new Date())}, "effectdate desc");
            // The latest price effective now or earlier is used; no such price means no cost.
            cost = prices.isEmpty() ? null : prices.get(0).getBigDecimal("amount");
        } else {
            // Cost sums qty × child cost per entry; e.g. 2 × 3.5 + 4 × 1.25 = 12.
            cost = BigDecimal.ZERO;
            for (DynamicObject entry : QueryServiceHelper.query("cad_costbom",
                    "entryentity.entrymaterial child,entryentity.entryqty qty",
                    new QFilter[]{new QFilter("id", "=", bom.getLong("id"))})) {
                BigDecimal childCost = rollCost(costTypeId, entry.getLong("child"), costs, path);
                if (childCost == null) {
                    // One child without a cost fails the whole parent.
                    cost = null;
                    break;
                }
                cost = cost.add(entry.getBigDecimal("qty").multiply(childCost));
            }
        }
        // Leaving the path after expansion lets the same component appear in sibling branches
        // without looking like a cycle.
        path.remove(materialId);
        costs.put(materialId, cost);
        return cost;
    }

    /** 写入（或覆盖）成本类型下物料的成本信息，状态为已审核。 */
    private static void saveMatCost(Long costTypeId, Material material, BigDecimal cost) {
        // Existing info is found by cost type, material and auxiliary property; otherwise a new
        // record is created with those three values.
        DynamicObject info = BusinessDataServiceHelper.loadSingle("cad_matcostinfo", "costtype,material,auxpty,status,"
                + "entryentity.standardcost", new QFilter[]{new QFilter("costtype", "=", costTypeId),
                new QFilter("material", "=", material.getMaterialId()),
                new QFilter("auxpty", "=", material.getMaterialAuxPropId())});
        if (info == null) {
            info = BusinessDataServiceHelper.newDynamicObject("cad_matcostinfo");
            info.set("costtype", costTypeId);
            info.set("material", material.getMaterialId());
            info.set("auxpty", material.getMaterialAuxPropId());
        }
        info.set("status", "C");
        DynamicObjectCollection entries = info.getDynamicObjectCollection("entryentity");
        // Entries are cleared so the info holds exactly one row with the new standard cost.
        entries.clear();
        entries.addNew().set("standardcost", cost);
        SaveServiceHelper.save(new DynamicObject[]{info});
    }
}
