/*
 * Builds day-boundary dates with Calendar in the default time zone: the start of a day, the last
 * second before a later day, and fixed default effective and expiry dates.
 */
package kd.macc.cad.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 日期所在天往后 days 天的前一秒：days 为 1 时即当天的 23:59:59。
     */
    public static Date getLastSecond(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, days);
        // The date is cut to midnight, moved forward by days, then moved back one second; e.g.
        // days 2 gives 23:59:59 of the next day, and days 0 gives 23:59:59 of the previous day.
        cal.add(Calendar.SECOND, -1);
        return cal.getTime();
    }

    /**
     * 默认失效日期：2999-12-31 00:00:00。
     */
    public static Date getDeFaultExpDate() {
        Calendar cal = Calendar.getInstance();
        // clear() resets every field, so the result has zero hours, minutes, seconds and
        // milliseconds instead of the current time.
        cal.clear();
        cal.set(2999, Calendar.DECEMBER, 31);
        return cal.getTime();
    }

    /**
     * 默认生效日期：当天 00:00:00。
     */
    public static Date getDefaultEffectDate() {
        return getDayStartTime(new Date());
    }

    /**
     * 日期所在天的 00:00:00；日期为空时为空。
     */
    public static Date getDayStartTime(Date date) {
        // A null date returns null instead of throwing, so callers must handle a null result.
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
