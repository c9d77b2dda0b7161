/*
 * Reads app parameters from cad_sysparam. It gives the effective-date control per document on the
 * settings tab and the merge-bill switch per cost account. It also builds a date-range label for
 * an import period scope from the account's current and previous periods.
 */
package kd.macc.cad.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统参数（cad_sysparam）
 */
public class SysParamHelper {

    /**
     * 核算组织在应用的“成本配置”页（settingtabpage）是否对该单据启用了有效期控制（effectcontrol 多选单据标识）。
     */
    public static boolean getEnableEffectByOrg(long orgId, String appNum, String entity) {
        QFilter filter = new QFilter("actorg", "=", orgId);
        filter.and("tab", "=", "settingtabpage");
        filter.and("appnum", "=", appNum);
        // Any one matching parameter row is enough to return true.
        for (DynamicObject param : QueryServiceHelper.query("cad_sysparam", "effectcontrol", filter.toArray())) {
            String control = param.getString("effectcontrol");
            // Wrapping both sides in commas matches whole entries only: with "a,bc", entity "bc"
            // matches but "b" does not.
            if (control != null && ("," + control + ",").contains("," + entity + ",")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 成本账簿在应用中是否开启“成本中心内分配合并单据”参数（cad_sysparam.isMergeBill）。
     */
    public static boolean isMergeBill(long orgId, long costAccountId, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("appnum", "=", appNum);
        filter.and("isMergeBill", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
    }

    /**
     * 取数时间范围的显示文本：按成本账簿（未给时取组织在应用的主账簿）的当前期间，"currentmonth" 为当前期间，
     * "previousonlymonth" 为上一期间；所选范围合为“开始日期~结束日期”。取不到期间时为空串。
     */
    public static String getTimeStrByImportPeriodScope(String periodScope, Long orgId, Long costAccountId, String appNum) {
        if (periodScope == null || periodScope.isEmpty()) {
            return "";
        }
        // An account id of 0 means use the org's main account in this app. A null main account or
        // no current period gives "".
        Long accountId = costAccountId == 0L ? CostAccountHelper.getMainCostAccount(orgId, appNum) : costAccountId;
        DynamicObject current = accountId == null ? null : PeriodHelper.getCurrentPeriod(accountId);
        if (current == null) {
            return "";
        }
        Date begin = null;
        Date end = null;
        // Scopes other than currentmonth and previousonlymonth are skipped. The earliest begin and
        // latest end over the chosen periods form the range, so choosing both gives the previous
        // period's begin through the current period's end.
        for (String scope : periodScope.split(",")) {
            DynamicObject period = "currentmonth".equals(scope) ? current
                    : "previousonlymonth".equals(scope) ? PeriodHelper.getPreviousPeriod(current.getPkValue()) : null;
            if (period == null) {
                continue;
            }
            if (begin == null || period.getDate("begindate").before(begin)) {
                begin = period.getDate("begindate");
            }
            if (end == null || period.getDate("enddate").after(end)) {
                end = period.getDate("enddate");
            }
        }
        // If no scope matched, begin stays null and the result is "". end is set in the same pass
        // as begin, so it is present whenever begin is.
        if (begin == null) {
            return "";
        }
        // The formatter is created per call because SimpleDateFormat instances are not meant to be
        // shared across threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(begin) + "~" + format.format(end);
    }
}
