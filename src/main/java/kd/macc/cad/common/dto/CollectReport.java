/*
 * Mutable tally for one collection run: a row counter that callers add to and an append-only list
 * of messages.
 */
package kd.macc.cad.common.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次归集的报告：读到的源单行数与归集中的提示。
 */
public class CollectReport {

    private int srcRowCount;

    private final List<String> messages = new ArrayList<>();

    public int getSrcRowCount() {
        return srcRowCount;
    }

    /**
     * Adds rather than replaces, so counts accumulate: 120 then 30 gives 150. A negative count
     * lowers the total, and int overflow wraps around.
     */
    public void addSrcRowCount(int count) {
        srcRowCount += count;
    }

    /**
     * Returns the stored list itself, so callers can add to it or clear it directly.
     */
    public List<String> getMessages() {
        return messages;
    }

    public void addMessage(String message) {
        messages.add(message);
    }
}
