/*
 * Input bean for starting a settlement: the query scheme id, whether the cost accounts run one
 * after another, the cost account ids and the ordered execution items.
 */
package kd.macc.cad.business.settle.model;

import java.util.List;

/**
 * 发起结账的方案：成本账簿与执行项。
 */
public class SettleScheme {

    /** 查询方案（cad_query_scheme）id */
    private Long schemeId;
    /** 多个成本账簿依次执行（前一个账簿结束后才开始下一个） */
    private boolean seqexec;
    /**
     * Ids of the cost accounts to settle; null until set.
     */
    private List<Long> costaccountIds;
    /**
     * Execution items in step and row order. Each parallel flag is read against the row before it,
     * so reordering this list changes which items run together.
     */
    private List<SettleTask> tasks;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public boolean isSeqexec() {
        return seqexec;
    }

    public void setSeqexec(boolean seqexec) {
        this.seqexec = seqexec;
    }

    public List<Long> getCostaccountIds() {
        return costaccountIds;
    }

    public void setCostaccountIds(List<Long> costaccountIds) {
        this.costaccountIds = costaccountIds;
    }

    public List<SettleTask> getTasks() {
        return tasks;
    }

    public void setTasks(List<SettleTask> tasks) {
        this.tasks = tasks;
    }
}
