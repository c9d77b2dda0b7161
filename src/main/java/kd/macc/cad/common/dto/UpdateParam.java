/*
 * Carries a cost update's source cost type, task id, operation mode and chosen check items as
 * plain mutable fields with no validation.
 */
package kd.macc.cad.common.dto;

import java.util.Set;

/**
 * 成本更新参数（页面间以 JSON 传递）。
 */
public class UpdateParam {

    /** 源成本类型 */
    private Long srcCostTypeId;
    /** 任务记录 */
    private Long taskId;
    /** 操作方式："1" 只做合法性检查 */
    private String opMode;
    /** 要做的合法性检查项 */
    private Set<Long> checkItemIds;

    public Long getSrcCostTypeId() {
        return srcCostTypeId;
    }

    public void setSrcCostTypeId(Long srcCostTypeId) {
        this.srcCostTypeId = srcCostTypeId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * The mode is a String code, so compare it to "1" with equals rather than ==.
     */
    public String getOpMode() {
        return opMode;
    }

    public void setOpMode(String opMode) {
        this.opMode = opMode;
    }

    /**
     * Returns the stored set itself, possibly null, so the caller can change the same set.
     */
    public Set<Long> getCheckItemIds() {
        return checkItemIds;
    }

    public void setCheckItemIds(Set<Long> checkItemIds) {
        this.checkItemIds = checkItemIds;
    }
}
