/*
 * Creates task records and appends execution-log rows to them, saving each record at once.
 * StdCalculateHelper creates the records, and CalcTask writes one log per step.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计算任务记录（cad_calctaskrecord）
 */
public class TaskServiceHelper {

    /**
     * 新建成本类型的任务记录，返回其 id。
     */
    public static Long createTask(Long costTypeId, String taskName) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cad_calctaskrecord");
        task.set("costtype", costTypeId);
        task.set("taskname", taskName);
        task.set("createtime", new Date());
        task.set("starttime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{task});
        // The primary key is assigned by the save, so it is read only after the save. The cast
        // expects a Long key.
        return (Long) task.getPkValue();
    }

    /**
     * 在任务记录下记一步执行日志（cad_taskexecutelog）：状态（3 成功、2 失败）、耗时（毫秒）、内容与错误信息，
     * 任务记录按记录时间（timestamp）顺序列出各步。
     */
    public static void writeLog(Long taskId, String status, long time, String content, String errlog) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cad_taskexecutelog");
        log.set("task", taskId);
        log.set("status", status);
        log.set("time", time);
        log.set("content", content);
        log.set("errlog", errlog);
        // Log entries are ordered by this millisecond value, so two steps logged in the same
        // millisecond tie.
        log.set("timestamp", System.currentTimeMillis());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
