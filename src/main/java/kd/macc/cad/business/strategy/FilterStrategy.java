/*
 * A column strategy that rejects any property whose name appears in a given list, with the list
 * copied into a hash set for lookups.
 */
package kd.macc.cad.business.strategy;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 排除已选列的策略：字段标识在已选列中的不再列出。
 */
public class FilterStrategy implements IColsSelectStrategy {

    private final Set<String> existCols;

    /**
     * Copies the list, so later changes to the caller's list do not affect this filter; duplicates
     * collapse, and a null list throws NullPointerException.
     */
    public FilterStrategy(List<String> existCols) {
        this.existCols = new HashSet<>(existCols);
    }

    @Override
    public boolean isSelectable(IDataEntityProperty property) {
        // Matches on the bare property name only, so an entry field that shares a name with a
        // listed header field is excluded too.
        return !existCols.contains(property.getName());
    }
}
