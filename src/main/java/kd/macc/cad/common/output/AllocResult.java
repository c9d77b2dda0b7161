/*
 * Holds the outcome of one cost center allocation as values the caller sets independently. No
 * field is derived from another, so success stays false until setSuccess(true) is called, even
 * when reasonMap is empty.
 */
package kd.macc.cad.common.output;

import java.util.HashMap;
import java.util.Map;

/**
 * 成本中心分配的结果：是否成功、失败原因（键 "fail"）、分配报告中是否有错误。
 */
public class AllocResult {

    private boolean success;
    private boolean reportContainError;
    /**
     * Starts as an empty map, so callers can put reasons at once without a null check;
     * setReasonMap replaces it with whatever map is passed.
     */
    private Map<String, String> reasonMap = new HashMap<>(4);

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isReportContainError() {
        return reportContainError;
    }

    public void setReportContainError(boolean reportContainError) {
        this.reportContainError = reportContainError;
    }

    public Map<String, String> getReasonMap() {
        return reasonMap;
    }

    public void setReasonMap(Map<String, String> reasonMap) {
        this.reasonMap = reasonMap;
    }
}
