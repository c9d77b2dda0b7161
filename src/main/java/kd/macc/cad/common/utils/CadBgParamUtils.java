/*
 * Reads background parameters from cad_bgparam by number and returns the value as text, int or
 * boolean. The int and boolean readers both go through the text reader, so trimming and the
 * blank-means-default rule apply to all three.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.BgParamEnum;

/**
 * 成本后台参数：cad_bgparam 中按参数标识（number）存放的参数值（value）。
 */
public class CadBgParamUtils {

    /**
     * 参数值；未设置或为空时返回默认值。
     */
    public static String getCadBgParamForString(String key, String defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value",
                new QFilter[]{new QFilter("number", "=", key)});
        String value = param == null ? null : param.getString("value");
        // A missing row, a null value and a blank value all fall back to the default; any other
        // value is returned trimmed, e.g. " 30 " gives "30".
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    /**
     * 整数参数值；未设置、为空或不是整数时返回默认值。
     */
    public static int getCadParamForInt(String key, int defaultValue) {
        String value = getCadBgParamForString(key, null);
        try {
            // Asks for a null default so that a missing value can be told apart. Text such as
            // "abc" or "1.5" fails to parse and also yields the default.
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 开关参数：值为 "true" 或 "1" 时开启，未设置时关闭。
     */
    public static boolean getBgParamBoolean(BgParamEnum param) {
        String value = getCadBgParamForString(param.getKey(), "false");
        // Case is ignored only for "true", while "1" must match exactly. A missing value arrives
        // here as "false", so the switch is off.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
