/*
 * Reads cost periods from bd_period and from the cost calendar cal_sysctrlentity, where each
 * ledger's enabled entry holds its current and start period. getCurrentPeriodAndEnAblePeriod is
 * the base lookup. getCurrentPeriod, its id and end-date variants, and getAccountCurrentPeriod all
 * build on it. Periods are ordered by year, then period number: compare2period compares them in
 * memory and notBefore builds the matching query condition, and getStart2EndAllPeriodIds uses
 * both. getPreviousPeriod, getStart2EndAllPeriodIds and getPeriodItems leave out adjustment
 * periods.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期间
 */
public class PeriodHelper {

    /**
     * 成本账簿在成本日历（cal_sysctrlentity）中启用的那一行：currentperiod 当前期间，startperiod 启用期间；没有时为 null。
     */
    public static DynamicObject getCurrentPeriodAndEnAblePeriod(Long costAccountId) {
        QFilter filter = new QFilter("entry.costaccount", "=", costAccountId);
        filter.and("entry.isenabled", "=", Boolean.TRUE);
        // The query only locates the calendar header; the full object is loaded next so the
        // matching entry row can be returned with its period references. If several headers match,
        // only the first one returned is examined.
        DynamicObject ctrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "id,entry.costaccount", filter.toArray());
        if (ctrl == null) {
            return null;
        }
        DynamicObject sysCtrl = BusinessDataServiceHelper.loadSingle(ctrl.get("id"), "cal_sysctrlentity");
        // A header can hold entries for several ledgers, so the entry is matched again by ledger
        // id and enabled flag.
        for (DynamicObject entry : sysCtrl.getDynamicObjectCollection("entry")) {
            DynamicObject costAccount = entry.getDynamicObject("costaccount");
            if (entry.getBoolean("isenabled") && costAccount != null
                    && costAccount.getLong("id") == costAccountId) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 成本账簿的当前期间（bd_period），未启用时为 null。
     */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        DynamicObject entry = getCurrentPeriodAndEnAblePeriod(costAccountId);
        return entry == null ? null : entry.getDynamicObject("currentperiod");
    }

    /**
     * 项目成本账簿（pct）的当前期间 id：项目成本与成本核算共用成本日历，取其当前期间；没有时为 0。
     */
    public static long getProjectCostAccountCurrentPeriod(Long costAccountId) {
        DynamicObject period = getCurrentPeriod(costAccountId);
        return period == null ? 0L : period.getLong("id");
    }

    /**
     * 成本账簿当前期间的结束日期，没有当前期间时为 null。
     */
    public static Date getCurrentPeriodenddate(Long costAccountId) {
        DynamicObject period = getCurrentPeriod(costAccountId);
        return period == null ? null : period.getDate("enddate");
    }

    /**
     * 同一期间类型中紧挨在前的非调整期（按年度、期间号），没有时为 null。
     */
    public static DynamicObject getPreviousPeriod(Object periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        if (period == null) {
            return null;
        }
        int year = period.getInt("periodyear");
        QFilter before = new QFilter("periodyear", "<", year);
        // Strictly earlier means a smaller year, or the same year with a smaller period number.
        before.or(new QFilter("periodyear", "=", year).and("periodnumber", "<", period.getInt("periodnumber")));
        QFilter filter = new QFilter("periodtype", "=", period.getDynamicObject("periodtype").getPkValue());
        filter.and("isadjustperiod", "=", Boolean.FALSE);
        filter.and(before);
        // Sorted newest first with a limit of 1. So for year Y, number 1, the result is the
        // highest-numbered non-adjustment period of year Y-1 with the same period type.
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_period", "id", filter.toArray(),
                "periodyear desc,periodnumber desc", 1);
        return rows.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(rows.get(0).get("id"), "bd_period");
    }

    /**
     * 期间的开始、结束日期 {begindate, enddate}；期间不存在时为 {null, null}。
     */
    public static Date[] getPeriodStartAndEndTime(long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                new QFilter[]{new QFilter("id", "=", periodId)});
        // new Date[2] gives {null, null}, so callers must check both entries.
        return period == null ? new Date[2] : new Date[]{period.getDate("begindate"), period.getDate("enddate")};
    }

    /**
     * 各成本账簿的当前期间 id；没有当前期间的账簿不在结果中。
     */
    public static Map<Long, Long> getAccountCurrentPeriod(Set<Long> costAccountIds) {
        Map<Long, Long> result = new HashMap<>(16);
        for (Long costAccountId : costAccountIds) {
            DynamicObject period = getCurrentPeriod(costAccountId);
            if (period != null) {
                result.put(costAccountId, period.getLong("id"));
            }
        }
        return result;
    }

    /**
     * 成本账簿核算政策的期间类型（bd_periodtype），没有时为 null。
     */
    public static DynamicObject getCurrentPeriodType(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype.id periodtype",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        // A missing ledger and a period type id of 0 both give null.
        return account == null || account.getLong("periodtype") == 0L ? null
                : BusinessDataServiceHelper.loadSingle(account.getLong("periodtype"), "bd_periodtype");
    }

    /**
     * 按年度、期间号比较两个期间：前者在前为负，相同为 0，在后为正。
     */
    public static int compare2period(DynamicObject period1, DynamicObject period2) {
        int byYear = Integer.compare(period1.getInt("periodyear"), period2.getInt("periodyear"));
        // The year decides first and the period number only breaks ties, so Y/12 comes before
        // (Y+1)/1.
        return byYear != 0 ? byYear : Integer.compare(period1.getInt("periodnumber"), period2.getInt("periodnumber"));
    }

    /**
     * 开始期间到结束期间（含两端）的同类型非调整期 id，按年度、期间号。
     */
    public static List<Object> getStart2EndAllPeriodIds(DynamicObject startPeriod, DynamicObject endPeriod) {
        QFilter filter = new QFilter("periodtype", "=", startPeriod.getDynamicObject("periodtype").getPkValue());
        filter.and("isadjustperiod", "=", Boolean.FALSE);
        // The query bounds only the start; the end is enforced in the loop with compare2period, so
        // an end before the start yields an empty list. The period type comes from the start
        // period.
        filter.and(notBefore(startPeriod));
        List<Object> ids = new ArrayList<>();
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber", filter.toArray(),
                "periodyear,periodnumber")) {
            if (compare2period(period, endPeriod) <= 0) {
                ids.add(period.get("id"));
            }
        }
        return ids;
    }

    /**
     * 核算组织在成本日历（cal_sysctrlentity，各核算应用共用）中启用的成本账簿里最晚的当前期间 id；没有时为 null。
     */
    public static Long getMaxPeriodByAcctOrg(Long orgId, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("entry.isenabled", "=", Boolean.TRUE);
        DynamicObject latest = null;
        // Period year and number are aliased to the names compare2period reads, so query rows can
        // be compared directly.
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity", "entry.currentperiod.id period,"
                + "entry.currentperiod.periodyear periodyear,entry.currentperiod.periodnumber periodnumber",
                filter.toArray())) {
            // Rows without a current period (id 0) are skipped. For example, for rows at Y/3 and
            // Y/5, the result is the Y/5 period id.
            if (row.getLong("period") != 0L && (latest == null || compare2period(row, latest) > 0)) {
                latest = row;
            }
        }
        return latest == null ? null : latest.getLong("period");
    }

    /**
     * 期间的起止：begindate 最早的开始日期，enddate 最晚的结束日期；没有期间时为空。
     */
    public static Map<String, Date> getDateByPeriod(Set<Long> periodIds) {
        Map<String, Date> dates = new HashMap<>(2);
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "begindate,enddate",
                new QFilter[]{new QFilter("id", "in", periodIds)})) {
            Date begin = period.getDate("begindate");
            Date end = period.getDate("enddate");
            // Null dates are ignored. An empty map means there were no periods or no dates, so
            // callers should expect get to return null.
            if (begin != null && (dates.get("begindate") == null || begin.before(dates.get("begindate")))) {
                dates.put("begindate", begin);
            }
            if (end != null && (dates.get("enddate") == null || end.after(dates.get("enddate")))) {
                dates.put("enddate", end);
            }
        }
        return dates;
    }

    /**
     * 不早于给定期间的期间（按年度、期间号）。
     */
    static QFilter notBefore(DynamicObject period) {
        int year = period.getInt("periodyear");
        QFilter later = new QFilter("periodyear", ">", year);
        // Includes the given period: a larger year, or the same year with a number at least the
        // given one.
        return later.or(new QFilter("periodyear", "=", year).and("periodnumber", ">=", period.getInt("periodnumber")));
    }

    /**
     * 该期间类型下的期间（非调整期），按年度、期间号排序。
     */
    public static DynamicObjectCollection getPeriodItems(long periodTypeId) {
        QFilter filter = new QFilter("periodtype", "=", periodTypeId);
        filter.and("isadjustperiod", "=", Boolean.FALSE);
        // Ordered by year, then number, with adjustment periods left out.
        return QueryServiceHelper.query("bd_period", "id,number,name,periodyear,periodnumber", filter.toArray(),
                "periodyear,periodnumber");
    }
}
