// Stand-in for the host platform: the selected (or all) rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    /** The bills' ids, each once. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            ids.add(row.getPrimaryKeyValue());
        }
        return ids.toArray();
    }

    public Object[] getEntryPrimaryKeyValues() {
        Set<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            ids.add(row.getEntryPrimaryKeyValue());
        }
        return ids.toArray();
    }

    /** One row per bill: the first row of each bill. */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection bills = new ListSelectedRowCollection();
        Set<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            if (ids.add(row.getPrimaryKeyValue())) {
                bills.add(row);
            }
        }
        return bills;
    }
}
