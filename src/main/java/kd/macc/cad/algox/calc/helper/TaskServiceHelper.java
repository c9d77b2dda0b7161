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
        SaveServiceHelper.save(new DynamicObject[]{task});
        return (Long) task.getPkValue();
    }
}
