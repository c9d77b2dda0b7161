/*
 * Prepares a roll-up: it maps a cost type to factory orgs and creates the task records that the
 * later tasks write to. createReport must run before the background tasks, because it fills
 * checkTaskId and taskId on the parameter. CalcTask, CalcCheckTask and ProgressTask all read those
 * ids.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.helper.CostTypeHelper;

/**
 * 标准成本卷算
 */
public class StdCalculateHelper {

    /**
     * 模拟成本类型卷算用的生产组织：使用该成本类型的各核算组织关联的工厂（职能 04）。
     */
    public static List<Long> getProductOrgsByImitateCostType(long costTypeId, Date calcDate) {
        Set<Long> factories = new LinkedHashSet<>();
        // Factories from every accounting org are merged, each once, in the order they are first
        // found.
        for (Long orgId : CostTypeHelper.getOrgByCostType(costTypeId)) {
            factories.addAll(OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, false));
        }
        return new ArrayList<>(factories);
    }

    /**
     * 新建这次卷算的任务记录并记入参数：合法性检查报告（reportName）为 checkTaskId；卷算（checkType 1）时再建卷算报告
     * （modelName，关联检查报告，带卷算范围、本层与计算方式）为 taskId，只做检查时 taskId 同 checkTaskId。
     * 卷算报告取检查报告的开始时间：报告中的“合法性检查报告”按同一秒开始找到检查报告。
     */
    public static void createReport(StandCostCalcParam param, String reportName, String modelName) {
        Long checkTaskId = TaskServiceHelper.createTask(param.getCostTypeId(), reportName);
        param.setCheckTaskId(checkTaskId);
        // For a check alone, both ids point to one record, so the results and the progress use the
        // same record.
        if (param.getCheckType() != 1) {
            param.setTaskId(checkTaskId);
            return;
        }
        Long taskId = TaskServiceHelper.createTask(param.getCostTypeId(), modelName);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "cad_calctaskrecord");
        task.set("checktaskid", checkTaskId);
        // Copied from the saved check record. It is loaded again because createTask returns only
        // the id.
        task.set("starttime", BusinessDataServiceHelper.loadSingle(checkTaskId, "cad_calctaskrecord").getDate("starttime"));
        task.set("scopetype", String.valueOf(param.getScopetype()));
        task.set("iscalccurlevel", param.isCalcCurLevel());
        task.set("calcway", param.getCalcWay());
        task.set("caltype", "cad_stdcalcnew");
        task.set("appnum", param.getAppNum());
        SaveServiceHelper.save(new DynamicObject[]{task});
        param.setTaskId(taskId);
    }
}
