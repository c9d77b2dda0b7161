/*
 * Holds dropdown codes for two different fields. PATTERN_RESOURCE and MATCH_TOTAL both carry "1",
 * so interpret a value by the field it came from, not by the value alone.
 */
package kd.macc.cad.common.enums;

/**
 * 成本动因的下拉取值：资源匹配方式（matchpattern）与匹配报工（matchreport）。
 */
public enum CostDriverEnum {

    /** 匹配方式：匹配资源 */
    PATTERN_RESOURCE("1"),
    /** 匹配方式：匹配资源类型 */
    PATTERN_RESOURCETYPE("2"),
    /** 匹配报工：合计 */
    MATCH_TOTAL("1");

    private final String value;

    CostDriverEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
