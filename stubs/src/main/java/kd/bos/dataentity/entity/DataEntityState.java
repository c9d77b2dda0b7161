// Stand-in for the host platform: the state of a row: whether it came from the store.
package kd.bos.dataentity.entity;

import standin.Store;

public class DataEntityState {
    private final DynamicObject row;

    DataEntityState(DynamicObject row) {
        this.row = row;
    }

    /** True when the store holds a row with this row's id. */
    public boolean getFromDatabase() {
        Object id = Store.key(row.getPkValue());
        return !Store.isEmptyKey(id) && Store.load(row.getDataEntityType().getName(), id) != null;
    }
}
