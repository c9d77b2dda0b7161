/*
 * Backs the bill used to edit calculation-dimension settings. Clicking the `fieldname` cell of an
 * entry row opens a modal column-tree picker built from `cad_keycol` metadata, leaving out the
 * columns that other rows already use. The picker's first returned node writes its text and id
 * into the current row's `fieldname` and `field`. Typing into `fieldname` clears both values, so
 * they come only from the picker. Changing `dimension` rebuilds `name` as the joined captions of
 * the selected dimension keys.
 */
package kd.macc.cad.formplugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.macc.cad.business.strategy.FilterStrategy;
import kd.macc.cad.business.strategy.IColsSelectStrategy;
import kd.macc.cad.business.strategy.MetaHelper;
import kd.macc.cad.business.strategy.SelectParams;

public class CosVolCalcDimensionEditPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // `fieldname` is registered for clicks so that activating it opens the picker in
        // `clickFieldName`.
        this.addClickListeners("fieldname");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("fieldname".equals(key)) {
            clickFieldName();
        }
    }

    /**
     * Handles only the "fieldNameCol" action id set in `clickFieldName`, and writes to the row
     * that is current when the picker closes. The writes happen between `beginInit` and `endInit`,
     * so setting `fieldname` here is not treated as the user edit that `propertyChanged` would
     * clear.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        IDataModel model = this.getModel();
        model.beginInit();
        String closeKey = e.getActionId();
        int entryIndex = model.getEntryCurrentRowIndex("entryentity");
        if("fieldNameCol".equals(closeKey)){
            JSONArray data = parseReturnData(e);
            // A null or empty result leaves the row unchanged; when several nodes come back, only
            // the first is used.
            if (data != null && !data.isEmpty()) {
                JSONObject info = data.getJSONObject(0);
                String field = info.getString("id");
                String fieldName = info.getString("text");
                model.setValue("fieldname",fieldName,entryIndex);
                model.setValue("field",field,entryIndex);
                getView().updateView("fieldname",entryIndex);
                getView().updateView("field",entryIndex);
            }
        }
        model.endInit();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        model.beginInit();
        String name = e.getProperty().getName();
        // Any change to `fieldname` that reaches this handler blanks both `fieldname` and `field`
        // on the current row, so values typed by hand are not kept.
        if("fieldname".equals(name)){
            int entryIndex = model.getEntryCurrentRowIndex("entryentity");
            model.setValue("fieldname", null, entryIndex);
            model.setValue("field",null,entryIndex);
            getView().updateView("fieldname",entryIndex);
            getView().updateView("field",entryIndex);
        }
        if("dimension".equals(name)){
            String dimensionName = getDimensionName();
            model.setValue("name", dimensionName);
            getView().updateView("name");
        }
        model.endInit();
    }

    /**
     * Turns the stored dimension value into captions joined by a full-width semicolon. For
     * example, ",lot,wbs," becomes "lot" and "wbs", giving "批号；WBS号". It returns null when the
     * dimension is unset.
     */
    private String getDimensionName(){
        StringJoiner joiner = new StringJoiner("；");
        List<String> dimension = getDimensions(this.getModel().getDataEntity().getString("dimension"));
        if(dimension.isEmpty()){
            return  null;
        }
        Map<String,String> dimensionsMap = getDimensionsMap();
        for (String key:dimension){
            joiner.add(dimensionsMap.get(key));
        }
        return joiner.toString();
    }

    /**
     * Maps each dimension key to its localized caption; a key missing from this map yields null
     * from `get`.
     */
    private Map<String,String> getDimensionsMap(){
        Map<String,String> map = new HashMap(10);
        map.put("configuredcode", ResManager.loadKDString("配置号", "CosVolCalcDimensionEditPlugin_0", "macc-cad-formplugin"));
        map.put("tracknumber",ResManager.loadKDString("跟踪号", "CosVolCalcDimensionEditPlugin_1", "macc-cad-formplugin"));
        map.put("assist",ResManager.loadKDString("辅助属性", "CosVolCalcDimensionEditPlugin_2", "macc-cad-formplugin"));
        map.put("lot",ResManager.loadKDString("批号", "CosVolCalcDimensionEditPlugin_3", "macc-cad-formplugin"));
        map.put("project",ResManager.loadKDString("项目号", "CosVolCalcDimensionEditPlugin_4", "macc-cad-formplugin"));
        map.put("wbs",ResManager.loadKDString("WBS号", "CosVolCalcDimensionEditPlugin_5", "macc-cad-formplugin"));
        return map;
    }

    /**
     * Expects the value wrapped in one delimiter character at each end. It strips those two
     * characters and splits the rest on commas, so ",lot,wbs," gives [lot, wbs], and null or a
     * cleared value gives an empty list.
     */
    private List<String> getDimensions(String dimension){
        List<String> list = new ArrayList(10);
        if(dimension == null || dimension.length() < 2) {
            return list;
        }
        dimension = dimension.substring(1,dimension.length()-1);
        String[] split = dimension.split(",");
        for (String item:split){
            list.add(item);
        }
        return list;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    private void clickFieldName() {
        SelectParams params = new SelectParams();
        // The tree is built from `cad_keycol` metadata and filtered by the columns already used in
        // `entryentity`, so a column cannot be chosen for two rows.
        MetaHelper metaHelper =  new MetaHelper(this.buildTargetObjSelectStrategy("field","entryentity"),"cad_keycol");
        metaHelper.setSecondDevelop(true);
        String jsonTree = metaHelper.buildTree2JSON();
        params.setJsonTree(jsonTree);
        // The callback id "fieldNameCol" is what `closedCallBack` matches to apply the selection.
        FormShowParameter fp = this.readyColsTreePage(params,new CloseCallBack(this, "fieldNameCol"));
        fp.setCaption(ResManager.loadKDString("请选择卷算维度数据表中的“二开”字段。", "CosVolCalcDimensionEditPlugin_7", "macc-cad-formplugin"));
        this.getView().showForm(fp);
    }

    /**
     * Collects the last dot-separated segment of each row's value in the given field; for example,
     * "material.number" gives "number". Empty values are skipped, and the resulting names are
     * passed to `FilterStrategy` to be left out of the tree.
     */
    protected IColsSelectStrategy buildTargetObjSelectStrategy(String field,String entity) {
        List<String> existCols = new ArrayList(16);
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

    /**
     * Opens `cad_colstree_select` as a modal dialog, copying every selection parameter into its
     * custom parameters and attaching the given close callback.
     */
    protected FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cad_colstree_select");
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    /**
     * The return data is expected to be a JSON array in a String. Any failure, whether in the cast
     * or in the parsing, is rethrown as a `KDBizException` that carries the error message and the
     * raw data.
     */
    protected JSONArray parseReturnData(ClosedCallBackEvent evt) {
        Object data = evt.getReturnData();

        try {
            return JSON.parseArray((String)data);
        } catch (Exception ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("返回的数据解析失败：%1$s， 参数：%2$s", "CosVolCalcDimensionEditPlugin_8", "macc-cad-formplugin"), ex.getMessage(), data));
        }
    }
}
