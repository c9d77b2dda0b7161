/*
 * Maps the three allocation states to the letter codes "A", "B" and "C", which getValue returns.
 */
package kd.macc.cad.common.enums;

/**
 * 分配单的分配状态（allocstatus）：未分配、已分配、已确认。
 */
public enum ScaAllocEnum {
    ALLOCSTATUS_UNALLOC("A"),
    ALLOCSTATUS_ALLOC("B"),
    ALLOCSTATUS_CONFIRM("C");

    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
