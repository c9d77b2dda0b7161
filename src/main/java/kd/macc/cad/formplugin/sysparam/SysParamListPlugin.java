/*
 * Limits the system-parameter list to rows whose appnum is "aca" when opened from the aca app; any
 * other app id, including none, shows the "sca" rows.
 */
package kd.macc.cad.formplugin.sysparam;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class SysParamListPlugin extends AbstractListPlugin {


    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //根据工作台点击进入后携带数据中的“应用”过来过滤当前列表
        String appId = this.getView().getFormShowParameter().getAppId();
        List<QFilter> qFilters = e.getQFilters();
        // 非 aca 应用均按 sca 过滤
        if("aca".equals(appId)){
            qFilters.add(new QFilter("appnum", "=", appId));
        }else{
            qFilters.add(new QFilter("appnum", "=", "sca"));
        }
    }
}
