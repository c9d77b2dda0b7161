/*
 * Drives the edit form of a routing-rule setting stored as cad_routerulesetting. Before binding,
 * it takes the cost type from the parent view's page cache and points the filter grid at the
 * metadata of the entity named in srcroute; after binding, it fills in the grid's condition and
 * shows or hides fields according to that source. On save, the grid's condition is serialized into
 * filter_tag, and the page-cache keys confirmCopy and invalid carry a confirm-then-resave cycle
 * that moves the default flag from another record to this one. Clicking srcfieldname opens a modal
 * field-tree picker, and its JSON reply fills the current entry row.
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
import java.util.stream.Collectors;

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
import kd.macc.cad.common.utils.CadEmptyUtils;

public class RouteRuleSettingEdit extends AbstractBillPlugIn {

    /**
     * Serialized FilterCondition preset with two rows, one on status and one on processseqtype,
     * each with the value C. afterBindData loads it for new or edited records whose source is not
     * fmm_programe.
     */
    private static final String filterStr = "{\"filterRow\":[" +
            "{\"id\":\"40EC9+93BMJN\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"status\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"40EC9+93DQ/O\",\"value\":\"C\"}],\"baseDataIds\":[]}," +
            "{\"id\":\"40EC9+93BMJO\",\"leftBracket\":\"\",\"compareType\":\"106\",\"fieldName\":\"processseqtype\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"40EC9+93DQ/P\",\"value\":\"C\"}],\"baseDataIds\":[]}],\"forList\":false}";
    /**
     * The same preset with only the status row, used when srcroute equals fmm_programe.
     */
    private static final String pf_filterStr = "{\"filterRow\":[{\"id\":\"40EC9+93BMJN\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"status\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"34/CE+GWYA6N\",\"value\":\"C\"}],\"baseDataIds\":[]}],\"forList\":false}";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would never receive events from srcfieldname.
        this.addClickListeners("srcfieldname");
        initF7Filter();
    }

    /**
     * Limits the cost type picker to the ids returned by CostTypeHelper.getCostType(1); the query
     * runs again every time the picker opens, not once per form.
     */
    private void initF7Filter() {
        BasedataEdit costTypeInput = this.getControl("costtype");
        costTypeInput.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = showParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject[] costTypes = CostTypeHelper.getCostType(1);
            List<Long> ids = new ArrayList(16);
            for (DynamicObject costType : costTypes) {
                ids.add(costType.getLong("id"));
            }
            // With no matching cost types, no id filter is added and the picker keeps its own
            // default filters.
            if (!ids.isEmpty()) {
                qFilters.add(new QFilter("id", "in", ids));
            }
        });
    }

    /**
     * Runs after beforeBindData has set the grid's entity and columns, so a condition can be
     * applied here. The saved filter_tag is restored first, and in ADDNEW or EDIT status a preset
     * is applied only when filter_tag is blank.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // filter_tag holds the JSON that dataRangeSave wrote from the grid state.
        String filter = (String) getModel().getDataEntity().get("filter_tag");
        if (StringUtils.isNotBlank(filter)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
            FilterGrid filterGrid = (FilterGrid) ((kd.bos.form.IFormView) getView()).getControl("filtergrid");
            filterGrid.SetValue(filterCondition);
        }
        Object srcroute = getModel().getValue("srcroute");

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Both statuses receive the preset when filter_tag held nothing.
        if (OperationStatus.ADDNEW.equals(status) || OperationStatus.EDIT.equals(status)) {
            FilterCondition filterCondition = null;
            if ("fmm_programe".equals(srcroute)) {
                filterCondition = SerializationUtils.fromJsonString(pf_filterStr, FilterCondition.class);
            } else {
                filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            }
            FilterGrid filterGrid = (FilterGrid) ((kd.bos.form.IFormView) getView()).getControl("filtergrid");
            if (StringUtils.isBlank(filter)) {
                filterGrid.SetValue(filterCondition);
            }

            DynamicObjectCollection entryentity = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            // Makes sure the entry grid has at least one row, so closedCallBack has a current row
            // index to write a picked field into.
            if (entryentity.size() == 0) {
                getModel().createNewEntryRow("entryentity");
            }
        }

        // On binding, only pdm_route makes routeprioritisation required and visible; every other
        // source clears and hides it. propertyChanged follows a different rule (only cad_router
        // hides it), so for fmm_programe the value "4" set on change is cleared the next time the
        // form binds.
        if ("pdm_route".equals(srcroute)) {
            FieldEdit bomPrioritisation = getView().getControl("routeprioritisation");
            bomPrioritisation.setMustInput(Boolean.TRUE);
            getView().setVisible(true, "routeprioritisation");
        } else {
            getModel().setValue("routeprioritisation", "");
            FieldEdit bomPrioritisation = getView().getControl("routeprioritisation");
            bomPrioritisation.setMustInput(Boolean.FALSE);
            getView().setVisible(false, "routeprioritisation");
        }

        // The panel flexpanelap1 is hidden only for the formula source fmm_programe.
        if ("fmm_programe".equals(srcroute)) {
            getView().setVisible(false, "flexpanelap1");
        } else {
            getView().setVisible(true, "flexpanelap1");
        }

    }

    /**
     * The cost type arrives as a numeric id string in the parent page cache. Long.parseLong throws
     * NumberFormatException if it is not numeric. filterDataRange must run here so the grid's
     * columns exist before afterBindData sets its value.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        // No parent view means the form was opened on its own, so costtype keeps its bound value.
        if (parentView != null) {
            String costType = parentView.getPageCache().get("costtype");
            if (!CadEmptyUtils.isEmpty(costType)) {
                getModel().setValue("costtype", Long.parseLong(costType));
            }
        }
        filterDataRange();
    }

    /**
     * Configures the filter grid from the source entity's metadata. With an empty srcroute there
     * is no entity, and the grid is left disabled.
     */
    protected void filterDataRange() {
        MainEntityType srcMainType;
        String srcroute = getModel().getDataEntity().getString("srcroute");
        if (CadEmptyUtils.isEmpty(srcroute)) {
            srcMainType = null;
        } else {
            srcMainType = EntityMetadataCache.getDataEntityType(srcroute);
        }

        // The grid is enabled unconditionally first, so its state always follows the current
        // srcroute and never keeps a disabled state from an earlier call.
        getView().setEnable(Boolean.TRUE, new String[]{"filtergrid"});

        if (srcMainType == null) {
            getView().setEnable(Boolean.FALSE, new String[]{"filtergrid"});
        } else {
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(srcMainType);

            if ("fmm_programe".equals(srcroute)) {
                // For fmm_programe, only columns that belong to an entry entity other than
                // groupentity are kept. Example: a column with entryEntity null (a header field)
                // is dropped, one with "groupentity" is dropped, and one with any other entry name
                // is kept.
                List<Map<String, Object>> newCols = cols.stream().filter(m -> m.get("entryEntity") != null && !m.get("entryEntity").toString().equals("groupentity")).collect(Collectors.toList());
                // The list from getFilterColumns is cleared and refilled in place rather than
                // replaced.
                cols.clear();
                cols.addAll(newCols);
            }


            FilterGrid filtergrid = (FilterGrid) ((kd.bos.form.IFormView) getView()).getControl("filtergrid");
            filtergrid.setEntityNumber(srcMainType.getName());
            filtergrid.setFilterColumns(cols);
        }

    }


    /**
     * Only the first entry of the change set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        Object newValueObj = e.getChangeSet()[0].getNewValue();
        switch (proName) {
            case "srcroute":
                FieldEdit bomPrioritisation = getView().getControl("routeprioritisation");
                // cad_router clears and hides the priority field. Any other value, including null,
                // sets "4" and makes it required.
                if ("cad_router".equals(newValueObj)) {
                    getModel().setValue("routeprioritisation", "");
                    getView().setVisible(false, "routeprioritisation");
                    bomPrioritisation.setMustInput(Boolean.FALSE);
                } else {
                    getModel().setValue("routeprioritisation", "4");
                    bomPrioritisation.setMustInput(Boolean.TRUE);
                    getView().setVisible(true, "routeprioritisation");
                }
                // Both the saved condition and the srcfield values in the entries were picked from
                // the previous source entity's fields, so they are wiped when the source changes.
                clearFieldInfo();
                getView().updateView();
                break;
            // productroute and mainroute are kept mutually exclusive: turning one on turns the
            // other off.
            case "productroute":
                changeMainRouteInfo();
                break;
            case "mainroute":
                changeProdRouteInfo();
                break;
            default:
        }
    }

    /**
     * 产品工艺路线
     */
    private void changeMainRouteInfo() {
        // The checkbox value is unboxed, so it must be non-null here. Setting mainroute to false
        // fires propertyChanged for mainroute; changeProdRouteInfo then reads false and does
        // nothing, so the two handlers cannot loop.
        Boolean productroute = (Boolean) getModel().getValue("productroute");
        if (productroute) {
            getModel().setValue("productroute", productroute);
            // 如果产品工艺路线为true 控制主要工艺路线为false
            getModel().setValue("mainroute", Boolean.FALSE);
        }
    }

    /**
     * 主要工艺路线
     */
    private void changeProdRouteInfo() {
        // Mirror of changeMainRouteInfo. Setting productroute to false re-enters propertyChanged,
        // but that call finds false and stops.
        Boolean mainroute = (Boolean) getModel().getValue("mainroute");
        if (mainroute) {
            getModel().setValue("mainroute", mainroute);
            // 如果主要工艺路线为true 产品工艺路线为false
            getModel().setValue("productroute", Boolean.FALSE);
        }
    }

    private void clearFieldInfo() {
        // Writing straight to the data entity, rather than through setValue, fires no
        // propertyChanged for these fields. deleteEntryData removes every entry row.
        getModel().getDataEntity().set("filter_tag", null);
        getModel().getDataEntity().set("filter", null);
        getModel().deleteEntryData("entryentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String opKey = ((AbstractOperate) e.getSource()).getOperateKey();
        // Worked cycle: A is the stored default and B is saved with default checked. The first
        // pass finds A, shows the confirm, cancels, and caches confirmCopy=true and invalid=A.id.
        // Yes re-invokes save; this time the check is skipped, filter_tag is written, and
        // confirmCopy is removed. afterDoOperation then clears A's default.
        if ("save".equals(opKey)) {
            long costType = getModel().getDataEntity().getLong("costtype.id");
            // The save is blocked only when no stored record of this cost type is default and this
            // form's default box is unchecked.
            if (!checkData(costType)) {
                String errorMsg = ResManager.loadKDString("当前成本类型下没有默认方案，需要勾选默认值。", "RouteRuleSettingEdit_6", "macc-cad-formplugin");
                this.getView().showTipNotification(errorMsg);
                e.setCancel(true);
                return;
            }

            // If confirmCopy is present, the user has already agreed, so the duplicate-default
            // query is skipped.
            if (getPageCache().get("confirmCopy") == null) {
                boolean flag = getModel().getDataEntity().getBoolean("default");
                if (flag) {
                    QFilter filter = new QFilter("costtype", "=", costType);
                    filter.and("default", "=", true);
                    // The current id is excluded, so re-saving a record that is already the
                    // default does not prompt about itself.
                    filter.and("id", "!=", this.getModel().getDataEntity().getLong("id"));
                    // queryOne returns a single row, so if several other defaults exist, only one
                    // is recorded in invalid and cleared later.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_routerulesetting", "id,name,number", new QFilter[]{filter});
                    if (dynamicObject != null) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmCopy", this);
                        String confirmTip = ResManager.loadKDString("当前成本类型下已经有默认方案，是否将当前选中方案设为默认方案？", "RouteRuleSettingEdit_0", "macc-cad-formplugin");
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        e.setCancel(true);
                        getPageCache().put("confirmCopy", "true");
                        // 将放弃的默认方案id记录
                        getPageCache().put("invalid", dynamicObject.getString("id"));
                        return;
                    }
                }
            }

            // Runs before the save executes, so the persisted filter_tag holds the grid's current
            // condition.
            dataRangeSave();
            getPageCache().remove("confirmCopy");
        }
    }

    /**
     * The stored rows are checked before the form flag. Example: unchecking default on the only
     * stored default still passes, because its stored row is still default.
     */
    private Boolean checkData(long costType) {
        QFilter filter = new QFilter("costtype", "=", costType);
        filter.and("default", "=", true);
        boolean exists = QueryServiceHelper.exists("cad_routerulesetting", new QFilter[]{filter});
        if (exists)
            return Boolean.TRUE;

        boolean flag = getModel().getDataEntity().getBoolean("default");
        if (flag)
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    /**
     * Reads the live grid state rather than the model, so edits made in the grid since binding are
     * captured. Only filter_tag is written; filter is left unchanged.
     */
    protected void dataRangeSave() {
        FilterGrid filterGrid = (FilterGrid) ((kd.bos.form.IFormView) getView()).getControl("filtergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        getModel().getDataEntity().set("filter_tag", filterString);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "confirmCopy":
                // Yes re-runs save with confirmCopy still cached, which routes beforeDoOperation
                // past the prompt.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    this.getView().invokeOperation("save", OperateOption.create());
                } else {
                    // No clears both keys, so the next save checks again and no other record loses
                    // its default.
                    getPageCache().remove("confirmCopy");
                    getPageCache().remove("invalid");
                }
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("save".equals(operateKey)) {
            // The displaced default is cleared only after this record saved successfully, so for a
            // short time both records are default.
            if (e.getOperationResult().isSuccess()) {
                String invalid = getPageCache().get("invalid");
                if (invalid != null) {
                    MainEntityType rulePlan = EntityMetadataCache.getDataEntityType("cad_routerulesetting");
                    DynamicObject rulePlanObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(invalid), rulePlan);
                    if (rulePlanObj != null) {
                        rulePlanObj.set("default", false);
                        SaveServiceHelper.update(rulePlanObj);
                    }
                }
            }
            // invalid is removed even when the save fails, so a failed save never clears another
            // record's default later.
            getPageCache().remove("invalid");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only srcfieldname is handled; it was registered in registerListener.
        String key = ((Control) evt.getSource()).getKey();
        if ("srcfieldname".equals(key)) {
            clickCostBillField();
        }
    }

    /**
     * beginInit and endInit suppress property-change handling while the row is filled, which is
     * why updateView is called explicitly. Only the first element of the reply is used, and it is
     * written into the current entry row. Example: [{"id":"a.b","text":"B"}] sets srcfield to
     * "a.b" and srcfieldname to "B".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        IDataModel model = getModel();
        model.beginInit();
        String closeKey = e.getActionId();
        int fieldMapIndex = model.getEntryCurrentRowIndex("entryentity");
        JSONArray data = parseReturnData(e);
        // Absent or empty replies leave the row unchanged.
        if (data != null && data.size() > 0) {
            JSONObject info = data.getJSONObject(0);
            // Only the action id given by clickCostBillField is applied.
            if (!data.isEmpty() && "srcFieldNameCol".equals(closeKey)) {
                model.setValue("srcfieldname", info.getString("text"), fieldMapIndex);
                model.setValue("srcfield", info.getString("id"), fieldMapIndex);
                getView().updateView("srcfieldname", fieldMapIndex);
                getView().updateView("srcfield", fieldMapIndex);
            }
        }

        model.endInit();
    }

    /**
     * The return data is cast to String and parsed as an array. Any cast or parse failure becomes
     * a KDBizException; the positional format puts the raw data at %2$s and the parser message at
     * %1$s.
     */
    private JSONArray parseReturnData(ClosedCallBackEvent evt) {
        Object data = evt.getReturnData();
        try {
            return JSON.parseArray((String) data);
        } catch (Exception ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("参数“%2$s”返回的数据解析失败：%1$s。", "RouteRuleSettingEdit_7", "macc-cad-formplugin"), ex.getMessage(), data));
        }
    }

    private void clickCostBillField() {
        IDataModel model = getModel();
        // A null source blocks the picker, because the field tree is built from that entity.
        String srcroute = (String) model.getValue("srcroute");
        if (srcroute == null) {
            String tips = ResManager.loadKDString("BOM来源为空，请先选择BOM来源。", "RouteRuleSettingEdit_2", "macc-cad-formplugin");
            this.getView().showTipNotification(tips);
        } else {
            // The caption names the source: pdm_route and fmm_programe have their own labels, and
            // every other source, cad_router included, uses the default.
            String name = ResManager.loadKDString("成本工艺路线", "RouteRuleSettingEdit_8", "macc-cad-formplugin");
            if ("pdm_route".equals(srcroute)) {
                name = ResManager.loadKDString("制造工艺路线", "RouteRuleSettingEdit_9", "macc-cad-formplugin");
            } else if ("fmm_programe".equals(srcroute)) {
                name = ResManager.loadKDString("配方", "RouteRuleSettingEdit_10", "macc-cad-formplugin");
            }
            String caption = String.format(ResManager.loadKDString("请选择“%s”字段。", "RouteRuleSettingEdit_5", "macc-cad-formplugin"), name);
            // The strategy excludes fields already mapped in entryentity, and the close key
            // srcFieldNameCol routes the reply to closedCallBack.
            showColsTreePage(getView(), srcroute, buildTargetObjSelectStrategy("srcfield", "entryentity"), new CloseCallBack(this, "srcFieldNameCol"), caption);
        }
    }

    /**
     * Builds the source entity's field tree as JSON through MetaHelper, using a TypeSelectStrategy
     * built from the entity's createtime property. The tree goes into the dialog's custom
     * parameters, and the optional caption replaces the dialog title.
     */
    private void showColsTreePage(IFormView view, String entityNumber, IColsSelectStrategy strategy, CloseCallBack closeBack, String caption) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = dataEntityType.findProperty("createtime");
        TypeSelectStrategy typeSelectStrategy = new TypeSelectStrategy(property);
        SelectParams params = new SelectParams();
        MetaHelper metaHelper = new MetaHelper(typeSelectStrategy, entityNumber);
        String jsonTree = metaHelper.buildTree2JSON();
        params.setJsonTree(jsonTree);
        FormShowParameter fp = readyColsTreePage(params, closeBack);
        if (StringUtils.isNotEmpty(caption)) {
            fp.setCaption(caption);
        }

        view.showForm(fp);
    }

    /**
     * Opens cad_colstree_select modally, copies the SelectParams map into its custom parameters,
     * and attaches the callback that carries the action id back.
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
     * Collects the last dot-separated segment of each row's selected field. Example:
     * "entry.material.number" becomes "number" and "qty" stays "qty". Empty values are skipped and
     * duplicates are kept.
     */
    private IColsSelectStrategy buildTargetObjSelectStrategy(String field, String entity) {
        List<String> existCols = new ArrayList(16);
        DynamicObjectCollection fieldMap = getModel().getEntryEntity(entity);
        Iterator iterator = fieldMap.iterator();

        while (iterator.hasNext()) {
            DynamicObject colMap = (DynamicObject) iterator.next();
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
