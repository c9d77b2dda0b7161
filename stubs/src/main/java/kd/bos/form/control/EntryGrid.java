// Stand-in for the host platform: the grid of an entry: its selected rows and row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PackageDataListener;

public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];
    private final EntryState entryState = new EntryState();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public String getEntryKey() {
        return key;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows;
    }

    /** Selects one row and moves the focus to it. */
    public void selectRows(int row) {
        this.selectRows = new int[]{row};
        if (row >= 0) {
            view.getModel().setEntryCurrentRowIndex(key, row);
        }
    }

    /** Selects the rows and moves the focus to one of them. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        view.getModel().setEntryCurrentRowIndex(key, focusRow);
    }

    /** Where the user's focus is: set when a row is clicked. */
    public EntryState getEntryState() {
        return entryState;
    }

    /** The total of a decimal field over the entry's rows. */
    public java.math.BigDecimal getSum(String field) {
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (kd.bos.dataentity.entity.DynamicObject row : view.getModel().getEntryEntity(key)) {
            java.math.BigDecimal v = row.getBigDecimal(field);
            sum = v == null ? sum : sum.add(v);
        }
        return sum;
    }

    public void setCollapse(boolean collapse) {
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    /** Asked when the view shows the grid's operation columns (metadata "operationColumns"). */
    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public List<PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        rowClickListeners.clear();
        hyperClickListeners.clear();
        packageDataListeners.clear();
    }

    public void setColumnProperty(String column, String property, Object value) {
    }
}
