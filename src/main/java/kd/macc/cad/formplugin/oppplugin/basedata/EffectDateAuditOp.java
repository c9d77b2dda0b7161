package kd.macc.cad.formplugin.oppplugin.basedata;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @Description 成本中心组、成本中心工厂关系审核操作插件：生效日期为空时填审核时间，失效日期为空时填默认失效日期
 */
public class EffectDateAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The edit and list plug-ins refuse delete once effectdate is filled and unaudit once expdate has passed;
        // the duplicate check, updatestand and the org helpers take audited records in effect now.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            if (dataEntity.getDate("effectdate") == null) {
                dataEntity.set("effectdate", new Date());
            }
            if (dataEntity.getDate("expdate") == null) {
                dataEntity.set("expdate", DateUtils.getDeFaultExpDate());
            }
        }
    }
}
