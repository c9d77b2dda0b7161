// Stand-in for the host platform: runs an entity's operation with its plug-ins and validators.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return Operations.execute(operationKey, entityNumber, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
                                                 OperateOption option) {
        DynamicObject[] rows = BusinessDataServiceHelper.loadFromCache(ids, entityNumber).values()
                .toArray(new DynamicObject[0]);
        return Operations.execute(operationKey, entityNumber, rows, option);
    }
}
