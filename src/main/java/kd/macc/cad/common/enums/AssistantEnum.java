/*
 * Lists the three allocation methods, each with a stored value and a display name, and maps a
 * stored value back to its name.
 */
package kd.macc.cad.common.enums;

/**
 * 辅助生产成本的分配方法（系统参数 assistant）。
 */
public enum AssistantEnum {
    DIVIDE_DIRECT("direct", "直接分配法"),
    DIVIDE_MUTUAL("mutual", "交互分配法"),
    DIVIDE_ALGEBRA("algebra", "代数分配法");

    private final String value;
    private final String name;

    AssistantEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** 取值对应的名称，没有时为空串。 */
    public static String getName(String value) {
        // Linear scan over values(). A null or unknown value matches no constant and yields ""
        // rather than null.
        for (AssistantEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return "";
    }
}
