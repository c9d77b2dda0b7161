// Stand-in for the host platform: a column of the list's common (quick) filter panel.
package kd.bos.filter;

import java.util.List;
import java.util.Map;

public class CommonFilterColumn extends FilterColumn {
    /** The panel's current values by column field name (the host keeps them here; callers read it by reflection). */
    private Map<String, List<Object>> commonFilters;

    public void setCommonFilters(Map<String, List<Object>> commonFilters) {
        this.commonFilters = commonFilters;
    }
}
