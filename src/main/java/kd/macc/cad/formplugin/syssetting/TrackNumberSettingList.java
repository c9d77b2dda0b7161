/*
 * List plugin for the track-number settings. It tells the base cost-object list that "org" is its
 * organisation field, limits org filter pickers to accounting orgs the user has permission for,
 * and hides the track-priority column under the same parameter rule the edit form uses.
 */
package kd.macc.cad.formplugin.syssetting;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.formplugin.costobject.BaseCostObjectListPlugin;

public class TrackNumberSettingList extends BaseCostObjectListPlugin {
    /**
     * ORG_FIELD names the field that the base list plugin treats as the organisation.
     */
    public TrackNumberSettingList() {
        this.ORG_FIELD="org";
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String fieldName = e.getFieldName();
        // Covers every filter field whose name begins with "org", not only the exact "org" field.
        if(fieldName.startsWith("org")){
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            e.getQfilters().add(new QFilter("id", "in", hasPermAccountOrgIds));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // The column is hidden unless lovolPrioPrice is 1, which matches afterBindData on the edit
        // form.
        int lovolPrioPrice = CadBgParamUtils.getCadParamForInt("lovolPrioPrice", 0);
        if (lovolPrioPrice != 1) {
            Set<String> hiddenKeys = new HashSet(1);
            hiddenKeys.add("trackpriority");
            ListViewUtils.hiddenListColumn(args, hiddenKeys);
        }
    }

}
