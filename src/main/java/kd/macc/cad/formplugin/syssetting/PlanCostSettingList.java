/*
 * List of plan cost settings. The filter panel's org picker offers only the accounting orgs the
 * user is permitted for, and rows are limited to cost accounts of those orgs, which
 * CostAccountHelper looks up for the app. In the sca app the cost-type number and name columns are
 * hidden. The constructor points the inherited ORG_FIELD at "org".
 */
package kd.macc.cad.formplugin.syssetting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.formplugin.costobject.BaseCostObjectListPlugin;

public class PlanCostSettingList extends BaseCostObjectListPlugin {

    public PlanCostSettingList() {

        // Sets the inherited ORG_FIELD to this entity's org field key.
        this.ORG_FIELD = "org";
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {

        super.filterContainerBeforeF7Select(e);
        String fieldName = e.getFieldName();
        // Prefix match, so every filter field whose name starts with "org" gets the permission
        // filter.
        if (fieldName.startsWith("org")) {        //核算组织
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            e.getQfilters().add(new QFilter("id", "in", hasPermAccountOrgIds));
        }
    }


    /**
     * 过滤某范围设置表的主数据
     */
    public void setFilter(SetFilterEvent e) {

        super.setFilter(e);
        // 根据核算组织得到主账簿
        List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        // Copies the Long ids into a List<Object> because getCostAccounts takes that type.
        List<Object> orgIds = new ArrayList<>(10);
        orgIds.addAll(hasPermAccountOrgIds);
        List<Long> costAccounts = CostAccountHelper.getCostAccounts(orgIds, Boolean.TRUE, getAppId());

        //设置数据范围过滤主数据，当前只需要按成本账簿设置
        e.getQFilters().add(new QFilter("costaccount", "in", costAccounts));
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        super.beforeCreateListColumns(args);
        // Only sca hides the two columns; any other app id keeps them.
        if("sca".equals(this.getView().getFormShowParameter().getAppId())){
            Set<String> hiddenKeys = new HashSet<>(2);
            hiddenKeys.add("costtype.number");
            hiddenKeys.add("costtype.name");
            ListViewUtils.hiddenListColumn(args, hiddenKeys);
        }
    }



}
