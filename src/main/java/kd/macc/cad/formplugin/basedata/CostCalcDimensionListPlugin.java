/*
 * Filters the cost-dimension list by the application it is opened from. For each known application
 * id, a fixed set of dimension record ids taken from `CostDimensionConstant` is excluded with an
 * `id not in` filter; any other application sees every record.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.constants.CostDimensionConstant;

/**
 *制造成本维度将对应应用标识的维度过滤出来
 */
public class CostCalcDimensionListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String appId = getView().getFormShowParameter().getAppId();
        List<QFilter> qFilters = e.getQFilters();
        // "sca" excludes five ids, "aca" two, "eca" four and "pct" five. Each case builds its own
        // set and adds a single `not in` filter to the event's filter list.
        switch (appId) {
            case "sca":
                Set<Long> numberSet = new HashSet<>();
                numberSet.add(CostDimensionConstant.SO_ID);
                numberSet.add(CostDimensionConstant.PZ_FL_ID);
                numberSet.add(CostDimensionConstant.SW_ID);
                numberSet.add(CostDimensionConstant.SP_ID);
                numberSet.add(CostDimensionConstant.CP_PER_ID);
                QFilter filter = new QFilter("id","not in",numberSet);
                qFilters.add(filter);
                break;
            // `numberSet` and `filter` are declared in the "sca" case and reassigned here, because
            // switch cases share one scope.
            case "aca":
                numberSet = new HashSet<>();
                numberSet.add(CostDimensionConstant.CP_PER_ID);
                numberSet.add(CostDimensionConstant.SW_ID);
                filter = new QFilter("id","not in",numberSet);
                qFilters.add(filter);
                break;
            case "eca":
                numberSet = new HashSet<>();
                numberSet.add(CostDimensionConstant.RO_ID);
                numberSet.add(CostDimensionConstant.SO_ID);
                numberSet.add(CostDimensionConstant.PZ_FL_ID);
                numberSet.add(CostDimensionConstant.CP_PER_ID);
                filter = new QFilter("id","not in",numberSet);
                qFilters.add(filter);
                break;
            case "pct":
                numberSet = new HashSet<>();
                numberSet.add(CostDimensionConstant.RO_ID);
                numberSet.add(CostDimensionConstant.SO_ID);
                numberSet.add(CostDimensionConstant.PZ_FL_ID);
                numberSet.add(CostDimensionConstant.CP_PER_ID);
                numberSet.add(CostDimensionConstant.SW_ID);
                filter = new QFilter("id","not in",numberSet);
                qFilters.add(filter);
                break;
            // Applications not listed here get no extra filter, so every dimension record stays
            // visible.
            default:
                break;

        }

    }
}
