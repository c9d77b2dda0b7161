/*
 * Reads a plan scheme's enabled plan-period rows in cad_planscheme. It can return all of their
 * start periods, the start period of the latest one, or whether that latest one is closed. The
 * latest row is found by ordering on the start period's year and then its number, both descending,
 * and taking the first row. The two "latest" methods use the same order, so they agree on which
 * row they mean.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
        // The enabled condition is on the entry, so each enabled row yields one result row. A
        // scheme with no enabled rows, or an unknown id, gives an empty list.
        filter.and("entryentity.enabled", "=", "1");
        List<Long> periodIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_planscheme", "entryentity.startperiod startperiod",
                new QFilter[]{filter})) {
            periodIds.add(row.getLong("startperiod"));
        }
        return periodIds;
    }

    /**
     * 计划方案最新（开始期间最晚）的启用计划期间的开始期间；没有启用的计划期间时为空。
     */
    public static List<Long> getPlanLastEnablePeriods(Long planSchemeId) {
        QFilter filter = new QFilter("id", "=", planSchemeId);
        filter.and("entryentity.enabled", "=", "1");
        List<Long> periodIds = new ArrayList<>(1);
        // Year is compared before number, so a later year wins even with a smaller number: year
        // Y+1 number 1 sorts before year Y number 12.
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_planscheme",
                "entryentity.startperiod startperiod", new QFilter[]{filter},
                "entryentity.startperiod.periodyear desc,entryentity.startperiod.periodnumber desc");
        if (!rows.isEmpty()) {
            periodIds.add(rows.get(0).getLong("startperiod"));
        }
        return periodIds;
    }

    /**
     * 计划方案最新（开始期间最晚）的启用计划期间已关账或没有启用的计划期间时返回提示，否则 null。
     */
    public static String checkPlanLastEnablePeriodClosed(Long planSchemeId) {
        QFilter filter = new QFilter("id", "=", planSchemeId);
        filter.and("entryentity.enabled", "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_planscheme",
                "entryentity.close close", new QFilter[]{filter},
                "entryentity.startperiod.periodyear desc,entryentity.startperiod.periodnumber desc");
        // No enabled row produces a message rather than null, so callers see it as a blocking case
        // like a closed period.
        if (rows.isEmpty()) {
            return ResManager.loadKDString("计划方案没有启用的计划期间。", "PlanFeeAllocHelper_0", "macc-cad-common");
        }
        // close is read as the string "1". Any other value, including empty, counts as open.
        if ("1".equals(rows.get(0).getString("close"))) {
            return ResManager.loadKDString("计划方案最新启用的计划期间已关账。", "PlanFeeAllocHelper_1", "macc-cad-common");
        }
        return null;
    }
}
