/*
 * Inside the operation transaction, copies the use_status option onto one cost collection config
 * and onto the matching rows of every config plan that references it, then saves them all in one
 * call. Nothing happens unless the need_execute option is exactly "1".
 */
package kd.macc.cad.formplugin.oppplugin.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本归集配置单的禁用（disable_custom）与启用（enable_custom）：选项 need_execute 为 1 时，把选项 use_status 记为
 * 选项 id 所指配置单的使用状态，以及引用它的配置方案分录（cad_costconfigplan.configinfoentity）的使用状态。
 */
public class CostCollectConfigStatusOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (!"1".equals(getOption().getVariableValue("need_execute", null))) {
            return;
        }
        String useStatus = getOption().getVariableValue("use_status", null);
        // The id arrives as option text and is parsed as a long.
        long id = Long.parseLong(getOption().getVariableValue("id", "0"));
        List<DynamicObject> changed = new ArrayList<>(2);
        DynamicObject config = BusinessDataServiceHelper.loadSingle(id, "cad_costcollectconfig");
        config.set("usestatus", useStatus);
        changed.add(config);
        // The query finds plans with at least one row that refers to the config. Inside each plan,
        // only rows carrying that config id change status, and the other rows keep theirs.
        for (DynamicObject plan : BusinessDataServiceHelper.load("cad_costconfigplan",
                "configinfoentity.costconfig,configinfoentity.usestatus",
                new QFilter[]{new QFilter("configinfoentity.costconfig", "=", id)})) {
            for (DynamicObject row : plan.getDynamicObjectCollection("configinfoentity")) {
                if (row.getLong("costconfig.id") == id) {
                    row.set("usestatus", useStatus);
                }
            }
            // Plans join the same save batch as the config, so everything is written by the single
            // save call below.
            changed.add(plan);
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
