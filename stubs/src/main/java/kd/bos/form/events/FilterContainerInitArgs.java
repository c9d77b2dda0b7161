// Stand-in for the host platform: a list's filter panel is built; plug-ins set options and defaults, add or remove columns.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        super(filterContainerInitEvent.getSource());
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return filterContainerInitEvent.getCommonFilterColumns();
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return filterContainerInitEvent.getSchemeFilterColumns();
    }

    /** The common column of a field name, e.g. "org.name"; null if the panel has none. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : getCommonFilterColumns()) {
            if (fieldName.equals(c.getFieldName())) {
                return c;
            }
        }
        return null;
    }

    /** A common column joins the common panel, any other the scheme panel. */
    public void addFilterColumn(FilterColumn column) {
        (column instanceof CommonFilterColumn ? getCommonFilterColumns() : getSchemeFilterColumns()).add(column);
    }
}
