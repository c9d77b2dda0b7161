/*
 * A thin pass-through to DateUtils that exposes its default effect and expiry dates unchanged.
 */
package kd.macc.cad.algox.function;

import java.util.Date;

import kd.macc.cad.common.utils.DateUtils;

/**
 * 计算用的时间：价格的默认生效、失效日期。
 */
public class TimeUtils {

    /** 默认生效日期：当天 00:00:00。 */
    public static Date getDefaultEffectDate() {
        return DateUtils.getDefaultEffectDate();
    }

    /** 默认失效日期：2999-12-31。 */
    public static Date getDeFaultExpDate() {
        return DateUtils.getDeFaultExpDate();
    }
}
