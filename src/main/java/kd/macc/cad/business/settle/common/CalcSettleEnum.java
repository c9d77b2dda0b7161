/*
 * Holds the string codes stored for settlement reports, execution items, execution methods, engine
 * entry types and jump-page open types, with each constant wrapping one stored value. The same
 * code repeats across groups: SETTLESTATUS_WAIT and SETTLESUB_WAIT are both "0", and so are RUN at
 * "1" and SUCC at "2". A stored value therefore means something only together with the field it
 * came from, and a lookup by value alone cannot tell the groups apart.
 */
package kd.macc.cad.business.settle.common;

/**
 * 结账（核算工作台）的状态与类型取值
 */
public enum CalcSettleEnum {

    /** 报告状态：等待（依次执行时等前一账簿结束） */
    SETTLESTATUS_WAIT("0"),
    /** 报告状态：执行中 */
    SETTLESTATUS_RUN("1"),
    /** 报告状态：完成 */
    SETTLESTATUS_SUCC("2"),
    /** 报告状态：失败结束 */
    SETTLESTATUS_FAIL("3"),
    /** 报告状态：终止 */
    SETTLESTATUS_ABORT("4"),

    /** 执行项状态：等待 */
    SETTLESUB_WAIT("0"),
    /** 执行项状态：执行中 */
    SETTLESUB_RUN("1"),
    /** 执行项状态：成功 */
    SETTLESUB_SUCC("2"),
    /** 执行项状态：异常（警告） */
    SETTLESUB_WARN("3"),
    /** 执行项状态：失败 */
    SETTLESUB_FAIL("4"),
    /** 执行项状态：待人工确认 */
    SETTLESUB_CONFIRM("5"),
    /** 执行项状态：不执行（取消） */
    SETTLESUB_SKIP("6"),

    /** 执行方式：成功才继续（异常需确认） */
    EXECUTE_SUCCNEXT("1"),
    /** 执行方式：异常也继续 */
    EXECUTE_WARNNEXT("2"),

    /** 调度入口：发起 */
    SETTLE_INTYPE_START("start"),
    /** 调度入口：执行项结束，调度后续 */
    SETTLE_INTYPE_NEXT("next"),
    /** 调度入口：人工确认 */
    SETTLE_INTYPE_CONFIRM("confirm"),
    /** 调度入口：重新计算 */
    SETTLE_INTYPE_RECALC("recalc"),
    /** 调度入口：取消等待的执行项 */
    SETTLE_INTYPE_CANCEL("cancel"),
    /** 调度入口：终止运算 */
    SETTLE_INTYPE_ABORT("abort"),

    /** 跳转页面打开方式 */
    OPTYPE_LIST("list"),
    /**
     * These open types have no comment of their own and share the one on OPTYPE_LIST.
     */
    OPTYPE_BILL("bill"),
    OPTYPE_REPORT("report"),
    OPTYPE_FORM("form");

    private final String value;

    CalcSettleEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the stored code, which can differ from the operation key that maps to it:
     * SETTLE_INTYPE_ABORT gives "abort", while the operation key is "abortcalc".
     */
    public String getValue() {
        return value;
    }
}
