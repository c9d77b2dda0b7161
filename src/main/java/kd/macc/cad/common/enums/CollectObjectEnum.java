/*
 * Maps each collection object to the short code stored for it, which getObj returns.
 */
package kd.macc.cad.common.enums;

/**
 * 归集对象：归集报告（cad_colreport）的 colobj 取值。
 */
public enum CollectObjectEnum {

    COST_OBJECT("costobj"),
    PLAN_RESOURCE("resource"),
    PLAN_OUT("plan"),
    FACTNED_OUT("factned");

    private final String obj;

    CollectObjectEnum(String obj) {
        this.obj = obj;
    }

    public String getObj() {
        return obj;
    }
}
