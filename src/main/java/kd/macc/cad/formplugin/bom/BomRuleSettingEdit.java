/*
 * Drives the edit form for a BOM rule setting record. It limits the cost-type picker, points a
 * filter grid at the entity named in the srcbom field, and shows or hides dependent fields as
 * values change. On save, the grid's condition is serialized into filter_tag, and afterBindData
 * restores it when the record is opened again. Marking a second default scheme for a cost type
 * runs through beforeDoOperation, confirmCallBack and afterDoOperation, which pass state through
 * the page cache keys confirmCopy and invalid. Clicking srcfieldname opens a modal column tree,
 * and its close callback writes the chosen field into the current entry row.
 */
package kd.macc.cad.formplugin.bom;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.strategy.FilterStrategy;
import kd.macc.cad.business.strategy.IColsSelectStrategy;
import kd.macc.cad.business.strategy.MetaHelper;
import kd.macc.cad.business.strategy.SelectParams;
import kd.macc.cad.business.strategy.TypeSelectStrategy;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * BOM规则单据插件
 */
public class BomRuleSettingEdit extends AbstractBillPlugIn {
    private static final String filterStr = "{\"filterRow\":[{\"id\":\"34/CE+GWYAVX\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"status\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"34/CE+GWYA6N\",\"value\":\"C\"}],\"baseDataIds\":[]}],\"forList\":false}";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on srcfieldname reach click(), which opens the column-selection dialog for the
        // current entry row.
        this.addClickListeners(new String[]{"srcfieldname"});
        this.initF7Filter();
    }

    /**
     * Each time the costtype picker opens, its list is limited to the ids returned by
     * CostTypeHelper.getCostType(1).
     */
    private void initF7Filter() {
        BasedataEdit costTypeInput = (BasedataEdit)getControl("costtype");
        costTypeInput.addBeforeF7SelectListener(evt -> {
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject[] costTypes = CostTypeHelper.getCostType(1);
            List<Long> ids = new ArrayList<>(16);

            for (DynamicObject costType : costTypes) {
                ids.add(costType.getLong("id"));
            }

            // If the helper returns no cost types, no id filter is added, so the picker keeps its
            // list unrestricted rather than showing nothing.
            if (!ids.isEmpty()) {
                qFilters.add(new QFilter("id", "in", ids));
            }
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // When this form is opened from another form, the parent's page cache may hold a cost type
        // id as a string; it is parsed with Long.parseLong and preset, which throws if the cached
        // text is not numeric.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String costType = (String)parentView.getPageCache().get("costtype");
            if (!CadEmptyUtils.isEmpty(costType)) {
                this.getModel().setValue("costtype", Long.parseLong(costType));
            }
        }

        this.filterDataRange();
    }

    /**
     * Loads the filterable columns from the metadata of the entity whose number is stored in
     * srcbom and binds them to the filter grid; with no srcbom, the grid is disabled.
     */
    protected void filterDataRange() {
        String srcbom = (String)this.getModel().getDataEntity().getString("srcbom");
        MainEntityType srcMainType;
        if (CadEmptyUtils.isEmpty(srcbom)) {
            srcMainType = null;
        } else {
            srcMainType = EntityMetadataCache.getDataEntityType(srcbom);
        }

        // Enabling first means a grid disabled on an earlier call becomes usable again once a
        // source is set; the null branch then turns it back off.
        this.getView().setEnable(Boolean.valueOf(true), new String[]{"filtergrid"});
        if (srcMainType == null) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"filtergrid"});
        } else {
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(srcMainType);
            FilterGrid filtergrid = (FilterGrid)this.getView().getControl("filtergrid");
            filtergrid.setEntityNumber(srcMainType.getName());
            filtergrid.setFilterColumns(cols);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first entry of the change set is read as the new value.
        Object newValueObj = e.getChangeSet()[0].getNewValue();
        switch (proName) {
            case "byproductpricerule":
                // ispurprices follows byproductpricerule: checked only when the new value is the
                // string "1", and cleared for any other value, including null.
                if ("1".equals(newValueObj)) {
                    this.getModel().setValue("ispurprices", Boolean.TRUE);
                } else {
                    this.getModel().setValue("ispurprices", Boolean.FALSE);
                }
                break;
            case "srcbom":
                FieldEdit bomPrioritisation = (FieldEdit)this.getView().getControl("bomprioritisation");
                // For the cost BOM source, bomprioritisation is blanked, hidden and made optional;
                // any other value, including a cleared source, resets it to "4" and makes it
                // visible and required.
                if ("cad_costbom".equals(newValueObj)) {
                    this.getModel().setValue("bomprioritisation", "");
                    this.getView().setVisible(Boolean.FALSE, new String[]{"bomprioritisation"});
                    bomPrioritisation.setMustInput(Boolean.FALSE);
                } else {
                    this.getModel().setValue("bomprioritisation", "4");
                    bomPrioritisation.setMustInput(Boolean.TRUE);
                    this.getView().setVisible(Boolean.TRUE, new String[]{"bomprioritisation"});
                }

                // The saved filter and the field-mapping rows refer to the previous source's
                // fields, so they are dropped whenever the source changes.
                this.clearFieldInfo();
                this.getView().updateView();
        }

    }

    /**
     * Clears both stored filter fields and deletes every row of entryentity.
     */
    private void clearFieldInfo() {
        this.getModel().getDataEntity().set("filter_tag", null);
        this.getModel().getDataEntity().set("filter", null);
        this.getModel().deleteEntryData("entryentity");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // filter_tag holds the grid condition as JSON, written by dataRangeSave; it is
        // deserialized and pushed back into the grid.
        String filter = (String)this.getModel().getDataEntity().get("filter_tag");
        if (StringUtils.isNotBlank(filter)) {
            FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(filter, FilterCondition.class);
            FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergrid");
            filterGrid.SetValue(filterCondition);
        }

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // A new record starts with a preset condition on the status field and gets one empty
        // mapping row when the entry is empty.
        if (OperationStatus.ADDNEW.equals(status)) {
            FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString("{\"filterRow\":[{\"id\":\"34/CE+GWYAVX\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"status\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"34/CE+GWYA6N\",\"value\":\"C\"}],\"baseDataIds\":[]}],\"forList\":false}", FilterCondition.class);
            FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergrid");
            filterGrid.SetValue(filterCondition);
            DynamicObjectCollection entryentity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            if (entryentity.size() == 0) {
                this.getModel().createNewEntryRow("entryentity");
            }
        }

        // Repeats the srcbom layout rule from propertyChanged so a loaded record shows the same
        // fields; unlike the change handler, the non-cost-BOM branch keeps the stored
        // bomprioritisation value instead of resetting it.
        Object srcbom = this.getModel().getValue("srcbom");
        if ("cad_costbom".equals(srcbom)) {
            this.getModel().setValue("bomprioritisation", "");
            FieldEdit bomPrioritisation = (FieldEdit)this.getView().getControl("bomprioritisation");
            bomPrioritisation.setMustInput(Boolean.FALSE);
            this.getView().setVisible(Boolean.FALSE, new String[]{"bomprioritisation"});
        } else {
            FieldEdit bomPrioritisation = (FieldEdit)this.getView().getControl("bomprioritisation");
            bomPrioritisation.setMustInput(Boolean.TRUE);
            this.getView().setVisible(Boolean.TRUE, new String[]{"bomprioritisation"});
        }

        //如果是标准核算,设置副产品定价是否可见
        this.setFieldVisiable();
    }

    /**
     * Hides byproductpricerule and ispurprices when any entry of the standard-calculation
     * parameter map for this cost type and app has relatmatbygroup true. A missing flag counts as
     * false, an empty map leaves the fields visible, and with no cost type chosen visibility is
     * left unchanged.
     */
    private void setFieldVisiable() {
        DynamicObject costType = (DynamicObject)getModel().getValue("costtype");
        if (costType == null)
            return;

        Map<Long, Map<String, Boolean>> stdCalcParamMap =ProcessCostHelper.getStdCalcParamMap(costType.getLong("id"), getView().getFormShowParameter().getAppId());
        Boolean stdCalcByRoute = Boolean.FALSE;
        for(Map.Entry<Long, Map<String, Boolean>> mapEntry : stdCalcParamMap.entrySet()){
            Map<String, Boolean> value = mapEntry.getValue();
            // The check runs before the next assignment, so once a true value is found a later
            // false entry cannot overwrite it.
            if(stdCalcByRoute){
                break;
            }
            stdCalcByRoute = value.get("relatmatbygroup") == null? Boolean.FALSE: value.get("relatmatbygroup");
        }
        this.getView().setVisible(!stdCalcByRoute, new String[]{"byproductpricerule", "ispurprices"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String opKey = ((AbstractOperate)e.getSource()).getOperateKey();
        if ("save".equals(opKey)) {
            long costType = this.getModel().getDataEntity().getLong("costtype.id");
            // Save is refused unless some default scheme already exists for the cost type or this
            // record is itself marked default.
            if (!this.checkData(costType)) {
                String errorMsg = ResManager.loadKDString("当前成本类型下没有默认方案，需要勾选默认值。", "BomRuleSettingEdit_6", "macc-cad-formplugin", new Object[0]);
                this.getView().showTipNotification(errorMsg);
                e.setCancel(true);
                return;
            }

            // A missing confirmCopy key means the user has not yet answered the prompt. After a
            // Yes, confirmCallBack re-runs save while the key is still set, so this whole block is
            // skipped on the second pass.
            if (this.getPageCache().get("confirmCopy") == null) {
                boolean flag = this.getModel().getDataEntity().getBoolean("default");
                if (flag) {
                    QFilter filter = new QFilter("costtype", "=", costType);
                    filter.and(new QFilter("default", "=", true));
                    // Excluding the current id keeps a re-save of the existing default from
                    // prompting against itself.
                    filter.and(new QFilter("id", "!=", this.getModel().getDataEntity().getLong("id")));
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_bomrulesetting", "id,name,number", new QFilter[]{filter});
                    if (dynamicObject != null) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmCopy", this);
                        String confirmTip = ResManager.loadKDString("当前成本类型下已经有默认方案，是否将当前选中方案设为默认方案？", "BomRuleSettingEdit_0", "macc-cad-formplugin", new Object[0]);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        // Cancels this save attempt and records the other default's id under
                        // invalid; afterDoOperation clears that record's default flag once the
                        // confirmed save succeeds.
                        e.setCancel(true);
                        this.getPageCache().put("confirmCopy", "true");
                        this.getPageCache().put("invalid", dynamicObject.getString("id"));
                        return;
                    }
                }
            }

            // The grid condition is serialized into filter_tag before the save continues.
            // confirmCopy is then removed so the next save performs the default check again.
            this.dataRangeSave();
            this.getPageCache().remove("confirmCopy");
        }

    }

    /**
     * Returns TRUE when any stored record for the cost type is default, including this record's
     * own saved copy, or when the default box is ticked now. Example: a cost type with no default
     * record and the box unticked gives FALSE, which blocks the save.
     */
    private Boolean checkData(long costType) {
        QFilter filter = new QFilter("costtype", "=", costType);
        filter.and(new QFilter("default", "=", true));
        boolean exists = QueryServiceHelper.exists("cad_bomrulesetting", new QFilter[]{filter});
        if (exists) {
            return Boolean.TRUE;
        } else {
            boolean flag = this.getModel().getDataEntity().getBoolean("default");
            return flag ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    protected void dataRangeSave() {
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        String filterString = SerializationUtils.toJsonString(filterCondition);
        this.getModel().getDataEntity().set("filter_tag", filterString);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "confirmCopy":
                // Yes re-invokes save with the confirm key still cached; No removes both keys so
                // the abandoned attempt leaves no state behind.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    this.getView().invokeOperation("save", OperateOption.create());
                } else {
                    this.getPageCache().remove("confirmCopy");
                    this.getPageCache().remove("invalid");
                }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Only after a successful save is the previous default reloaded by its cached id, flagged
        // non-default and written back, so a failed save leaves two-default resolution undone
        // rather than half applied.
        if ("save".equals(operateKey) && e.getOperationResult().isSuccess()) {
            String invalid = (String)this.getPageCache().get("invalid");
            if (invalid != null) {
                MainEntityType rulePlan = EntityMetadataCache.getDataEntityType("cad_bomrulesetting");
                DynamicObject rulePlanObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(invalid)), rulePlan);
                if (rulePlanObj != null) {
                    rulePlanObj.set("default", false);
                    SaveServiceHelper.update(rulePlanObj);
                }
            }
        }

        // invalid is dropped after every save, successful or not, so a stale id cannot demote a
        // record on a later save.
        if ("save".equals(operateKey)) {
            this.getPageCache().remove("invalid");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("srcfieldname".equals(key)) {
            this.clickCostBillField();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        IDataModel model = this.getModel();
        // Values are set between beginInit and endInit, and both fields are then refreshed
        // explicitly with updateView for the affected row.
        model.beginInit();
        String closeKey = e.getActionId();
        // The result is written to whichever entry row is current when the dialog closes.
        int fieldMapIndex = model.getEntryCurrentRowIndex("entryentity");
        JSONArray data = this.parseReturnData(e);
        // Only the first element of the returned array is used: its text goes to srcfieldname and
        // its id to srcfield, and only for the srcFieldNameCol callback.
        if (data != null && data.size() > 0 && !data.isEmpty() && "srcFieldNameCol".equals(closeKey)) {
            JSONObject info = data.getJSONObject(0);
            model.setValue("srcfieldname", info.getString("text"), fieldMapIndex);
            model.setValue("srcfield", info.getString("id"), fieldMapIndex);
            this.getView().updateView("srcfieldname", fieldMapIndex);
            this.getView().updateView("srcfield", fieldMapIndex);
        }

        model.endInit();
    }

    /**
     * The dialog is expected to return a JSON array as a string. A non-string value fails the
     * cast, and that failure, like a parse error, is rethrown as KDBizException carrying the error
     * message and the raw data.
     */
    private JSONArray parseReturnData(ClosedCallBackEvent evt) {
        Object data = evt.getReturnData();

        try {
            return JSON.parseArray((String)data);
        } catch (Exception ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("返回的数据解析失败：%1$s，参数：%2$s。", "BomRuleSettingEdit_7", "macc-cad-formplugin", new Object[0]), ex.getMessage(), data));
        }
    }

    /**
     * A null source shows a tip instead of opening the dialog. Otherwise the caption names the
     * cost BOM or the manufacturing BOM, and the strategy is built from the srcfield values
     * already present in entryentity.
     */
    private void clickCostBillField() {
        IDataModel model = this.getModel();
        String srcbom = (String)model.getValue("srcbom");
        if (srcbom == null) {
            String tips = ResManager.loadKDString("BOM来源为空，请先选择BOM来源。", "BomRuleSettingEdit_2", "macc-cad-formplugin", new Object[0]);
            this.getView().showTipNotification(tips);
        } else {
            String name = "cad_costbom".equals(srcbom) ? ResManager.loadKDString("成本BOM", "BomRuleSettingEdit_3", "macc-cad-formplugin", new Object[0]) : ResManager.loadKDString("制造BOM", "BomRuleSettingEdit_4", "macc-cad-formplugin", new Object[0]);
            String caption = String.format(ResManager.loadKDString("请选择“%s”字段。", "BomRuleSettingEdit_5", "macc-cad-formplugin", new Object[0]), name);
            this.showColsTreePage(this.getView(), srcbom, this.buildTargetObjSelectStrategy("srcfield", "entryentity"), new CloseCallBack(this, "srcFieldNameCol"), caption);
        }
    }

    /**
     * Builds a JSON field tree for the entity with MetaHelper and a TypeSelectStrategy based on
     * its createtime property, then opens cad_colstree_select with that tree. The caption is
     * applied only when it is not empty.
     */
    private void showColsTreePage(IFormView view, String entityNumber, IColsSelectStrategy strategy, CloseCallBack closeBack, String caption) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = dataEntityType.findProperty("createtime");
        TypeSelectStrategy typeSelectStrategy = new TypeSelectStrategy(property);
        SelectParams params = new SelectParams();
        MetaHelper metaHelper = new MetaHelper(typeSelectStrategy, entityNumber);
        String jsonTree = metaHelper.buildTree2JSON();
        params.setJsonTree(jsonTree);
        FormShowParameter fp = this.readyColsTreePage(params, closeBack);
        if (StringUtils.isNotEmpty(caption)) {
            fp.setCaption(caption);
        }

        view.showForm(fp);
    }

    /**
     * The select parameters travel as custom form parameters, and the close callback carries the
     * action id that closedCallBack matches on. The page opens modally.
     */
    private FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cad_colstree_select");
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    /**
     * Collects the last dot-separated segment of each non-empty field value in the entry; for
     * example "entry.material.number" yields "number" and "qty" stays "qty". Duplicates are kept,
     * and the list is passed to FilterStrategy.
     */
    private IColsSelectStrategy buildTargetObjSelectStrategy(String field, String entity) {
        List<String> existCols = new ArrayList<>(16);
        DynamicObjectCollection fieldMap = this.getModel().getEntryEntity(entity);
        Iterator iterator = fieldMap.iterator();

        while(iterator.hasNext()) {
            DynamicObject colMap = (DynamicObject)iterator.next();
            String selectField = colMap.getString(field);
            if (StringUtils.isNotEmpty(selectField)) {
                String[] splitKey = selectField.split("\\.");
                if (splitKey.length > 1) {
                    selectField = splitKey[splitKey.length - 1];
                }

                existCols.add(selectField);
            }
        }

        return new FilterStrategy(existCols);
    }
}
