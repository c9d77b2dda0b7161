/*
 * Guards the group cost setting list. Opening is refused unless a gray-release license for the
 * "cad_grpcostsetting" feature is present. The "new" button is blocked when no accounting org is
 * cached or when the group ledger mode is not set up in inventory accounting. When no org is
 * cached, list rows are limited to accounting orgs the user has permission on; the org cache comes
 * from the inherited getOrgCache.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.List;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;

public class GrpCostSettingList extends BaseOrgAndCostAccountListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // A null result is handled the same way as a missing license. Cancelling the open and
        // passing the notice form's parameters shows the license notice as a modal dialog instead
        // of this list.
        LicenseCheckResult result=LicenseGrayServiceHelper.checkGrayLicense("cad_grpcostsetting");
        if(null == result || !result.getHasLicense()){
            e.setCancel(true);
            FormShowParameter licCheckLogShowParam = new FormShowParameter();
            licCheckLogShowParam.setFormId("lic_licchecknotice");
            licCheckLogShowParam.getOpenStyle().setShowType(ShowType.Modal);
            licCheckLogShowParam.setCustomParam("cancelmessage", ResManager.loadKDString("没有灰度特性许可。", "GrpCostSettingList_3", "macc-cad-formplugin", new Object[0]));
            e.setCancelFormShowParameter(licCheckLogShowParam.toString());
        }
    }

    @Override
    public void addItemClickListeners(String... keys) {
        super.addItemClickListeners(keys);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        switch (operationKey){
            case "new":{
                List<Object> orgCache = getOrgCache();
                // The org is the first cached entry as a string, or "0" when the cache is null or
                // empty; only that string is tested below.
                String org = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
                if (CadEmptyUtils.isEmpty(org)) {
                    this.getView().showTipNotification(ResManager.loadKDString("核算组织为空，不能新增。", "GrpCostSettingList_2", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                } else {
                    // t1 is a flag and t2 a string for the group cost calculation setting; a false
                    // flag or an empty string cancels the new operation and shows a tip.
                    Tuple2<Boolean, String> grpCostCalSetInfo = GroupCostHelper.getGrpCostCalSetInfo();
                    if (!((Boolean) grpCostCalSetInfo.t1).booleanValue() || CadEmptyUtils.isEmpty((String) grpCostCalSetInfo.t2)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先在存货核算模块维护集团账模式。", "GrpCostSettingList_1", "macc-cad-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<Object> orgCache = getOrgCache();
        // This uses the same org derivation as beforeItemClick, so both methods agree on whether
        // an org is present.
        String org = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
        if(CadEmptyUtils.isEmpty(org)){
            // With no org, rows are restricted to the accounting orgs the user has permission on
            // for this bill entity and app, rather than left unfiltered.
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), getView().getFormShowParameter().getAppId());
            QFilter orgIdsFilter = new QFilter("org.id", "in", hasPermAccountOrgIds);
            e.getQFilters().add(orgIdsFilter);
        }


    }

}
