package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 制造费用归集单引入辅助
 */
public class MfgfeeBillImportHelper {

    /**
     * 费用项目 id 转为其主数据 id（bd_expenseitem.masterid）；没有主数据 id 的不在结果中。
     */
    public static Map<Long, Long> expenseitemIdToMasterId(List<Long> expenseitemIds) {
        Map<Long, Long> result = new HashMap<>(16);
        if (expenseitemIds == null || expenseitemIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_expenseitem", "id,masterid",
                new QFilter[] {new QFilter("id", "in", expenseitemIds)})) {
            long masterId = row.getLong("masterid");
            if (masterId != 0L) {
                result.put(row.getLong("id"), masterId);
            }
        }
        return result;
    }
}
