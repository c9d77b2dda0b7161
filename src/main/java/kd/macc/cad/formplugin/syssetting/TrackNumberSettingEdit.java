/*
 * Form plugin for the track-number setting bill: it limits the F7 pickers for organisation, cost
 * account, material group and attached organisation, and fills default values when a new record is
 * created. On a new record, afterCreateNewData runs initData, which picks the org first, then
 * derives the cost account and the material group standard from it. The track-priority
 * multi-select is kept in a form where "A" is always present and listed first. A filter grid built
 * over sm_salorder holds a data range, which is serialized into filter_tag on save and restored by
 * initPresetFilter.
 */
package kd.macc.cad.formplugin.syssetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.base.PermissionBillPlugin;

public class TrackNumberSettingEdit extends PermissionBillPlugin {
    /**
     * Registers the F7 filters. Each picker except org reads the org currently in the model, and
     * cancels with a tip if no org is chosen yet.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"entryentity"});
        BasedataEdit org = (BasedataEdit)this.getControl("org");
        org.addBeforeF7SelectListener((evt)->{
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // The org picker only offers accounting orgs the user has permission for in this bill
            // and app.
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
            filters.add(new QFilter("id", "in", hasPermAccountOrgIds));
        });
        BasedataEdit costAccount = (BasedataEdit)this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener((evt)->{
            DynamicObject dyOrg = (DynamicObject)getModel().getValue("org");
            if (dyOrg == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TrackNumberSettingEdit_2", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            // The cost-account list is narrowed by a helper filter built from the chosen org id
            // and the app id.
            QFilter filter = StartCostHelper.getEndInitCostAccountIdsFilter(dyOrg.getLong("id"), getView().getFormShowParameter().getAppId());
            param.getListFilterParameter().getQFilters().add(filter);
        });

        BasedataEdit matgrp = (BasedataEdit)this.getControl("matgrp");
        matgrp.addBeforeF7SelectListener((evt) -> {
            DynamicObject dyOrg = (DynamicObject)this.getModel().getValue("org");
            if (dyOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TrackNumberSettingEdit_2", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
            } else {
                DynamicObject matGrpStd = (DynamicObject)this.getModel().getValue("matgrpstd");
                if (matGrpStd == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "TrackNumberSettingEdit_3", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                } else {
                    List<Long> orgIds = new ArrayList(1);
                    orgIds.add(Long.valueOf(dyOrg.getLong("id")));
                    // Asks the bd master-data service for a filter on the material groups of
                    // bd_material that the single org may use under the chosen standard. The cast
                    // assumes the service returns a QFilter.
                    QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgIds, matGrpStd.getPkValue(), true});
                    ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                    List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                    qFilters.add(serviceResponse);
                    // Groups already used in entryentityupdate rows are excluded below, so the
                    // same group cannot be picked twice. Rows with no group are skipped.
                    DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentityupdate");
                    Set<Long> ids  = new HashSet(10);

                    for(DynamicObject dynamicObject : dynamicObjects) {
                        DynamicObject obj = dynamicObject.getDynamicObject("matgrp");
                        if (obj != null) {
                            ids.add(obj.getLong("id"));
                        }
                    }

                    if (ids.size() > 0) {
                        qFilters.add(new QFilter("id", "not in", ids));
                    }

                    // useOrgs and groupStandard go to the list as custom params, replacing any
                    // earlier custom params, and F7 click-by-filter is turned off.
                    Map<String, Object> params = new HashMap(2);
                    params.put("useOrgs", orgIds);
                    listShowParameter.setCustomParams(params);
                    listShowParameter.setCustomParam("groupStandard", matGrpStd.getPkValue());
                    listShowParameter.setF7ClickByFilter(false);
                }
            }
        });
        MulBasedataEdit attachorg = (MulBasedataEdit)this.getControl("attachorg");
        attachorg.addBeforeF7SelectListener((evt)->{
            DynamicObject dyOrg = (DynamicObject)this.getModel().getValue("org");
            if (dyOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TrackNumberSettingEdit_2", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
            } else {
                Long orgId = dyOrg.getLong("id");
                // Multi-factory orgs get the orgs that getAllToOrg returns for "10" to "05". Other
                // orgs get their subordinates under "10". The matching orgFuncId custom param is
                // passed to the list.
                boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                QFilter filter = null;
                if (isOrgEnableMultiFactory) {
                    List<Long> storeOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "05", orgId, false);
                    filter = new QFilter("id", "in", storeOrgIds);
                    listShowParameter.setCustomParam("orgFuncId", "05");
                } else {
                    List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("10", Collections.singletonList(orgId), false);
                    if (CadEmptyUtils.isEmpty(orgIds)) {
                        // An empty subordinate list becomes an id = -1 filter instead of an "in"
                        // over an empty list.
                        filter = new QFilter("id", "=", -1L);
                    } else {
                        filter = new QFilter("id", "in", orgIds);
                    }

                    listShowParameter.setCustomParam("orgFuncId", "10");
                }

                listShowParameter.getListFilterParameter().getQFilters().add(filter);
            }
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.bindDataRange();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initData();
    }

    /**
     * Runs after data binding. The org cannot be edited on this form. The dirty flag is cleared so
     * that values set while binding do not count as user edits.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initPresetFilter();
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"org"});
        this.getModel().setDataChanged(false);
        // The track-priority field is shown only when the lovolPrioPrice parameter is 1. It
        // defaults to 0, so the field is hidden when the parameter is missing.
        int lovolPrioPrice = CadBgParamUtils.getCadParamForInt("lovolPrioPrice", 0);
        if (lovolPrioPrice != 1) {
            this.getView().setVisible(false,new String[]{"trackpriority"});
        }
    }

    /**
     * Keeps trackpriority valid. An empty value or ",," is left alone. A value without "A" is
     * rolled back to the old value, with a tip. Otherwise the value is rebuilt with "A" first.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("trackpriority".equals(name)) {
            String oldValue = (String)e.getChangeSet()[0].getOldValue();
            String newValue = (String)e.getChangeSet()[0].getNewValue();
            if (!CadEmptyUtils.isEmpty(newValue) && !",,".equals(newValue)) {
                // beginInit/endInit wrap the setValue calls so that writing the field back does
                // not fire this handler again.
                this.getModel().beginInit();
                if (!newValue.contains("A")) {
                    this.getModel().setValue("trackpriority", oldValue);
                    this.getView().updateView("trackpriority");
                    this.getView().showTipNotification(ResManager.loadKDString("取物料+配置号+跟踪号成本需默认勾选。", "TrackNumberSettingEdit_4", "macc-cad-formplugin", new Object[0]));
                } else {
                    List<String> keys = new ArrayList(5);
                    // Values are comma-wrapped, so the first and last characters are stripped
                    // before splitting. For example, ",B,A,C," becomes "B,A,C", then keys [A,B,C],
                    // written back as ",A,B,C,".
                    String[] split = newValue.substring(1, newValue.length() - 1).split(",");
                    keys.add("A");
                    for(int i = 0; i < split.length; ++i) {
                        if (!"A".equals(split[i])) {
                            keys.add(split[i]);
                        }
                    }
                    // The joiner's prefix and suffix restore the leading and trailing commas of
                    // the stored form.
                    StringJoiner stringJoiner = new StringJoiner(",", ",", ",");
                    for (String key : keys) {
                        stringJoiner.add(key);
                    }
                    this.getModel().setValue("trackpriority", stringJoiner.toString());
                    this.getView().updateView("trackpriority");
                }
                this.getModel().endInit();
            }
        }
    }
    /**
     * Points the filter grid at the sm_salorder entity and offers all of that entity's filterable
     * columns.
     */
    protected void bindDataRange() {
        MainEntityType srcMainType = EntityMetadataCache.getDataEntityType("sm_salorder");
        EntityTypeUtil helper = new EntityTypeUtil();
        List<Map<String, Object>> cols = helper.getFilterColumns(srcMainType);
        FilterGrid filtergrid = (FilterGrid)this.getView().getControl("filtergrid");
        filtergrid.setEntityNumber(srcMainType.getName());
        filtergrid.setFilterColumns(cols);
    }

    /**
     * Before a save, the current filter grid condition is copied into the data entity so that it
     * is stored with the record.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch(operateKey) {
            case "save":
                this.dataRangeSave();
            default:
        }
    }

    private void dataRangeSave() {
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        // The FilterCondition is stored as JSON text in filter_tag, the same format
        // initPresetFilter parses back.
        String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        this.getModel().getDataEntity().set("filter_tag", filterString);
    }

    /**
     * Fills defaults for a new record. The chosen org drives the cost account, so the org must be
     * set first.
     */
    private void initData() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object org = fsp.getCustomParam("org");
        // An org passed in the show parameters wins, unless it is empty or the string "0".
        if (!StringUtils.isEmpty(org) && !"0".equals(org)) {
            this.getModel().setValue("org", org);
        } else {
            DynamicObject orgObj = (DynamicObject)this.getModel().getValue("org");
            if (orgObj == null) {
                List<Long> permCalOrgIds = OrgHelper.getHasPermAccountOrgIds("cad_tracknumber_setting", getView().getFormShowParameter().getAppId());
                long orgId = RequestContext.get().getOrgId();
                // Otherwise the session's org is used if the user may access it. If not, the
                // permitted org that comes first by number is used. With no permitted orgs, org
                // stays empty.
                if (permCalOrgIds.contains(orgId)) {
                    this.getModel().setValue("org", orgId);
                } else if (!CadEmptyUtils.isEmpty(permCalOrgIds)) {
                    List<Long> orgIds = OrgHelper.getOrgOrderByNumber(permCalOrgIds);
                    this.getModel().setValue("org", orgIds.get(0));
                }
            }
        }

        DynamicObject dyOrg = (DynamicObject)this.getModel().getValue("org");
        if (dyOrg == null) {
            this.getModel().setValue("costaccount", null);
        } else {
            // The cost account comes from the org and the app id. With no org, it is cleared.
            Long mainAccountId = OrgHelper.getCostAccountByOrg(dyOrg.getLong("id"), getView().getFormShowParameter().getAppId());
            this.getModel().setValue("costaccount", mainAccountId);
        }

        this.setDefaultMatGrpStd();
//        给“供应组织”字段赋默认值“供应组织”
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentityupdate");
        // Each entry row whose default-org text is empty in the current locale gets the localized
        // "供应组织" text. beginInit keeps these writes from firing change events.
        this.getModel().beginInit();
        for (int i = 0;i < entrys.size();i++){
            OrmLocaleValue defaultOrg = (OrmLocaleValue) ((DynamicObject) entrys.get(i)).get("defaultorg");
            String language = Lang.get().getLocale().toString();
            if(CadEmptyUtils.isEmpty(defaultOrg.get(language))){
                this.getModel().setValue("defaultorg", ResManager.loadKDString("供应组织", "TrackNumberSettingEdit_5", "macc-cad-formplugin", new Object[0]), i);
            }
        }
        this.getModel().endInit();

    }

    /**
     * Restores the data-range filter grid from filter_tag when the record has one. A new record
     * with no saved filter gets a fixed preset condition on billstatus instead. Records that are
     * not new are left empty.
     */
    public void initPresetFilter() {
        String filter = (String)this.getModel().getDataEntity().get("filter_tag");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(filter)) {
            FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(filter, FilterCondition.class);
            FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergrid");
            filterGrid.SetValue(filterCondition);
        } else {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW.equals(status)) {
                FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString("{\"filterRow\":[{\"id\":\"37TGY2EUXI5T\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"billstatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"37TGY2EUTCL9\",\"value\":\"C\"}],\"baseDataIds\":[]}],\"forList\":false}", FilterCondition.class);
                FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergrid");
                filterGrid.SetValue(filterCondition);
            }
        }
    }

    /**
     * Defaults the material group standard to one with status C that is enabled. Ordering by
     * ispreset desc with a limit of 1 prefers the preset standard. If none matches, the field is
     * set to null.
     */
    private void setDefaultMatGrpStd() {
        QFilter[] filters = new QFilter[]{new QFilter("status", "=", "C"), new QFilter("enable", "=", Boolean.TRUE)};
        DynamicObjectCollection matGrpStds = QueryServiceHelper.query("bd_materialgroupstandard", "id", filters, "ispreset desc", 1);
        this.getModel().setValue("matgrpstd", matGrpStds.isEmpty() ? null : ((DynamicObject)matGrpStds.get(0)).getLong("id"));
    }

}
