/*
 * Carries the progress state of a background task in mutable fields that are read and written only
 * through getters and setters. The class computes nothing itself, so counts, messages and the
 * close flag mean exactly what the caller last set.
 */
package kd.macc.cad.common.dto;

/**
 * 后台任务进度：通用进度条（CommonProgressPlugin）按进度 id 读取。
 */
public class ProgressParamDto {

    /** 操作内容，显示在进度条上方 */
    private String opContent;
    /** 数量单位 */
    private String unit;
    /**
     * Boxed Integer, so total may be null or zero, and nothing here keeps complete within
     * 0..total.
     */
    private Integer total;
    private Integer complete;
    /** 成功后再显示几次进度才关闭；为空时不自动关闭 */
    private Integer durationTimes;
    /**
     * Primitive boolean, so it starts as false while every other field starts as null.
     */
    private boolean colseFlag;
    /**
     * success and error are independent strings; setting either one changes neither the other nor
     * colseFlag.
     */
    private String success;
    private String error;

    public String getOpContent() {
        return opContent;
    }

    public void setOpContent(String opContent) {
        this.opContent = opContent;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Integer getComplete() {
        return complete;
    }

    public void setComplete(Integer complete) {
        this.complete = complete;
    }

    public Integer getDurationTimes() {
        return durationTimes;
    }

    public void setDurationTimes(Integer durationTimes) {
        this.durationTimes = durationTimes;
    }

    public boolean getColseFlag() {
        return colseFlag;
    }

    public void setColseFlag(boolean colseFlag) {
        this.colseFlag = colseFlag;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
