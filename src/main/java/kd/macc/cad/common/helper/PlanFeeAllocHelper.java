package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划费用分配
 */
public class PlanFeeAllocHelper {

    /**
     * 计划方案（cad_planscheme）中启用的计划期间行的开始期间。
     */
    public static List<Long> getPlanStartPeriods(Long planSchemeId) {
        QFilter filter = new QFilter("id", "=", planSchemeId);
        filter.and("entryentity.enabled", "=", "1");
        List<Long> periodIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_planscheme", "entryentity.startperiod startperiod",
                new QFilter[]{filter})) {
            periodIds.add(row.getLong("startperiod"));
        }
        return periodIds;
    }
}
