/*
 * Collects the stored codes and display names of several separate dropdowns in one enum, grouped
 * by prefix. Both static lookups scan every constant, so each lookup searches all groups at once.
 * Display names also repeat under different codes; for example CP, CODE_PRO and CODE_CP all show
 * the same product-code name.
 */
package kd.macc.cad.common.enums;

/**
 * 成本对象：业务类型、成本计算规则、成本对象类型、编码/名称规则与流水号规则的取值。
 * 值相同时 getEnumByValue 取先声明的（业务类型在前）。
 */
public enum CostObjectEnum {

    BIZTYPE_RO("RO", "生产工单"),
    BIZTYPE_SO("SO", "销售订单"),
    BIZTYPE_PZ("PZ", "品种法"),
    BIZTYPE_FL("FL", "分类法"),
    BIZTYPE_SW("SW", "服务工单"),
    BIZTYPE_SP("SP", "标准产品"),
    BIZTYPE_CU("CU", "自定义"),
    BIZTYPE_XM("XM", "项目"),
    BIZTYPE_WBS("WBS", "WBS"),

    /**
     * Rule codes carry a RULE_ prefix, so none of them collides with the business-type codes
     * above.
     */
    RULE_SN("RULE_SN", "按生产工单"),
    RULE_PN("RULE_PN", "按产品批次"),
    RULE_CP("RULE_CP", "按产品"),
    RULE_SW("RULE_SW", "按服务工单"),
    RULE_SP("RULE_SP", "按标准产品"),
    RULE_CU("RULE_CU", "自定义"),
    RULE_WBS("RULE_WBS", "按WBS"),

    SOTYPE_PB("PB", "生产批次"),
    SOTYPE_PPB("PPB", "计划生产批次"),
    SOTYPE_SB("SB", "销售批次"),
    SOTYPE_SP("SP", "标准产品"),
    SOTYPE_SW("SW", "服务工单"),
    SOTYPE_WBS("WBS", "WBS"),

    CODE_RULE_SRC("YDDH", "源单编码"),
    CODE_RULE_YDHH("YDHH", "源单行号"),
    CODE_RULE_CPBM("CP", "产品编码"),
    CODE_RULE_GGXH("GGXH", "规格型号"),
    CODE_RULE_XMH("XMH", "项目号"),
    CODE_RULE_GZH("GZH", "跟踪号"),
    CODE_RULE_PZH("PZH", "配置号"),
    CODE_RULE_SCBH("SCBH", "生产编号"),
    CODE_RULE_PH("PH", "批号"),
    CODE_RULE_PRO("CODE_PRO", "产品编码"),
    CODE_RULE_CP("CODE_CP", "产品编码"),
    CODE_RULE_COP("CODE_COP", "标准产品编码"),
    CODE_RULE_XM("CODE_XM", "项目编码"),
    CODE_RULE_WBS("CODE_WBS", "WBS编码"),
    CODE_CENTER_NU("CODE_CENTER", "成本中心编码"),

    CODE_RULE_NAME_SRC("NAME_SRC", "成本计算方法-源单编码-源单行号"),
    CODE_RULE_NAME_CPMC("NAME_CPMC", "产品名称"),
    CODE_RULE_NAME_GGXH("NAME_GGXH", "规格型号"),
    CODE_RULE_NAME_XMH("NAME_XMH", "项目号"),
    CODE_RULE_NAME_PRO("NAME_PRO", "产品名称"),
    CODE_RULE_NAME_CP("NAME_CP", "产品名称"),
    CODE_RULE_NAME_COP("NAME_COP", "标准产品名称"),
    CODE_RULE_NAME_XM("NAME_XM", "项目名称"),
    CODE_RULE_NAME_WBS("NAME_WBS", "WBS名称"),
    CODE_RULE_NAME_CEN("NAME_CEN", "成本中心名称"),

    PNO_RULE_NO("NO", "流水号");

    private final String value;
    private final String name;

    CostObjectEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** 取值对应的枚举，没有时为 null。 */
    public static CostObjectEnum getEnumByValue(String value) {
        // Example: "SP" matches BIZTYPE_SP before SOTYPE_SP, and "WBS" matches BIZTYPE_WBS before
        // SOTYPE_WBS. A null value matches nothing because equals(null) is false.
        for (CostObjectEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    /** 取值对应的名称，没有时为空串。 */
    public static String getName(String value) {
        // Reuses getEnumByValue and so inherits its first-match rule; an unknown value gives ""
        // instead of null.
        CostObjectEnum e = getEnumByValue(value);
        return e == null ? "" : e.name;
    }
}
