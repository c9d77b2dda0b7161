// Stand-in for the host platform: the state of a row: whether it came from the store.
package kd.bos.dataentity.entity;

import standin.Store;
import standin.Values;

public class DataEntityState {
    private final DynamicObject row;

    DataEntityState(DynamicObject row) {
        this.row = row;
    }

    /** True when the store holds a row with this row's id. */
    public boolean getFromDatabase() {
        Long id = Values.toLong(row.getPkValue());
        return id != null && id != 0L && Store.load(row.getDataEntityType().getName(), id) != null;
    }
}
