/*
 * Turns the values selected in one custom filter column of a list's filter panel into cost center
 * ids. The ids are read from the search event, then kept only if bos_costcenter shows they belong
 * to the given accounting org.
 */
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本核算公用方法
 */
public class CadUtils {

    /**
     * 过滤面板某列（如 "costcenter.id"）多选的成本中心中属于核算组织的；该列没有选值时为空表。
     */
    public static List<Long> getMultiCostCentersByFilterName(FilterContainerSearchClickArgs args, String filterName,
                                                             long orgId) {
        List<Object> values = new ArrayList<>();
        // Each entry of the "customfilter" list is a map whose "FieldName" and "Value" lists
        // describe one filter row of the panel.
        List<Map<String, List<Object>>> customFilter = args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (customFilter != null) {
            for (Map<String, List<Object>> entry : customFilter) {
                List<Object> names = entry.get("FieldName");
                // Only the first field name of a row is compared, and every matching row
                // contributes its values, so an id can be collected twice; the IN filter below is
                // unaffected by that.
                if (names != null && filterName.equals(String.valueOf(names.get(0))) && entry.get("Value") != null) {
                    // Values that CadEmptyUtils treats as empty, including "0", are skipped; every
                    // other value must parse as a long.
                    entry.get("Value").stream().filter(v -> !CadEmptyUtils.isEmpty(String.valueOf(v)))
                            .forEach(v -> values.add(Long.parseLong(String.valueOf(v))));
                }
            }
        }
        List<Long> costCenters = new ArrayList<>(values.size());
        // No selection returns an empty list without querying, not every cost center.
        if (values.isEmpty()) {
            return costCenters;
        }
        QFilter filter = new QFilter("id", "in", values);
        // Ids outside the org are dropped by this condition, so the result can be shorter than the
        // selection and follows the query's order.
        filter.and("accountorg", "=", orgId);
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
            costCenters.add(row.getLong("id"));
        }
        return costCenters;
    }
}
