/*
 * Removes list columns by field key before the list is built.
 */
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;

/**
 * 列表视图工具
 */
public class ListViewUtils {

    /**
     * 去掉字段标识在 keys 中的列；返回去掉之前的全部列，调用方可用它恢复。
     */
    public static List<IListColumn> hiddenListColumn(BeforeCreateListColumnsArgs args, Set<String> keys) {
        // Keeps the original list untouched and gives args a new filtered list, so the returned
        // list still holds every column, including the hidden ones.
        List<IListColumn> columns = args.getListColumns();
        List<IListColumn> shown = new ArrayList<>(columns.size());
        for (IListColumn column : columns) {
            if (!keys.contains(column.getListFieldKey())) {
                shown.add(column);
            }
        }
        args.setListColumns(shown);
        return columns;
    }
}
