/*
 * Narrows the settle item list by the current app's id against each item's appnum: aca and sca
 * also see cal items, cal and pct see only their own, and sca hides four CH_ITEM numbers. Any
 * other app id adds no filter.
 */
package kd.macc.cad.formplugin.settle;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 结算项目列表
 */
public class SettleItemListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String appId = this.getView().getFormShowParameter().getAppId();

        List<QFilter> qFilters = e.getQFilters();

        if ("aca".equals(appId)) {
            qFilters.add(new QFilter("appnum", "in", new String[]{"aca", "cal"}));
        } else if ("sca".equals(appId)) {
            qFilters.add(new QFilter("appnum", "in", new String[]{"sca", "cal"}));
            qFilters.add(new QFilter("number", "not in", new String[]{"CH_ITEM_004", "CH_ITEM_005", "CH_ITEM_006", "CH_ITEM_007"}));
        } else if ("cal".equals(appId)) {
            qFilters.add(new QFilter("appnum", "=", "cal"));
        } else if ("pct".equals(appId)) {
            qFilters.add(new QFilter("appnum", "=", "pct"));
        }
    }
}
