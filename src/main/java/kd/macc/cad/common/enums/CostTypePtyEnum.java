/*
 * Maps the two cost-type kinds to the codes "0" and "1", which getValue returns.
 */
package kd.macc.cad.common.enums;

/**
 * 成本类型属性（cad_costtype.type）。
 */
public enum CostTypePtyEnum {

    /** 核算成本：价格只能经成本更新改变 */
    CALCULATING("0"),
    /** 模拟成本 */
    SIMULATED("1");

    private final String value;

    CostTypePtyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
