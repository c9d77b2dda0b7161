/*
 * Collects the outcome of a background task such as an import: a success flag, a count of
 * generated bills, success and failure messages keyed by category, and extra details such as the
 * period name, report id and submit/audit tips. addFalseInfo is the one method that couples
 * fields: it marks the result failed while recording the reason. showNotificationSample then shows
 * those recorded reasons on a form view.
 */
package kd.macc.cad.common.output;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;

/**
 * 后台引入等任务的执行结果：是否成功、生成的单据数、成功提示与失败原因（键为提示类别）。
 */
public class ExecuteResult {

    /**
     * Starts true, so a result with no recorded failure reads as successful; only addFalseInfo or
     * setSuccess(false) turn it off.
     */
    private boolean success = true;
    private int successQty;
    private Map<String, String> successInfo = new HashMap<>(4);
    /**
     * Keyed by category, so a second failure under the same key replaces the first message instead
     * of adding to it.
     */
    private Map<String, String> falseInfo = new HashMap<>(4);
    /** 计划期间名称（按期间引入时作为提示的前缀） */
    private String periodName = "";
    /** 失败原因明细 */
    private Set<String> errorInfo = new HashSet<>(4);
    /** 归集报告（cad_mfgfee_report）id */
    private Long reportId;
    /** 生成的单据提交、审核的提示 */
    private String submitTip;
    private String aduitTip;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getSuccessQty() {
        return successQty;
    }

    public void setSuccessQty(int successQty) {
        this.successQty = successQty;
    }

    public Map<String, String> getSuccessInfo() {
        return successInfo;
    }

    public void setSuccessInfo(Map<String, String> successInfo) {
        this.successInfo = successInfo;
    }

    public Map<String, String> getFalseInfo() {
        return falseInfo;
    }

    public void setFalseInfo(Map<String, String> falseInfo) {
        this.falseInfo = falseInfo;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public Set<String> getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(Set<String> errorInfo) {
        this.errorInfo = errorInfo;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getSubmitTip() {
        return submitTip;
    }

    public void setSubmitTip(String submitTip) {
        this.submitTip = submitTip;
    }

    public String getAduitTip() {
        return aduitTip;
    }

    public void setAduitTip(String aduitTip) {
        this.aduitTip = aduitTip;
    }

    /** 记下一条失败原因，结果变为失败。 */
    public void addFalseInfo(String key, String message) {
        // Every call clears the flag whatever the key, and nothing in this class sets it back to
        // true except setSuccess.
        success = false;
        falseInfo.put(key, message);
    }

    /** 失败原因逐条以错误通知显示。 */
    public void showNotificationSample(IFormView view) {
        // Shows one error notification per stored message, in HashMap iteration order rather than
        // insertion order. An empty map shows nothing, and the success flag is not consulted.
        for (String message : falseInfo.values()) {
            view.showErrorNotification(message);
        }
    }
}
