/*
 * Restricts and reacts to the fields of a cost center allocation standard bill. registerListener
 * hooks beforeF7Select onto five base data fields. Each lookup then gets filters built from the
 * header org, the material group standard or the app id, or is cancelled with a tip while the org
 * or standard is still empty. afterBindData seeds org, cost account and appnum from the show
 * parameters, then locks each entry row to a material or a material group. propertyChanged repeats
 * that lock per row, and clears every row's material group when the standard changes.
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * <h1>成本中心分配标准编辑插件</h1>
 */
public class CostCenterAllocStandardEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Registers this plugin as the lookup listener for the costaccount, costcenter, material,
     * materialgroup and costdriver controls; a field added here gets no filters unless
     * beforeF7Select also gets a matching case.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit costAccount = (BasedataEdit) this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);
        BasedataEdit costCenter = (BasedataEdit) this.getControl("costcenter");
        costCenter.addBeforeF7SelectListener(this);
        BasedataEdit material = (BasedataEdit) this.getControl("material");
        material.addBeforeF7SelectListener(this);
        BasedataEdit materialGroup = (BasedataEdit) this.getControl("materialgroup");
        materialGroup.addBeforeF7SelectListener(this);
        BasedataEdit costDriver = (BasedataEdit) this.getControl("costdriver");
        costDriver.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name picks the branch, and filters are appended to the lookup list's own
        // QFilter list, alongside any filters already on it.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter para = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = para.getListFilterParameter().getQFilters();
        switch (name) {
            case "costaccount":
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // The cost account lookup needs the org, so with no org the lookup is cancelled
                // and a tip is shown instead.
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CostCenterAllocStandardEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // The helper's filter value may be a Set of ids or a single Long; both forms
                    // are unpacked into one list, so the final filter is always an id-in list.
                    QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnableQfilterByOrg(org.getLong("id"), null, this.getView().getFormShowParameter().getAppId());
                    enabledCostAccountIdsFilter.getValue();
                    Object filterValue = enabledCostAccountIdsFilter.getValue();
                    List<Long> costAccountList = new ArrayList(10);
                    if (filterValue instanceof Set) {
                        Set<Long> cosuAccounts = (Set) filterValue;
                        for (Long costAccountId : cosuAccounts) {
                            // Keeps an account unless isGroupCostAccount or isCropGroupCostAccount
                            // is true and isEliminPrice is also true; this negated form matches
                            // the test in the single-id branch below.
                            if ((!GroupCostHelper.isGroupCostAccount(costAccountId) && !GroupCostHelper.isCropGroupCostAccount(costAccountId) || !GroupCostHelper.isEliminPrice(costAccountId))) {
                                costAccountList.add(costAccountId);
                            }
                        }
                    } else if (filterValue instanceof Long) {
                        Long costAccountId = (Long) filterValue;
                        costAccountList.add(costAccountId);
                        // The single id is added first and removed again under the same test, so
                        // the list ends up empty or holds just that id.
                        if ((GroupCostHelper.isGroupCostAccount(costAccountId) || GroupCostHelper.isCropGroupCostAccount(costAccountId)) &&
                                GroupCostHelper.isEliminPrice(costAccountId)) {
                            costAccountList.remove(costAccountId);
                        }
                    }
                    // If the helper value is neither a Set nor a Long, or every account was
                    // dropped, this adds an id-in filter over an empty list.
                    qFilters.add(new QFilter("id", "in", costAccountList));
                }
                break;
            case "costcenter":
                DynamicObject orgAcc = (DynamicObject) this.getModel().getValue("org");
                if (orgAcc == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CostCenterAllocStandardEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // Cost centers are limited by the helper's filter for this org, and rows whose
                    // orgduty is 4 or 5 are excluded.
                    qFilters.add(CostCenterHelper.getCostCenterFilter(orgAcc.getLong("id"), null, null, null));
                    qFilters.add(new QFilter("orgduty", "!=", 4L));
                    qFilters.add(new QFilter("orgduty", "!=", 5L));
                }
                break;
            case "material":
                DynamicObject orgMaterial = (DynamicObject) this.getModel().getValue("org");
                if (orgMaterial == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CostCenterAllocStandardEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // Applies the platform's base data filter for bd_material under the selected
                    // org.
                    QFilter qfMat = BaseDataServiceHelper.getBaseDataFilter("bd_material", Long.valueOf(orgMaterial.getLong("id")));
                    qFilters.add(qfMat);
                }
                break;
            case "materialgroup":
                DynamicObject orgMaterialGroup = (DynamicObject) this.getModel().getValue("org");
                DynamicObject materialGroupStandard = (DynamicObject) this.getModel().getValue("materialgroupstandard");
                // Both the org and the material group standard must be set; the org is checked
                // first, so with both empty only the org tip appears.
                if (orgMaterialGroup == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CostCenterAllocStandardEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else if (materialGroupStandard == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "CostCenterAllocStandardEditPlugin_1", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    List<Long> orgList = new ArrayList();
                    orgList.add(orgMaterialGroup.getLong("id"));
                    // Asks the bd service getGroupByOrgs for bd_material groups of this one org,
                    // casts the reply to a QFilter, and then narrows groups to the header's chosen
                    // standard.
                    QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgList, null, true});
                    qFilters.add(serviceResponse);
                    qFilters.add(new QFilter("standard", "=", materialGroupStandard.getPkValue()));
                }
                break;
            case "costdriver":
                // No org check here: the lookup takes every COSTCENTER driver, or system
                // COSTOBJECT drivers other than MFT_STOCK_BASEQTY_ACA, and in both cases only
                // those whose appnum matches the current app.
                QFilter filter1 = new QFilter("allocclass", "=", "COSTCENTER");
                QFilter filter2 = (new QFilter("issys", "=", true)).and("allocclass", "=", "COSTOBJECT").and("id", "not in", new Long[]{CostDriverIdConstant.MFT_STOCK_BASEQTY_ACA});
                QFilter appFilter = new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId());
                qFilters.add(filter1.or(filter2));
                qFilters.add(appFilter);
        }

    }

    /**
     * Show-parameter values are written after binding, so they override the bound org and cost
     * account; appnum is filled only while empty, so a saved bill keeps its own value.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String org = (String) formShowParameter.getCustomParam("orgId");
        if (org != null) {
            this.getModel().setValue("org", org);
        }

        String costAccount = (String) formShowParameter.getCustomParam("costAccountId");
        if (costAccount != null) {
            this.getModel().setValue("costaccount", costAccount);
        }

        if (this.getModel().getValue("appnum") == null) {
            this.getModel().setValue("appnum", this.getView().getFormShowParameter().getAppId());
        }

        this.setMaterialFieldEnable();
    }

    private void setMaterialFieldEnable() {
        DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue("entryentity");
        if (!CadEmptyUtils.isEmpty(collection)) {
            for (int i = 0; i < collection.size(); ++i) {
                this.setMaterialFieldEnable(i, (DynamicObject) collection.get(i));
            }
        }
    }

    /**
     * Keeps a row to either a material with its auxpty or a material group. With both empty, all
     * three fields are open. With a material set, material and auxpty stay open and materialgroup
     * is locked. With only a group set, material and auxpty are locked. auxpty is cleared whenever
     * the row has no material.
     */
    private void setMaterialFieldEnable(int index, DynamicObject entry) {
        DynamicObject material = entry.getDynamicObject("material");
        DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
        if (CadEmptyUtils.isEmpty(material) && CadEmptyUtils.isEmpty(materialGroup)) {
            this.getView().setEnable(Boolean.TRUE, index, new String[]{"material", "auxpty", "materialgroup"});
            this.getModel().setValue("auxpty", (Object) null, index);
        } else {
            boolean materialNotEmpty = !CadEmptyUtils.isEmpty(material);
            this.getView().setEnable(materialNotEmpty, index, new String[]{"material", "auxpty"});
            this.getView().setEnable(!materialNotEmpty, index, new String[]{"materialgroup"});
            if (!materialNotEmpty) {
                this.getModel().setValue("auxpty", (Object) null, index);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so the row index is that of the first
        // changed row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            case "material":
            case "materialgroup":
                // Re-runs the lock for that row alone; for example, picking a group on row 2 locks
                // material and auxpty on row 2 and clears its auxpty.
                this.setMaterialFieldEnable(rowIndex, this.getModel().getEntryRowEntity("entryentity", rowIndex));
                break;
            case "materialgroupstandard":
                // Groups are filtered by the standard in beforeF7Select, so groups picked under
                // the old standard are cleared from every row.
                this.clearEntryMaterialGroup();
        }

    }

    private void clearEntryMaterialGroup() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
        if (!CadEmptyUtils.isEmpty(collection)) {
            for (int i = 0; i < collection.size(); ++i) {
                this.getModel().setValue("materialgroup", (Object) null, i);
            }
        }
    }
}
