/*
 * Edit form for a plan cost setting: accounting org, cost account, a cost type used only in the
 * aca app, and a filter grid over manufacturing-order fields whose condition is stored as JSON in
 * filter_tag. The F7 listeners chain the pickers: the cost account needs an org, and the cost type
 * needs a cost account and must have type "2" and the currency of that account's calc policy. New
 * data gets a default org and its cost account. On bind the grid is rebuilt and filled from
 * filter_tag, and save writes it back before validation. The page-cache flag "costtypehidden"
 * records whether isplancost hid the cost type, which decides whether save requires one.
 */
package kd.macc.cad.formplugin.syssetting;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.base.PermissionBillPlugin;

public class PlanCostSettingEdit extends PermissionBillPlugin {

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(evt -> {

            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // Only orgs that OrgHelper reports as permitted for this entity and app can be picked.
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            filters.add(new QFilter("id", "in", hasPermAccountOrgIds));
        });

        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(evt -> {

            DynamicObject dyOrg = (DynamicObject) this.getModel().getValue("org");
            if (dyOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "PlanCostSettingEdit_2", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            // StartCostHelper builds the cost-account filter from the chosen org id and the app
            // id.
            QFilter filter = StartCostHelper.getEndInitCostAccountIdsFilter(dyOrg.getLong("id"), this.getView().getFormShowParameter().getAppId());
            param.getListFilterParameter().getQFilters().add(filter);
        });


        BasedataEdit costType = this.getControl("costtype");
        costType.addBeforeF7SelectListener(evt -> {
            DynamicObject dyCostAccount = (DynamicObject) this.getModel().getValue("costaccount");
            if (dyCostAccount == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "PlanCostSettingEdit_3", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            QFilter filter = new QFilter("type", "=", "2");

            // 根据成本账簿实体的计算方案过滤成本核算类型，需要同种币别
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", dyCostAccount.getLong("calpolicy.id"))});
            // If the calc policy row is missing, the currency condition compares with 0 instead of
            // failing on null.
            filter.and(new QFilter("currency", "=", dynamicObject == null ? 0L : dynamicObject.getLong("currency")));
            param.getListFilterParameter().getQFilters().add(filter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // Defaults are filled only for new data, not for saved records being opened.
        this.initData();
    }


    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        // The org is read-only once bound; it can only come from initData.
        this.getView().setEnable(false, "org");
        this.initPresetFilter();

        if("aca".equals(this.getView().getFormShowParameter().getAppId())){
            // In aca the flag is dropped on each bind, so save requires a cost type until
            // isplancost changes again.
            this.getPageCache().remove("costtypehidden");
            this.getView().setVisible(true, "costtype");
            BasedataEdit costtype = this.getControl("costtype");
            costtype.setMustInput(true);
        } else {
            // Outside aca the cost type is cleared and hidden, and validateCostType does not check
            // it.
            this.getModel().setValue("costtype",  null);
            this.getView().setVisible(false, "costtype");
            BasedataEdit costtype = this.getControl("costtype");
            costtype.setMustInput(false);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        switch (operateKey) {
            case "save":
                // filter_tag is written before validation, so it is already set on the model even
                // when validation cancels the save.
                this.dataRangeSave();
                this.validateCostType(args);
                break;
            default: break;
        }
    }


    private void validateCostType(BeforeDoOperationEventArgs args) {

        // Boolean.parseBoolean(null) is false, so a missing flag means the cost type is required.
        if("aca".equals(this.getView().getFormShowParameter().getAppId()) && !Boolean.parseBoolean(this.getPageCache().get("costtypehidden"))){
            DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
            if (CadEmptyUtils.isEmpty(costType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择成本类型。", "PlanCostSettingEdit_4", "macc-cad-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }


    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if("aca".equals(this.getView().getFormShowParameter().getAppId()) && "isplancost".equals(name)){
            // Example: unchecking isplancost gives new value false, so "costtypehidden" becomes
            // "true" and save skips the cost-type check.
            Boolean isplancost = (Boolean) e.getChangeSet()[0].getNewValue();
            // Save asks for a cost type only while it is shown.
            this.getPageCache().put("costtypehidden", String.valueOf(!isplancost));
            if (isplancost) {
                this.getView().setVisible(true, "costtype");
                BasedataEdit costtype = this.getControl("costtype");
                costtype.setMustInput(true);
            } else {
                // Hiding also clears the value, so no cost type stays saved when it is not shown.
                this.getModel().setValue("costtype",  null);
                this.getView().setVisible(false, "costtype");
                BasedataEdit costtype = this.getControl("costtype");
                costtype.setMustInput(false);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);
        MainEntityType srcMainType = EntityMetadataCache.getDataEntityType("pom_mftorder");
        MainEntityType propMainType = EntityMetadataCache.getDataEntityType("prop_mftorder");

        EntityTypeUtil helper = new EntityTypeUtil();
        List<Map<String, Object>> cols = helper.getFilterColumns(srcMainType);
        List<Map<String, Object>> propCols = helper.getFilterColumns(propMainType);
        // Each prop_mftorder column is keyed by its field name followed directly by its field
        // type.
        Set<String> fieldKeys = propCols.stream().map(item -> {
            String fieldName = item.get("fieldName").toString();
            String fieldType = item.get("fieldType").toString();
            return fieldName + fieldType;
        }).collect(Collectors.toSet());
        // Keeps only pom_mftorder columns whose name and type together also occur in
        // prop_mftorder.
        cols = cols.stream().filter(item -> fieldKeys.contains(item.get("fieldName") .toString() + item.get("fieldType") .toString())).collect(Collectors.toList());
        // planstatus is removed from the columns the user can filter on.
        List<Map<String, Object>> newCols = cols.stream()
            .filter(m -> !m.get("fieldName").equals("planstatus"))
            .collect(Collectors.toList());
        FilterGrid filtergrid = this.getView().getControl("filtergrid");
        // The grid works on pom_mftorder fields; its columns are set here before afterBindData
        // restores a saved condition into them.
        filtergrid.setEntityNumber(srcMainType.getName());
        filtergrid.setFilterColumns(newCols);
    }

    private void dataRangeSave() {

        FilterGrid filterGrid = this.getView().getControl("filtergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        // The grid's current condition is serialized to JSON and set straight on the data entity.
        String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        this.getModel().getDataEntity().set("filter_tag", filterString);
    }

    /**
     * 数据初始化
     */
    private void initData() {

        // All setValue calls up to endInit run inside the model's init bracket, so endInit must
        // always be reached.
        this.getModel().beginInit();
        FormShowParameter fsp = (FormShowParameter) this.getView().getFormShowParameter();
        Object org = fsp.getCustomParam("org");
        // An empty or "0" org parameter means a default org is chosen; any other value is set as
        // given.
        if (StringUtils.isEmpty(org) || "0".equals(org)) {      // 取用户默认核算组织

            DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
            // An org already on the model is kept.
            if (orgObj == null) {
                List<Long> permCalOrgIds = OrgHelper.getHasPermAccountOrgIds("cad_plancost_setting", this.getView().getFormShowParameter().getAppId());
                long orgId = RequestContext.get().getOrgId();
                // The login org is used if it is permitted; otherwise the first permitted org
                // ordered by number; with none permitted the org stays empty.
                if (permCalOrgIds.contains(orgId)) {
                    this.getModel().setValue("org", orgId);
                } else {
                    if (!CadEmptyUtils.isEmpty(permCalOrgIds)) {
                        List<Long> orgIds = OrgHelper.getOrgOrderByNumber(permCalOrgIds);
                        this.getModel().setValue("org", orgIds.get(0));
                    }
                }
            }
        } else {
            this.getModel().setValue("org", org);
        }

        DynamicObject dyOrg = (DynamicObject) this.getModel().getValue("org");
        // With no org the cost account is cleared; otherwise it is the cost account OrgHelper
        // returns for that org and app.
        if (dyOrg == null) {
            this.getModel().setValue("costaccount", null);
        } else {
            Long mainAccountId = OrgHelper.getCostAccountByOrg(dyOrg.getLong("id"), this.getView().getFormShowParameter().getAppId());
            this.getModel().setValue("costaccount", mainAccountId);
        }

        this.getModel().endInit();
    }


    /**
     * 初始化某范围条件
     */
    public void initPresetFilter() {

        String filter = (String) this.getModel().getDataEntity().get("filter_tag");
        // A blank filter_tag leaves the grid with no condition, showing only the columns set in
        // beforeBindData.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(filter)) {
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filter, FilterCondition.class);
            FilterGrid filterGrid = this.getView().getControl("filtergrid");
            filterGrid.SetValue(filterCondition);
        }
    }
}
