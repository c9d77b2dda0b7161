/*
 * Mutable bean for the result of one execution item: its status code, a confirmed flag, a remark,
 * extra JSON and the pages that show the result. It has no logic, and each field starts as null or
 * false until set.
 */
package kd.macc.cad.business.settle.model;

import java.util.List;

/**
 * 执行项的执行结果，以 JSON 存在报告执行项的 jumpparam_tag。
 */
public class CalcSettleResult {

    /** 执行项状态，CalcSettleEnum.SETTLESUB_* */
    private String status;
    /** 是否已确认 */
    private boolean confirm;
    /** 结果说明 */
    private String remark;
    /** 附加信息（JSON），如还原重算的 taskRecordId */
    private String remarkTag;
    /** 查看结果的页面 */
    private List<SettleJumpPage> jumpPages;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * A newly built result reports false here until setConfirm(true) is called.
     */
    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemarkTag() {
        return remarkTag;
    }

    public void setRemarkTag(String remarkTag) {
        this.remarkTag = remarkTag;
    }

    /**
     * Null until setJumpPages is called, so a caller that iterates over it must check for null
     * first.
     */
    public List<SettleJumpPage> getJumpPages() {
        return jumpPages;
    }

    public void setJumpPages(List<SettleJumpPage> jumpPages) {
        this.jumpPages = jumpPages;
    }
}
