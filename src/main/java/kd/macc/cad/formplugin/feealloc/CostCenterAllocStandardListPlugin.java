/*
 * Narrows the cost center allocation standard list to the current app, and turns a billstatus
 * filter into an effective-date test against the current time.
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.Date;
import java.util.Iterator;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * <h1>成本中心分配标准列表插件</h1>
 */
public class CostCenterAllocStandardListPlugin extends BaseOrgAndCostAccountListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
        e.getQFilters().add(this.getDateFilter(e));
    }

    private QFilter getDateFilter(SetFilterEvent e) {
        // Each billstatus filter with a String value is removed and replaced by a date test; "1"
        // means effective and any other string means expired, and if several appear the last one
        // decides.
        Iterator iterator = e.getQFilters().iterator();
        Boolean effect = null;

        while (iterator.hasNext()) {
            QFilter filter = (QFilter) iterator.next();
            if ("billstatus".equals(filter.getProperty()) && filter.getValue() instanceof String) {
                effect = "1".equals(filter.getValue());
                iterator.remove();
            }
        }

        QFilter dateFilter = null;
        // With no billstatus filter this returns null, which setFilter still adds to the list.
        if (effect == null) {
            return dateFilter;
        } else {
            Date date = new Date();
            // Effective means effectdate is on or before now and expdate is on or after now or
            // empty; expired means expdate is set and on or before now.
            if (effect) {
                dateFilter = (new QFilter("effectdate", "<=", date))
                        .and(new QFilter("expdate", ">=", date).or(new QFilter("expdate", "is null", null)));
            } else {
                dateFilter = (new QFilter("expdate", "<=", date))
                        .and(new QFilter("expdate", "is not null", null));
            }

            return dateFilter;
        }
    }
}
