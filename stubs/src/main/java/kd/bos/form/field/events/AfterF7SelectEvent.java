// Stand-in for the host platform: rows were picked in the F7 list of a reference field.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final int currentRowIndex;
    private final ListSelectedRowCollection listSelectedRowCollection;

    public AfterF7SelectEvent(Object source, int currentRowIndex, ListSelectedRowCollection selected) {
        super(source);
        this.currentRowIndex = currentRowIndex;
        this.listSelectedRowCollection = selected;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}
