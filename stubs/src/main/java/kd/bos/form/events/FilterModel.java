// Stand-in for the host platform: the values selected in a list's filter panel.
package kd.bos.form.events;

import java.util.Map;

public class FilterModel {
    private final Map<String, Object> selectedValues;

    public FilterModel(Map<String, Object> selectedValues) {
        this.selectedValues = selectedValues;
    }

    /** The first selected value by field name, e.g. "org.id". */
    public Map<String, Object> getSelectedValues() {
        return selectedValues;
    }
}
