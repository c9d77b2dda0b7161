// Stand-in for the host platform: the grid of a list: its rows and the selected ones.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return ((IListView) view).getCurrentListAllRowCollection();
    }

    public String getEntityId() {
        return ((IListView) view).getBillFormId();
    }

    public void refresh() {
        view.refresh();
    }

    public void clearSelection() {
        ((IListView) view).clearSelection();
    }

    public void setCellFieldValue(String field, int row, Object value) {
        ((standin.ListView) view).setCell(field, row, value);
    }

    /** The entry a list shows rows of (the definition's "listEntry"); null for a list of bills (header rows). */
    public String getEntryEntity() {
        return ((standin.ListView) view).meta().json.getString("listEntry");
    }
}
