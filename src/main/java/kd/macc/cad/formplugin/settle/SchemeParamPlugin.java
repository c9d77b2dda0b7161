/*
 * Runs the modal dialog where a calculation scheme is picked for a settle item, with the model
 * field calscheme as the state shared by its handlers. Before binding, it pre-fills calscheme from
 * the JSON string passed in as defaultparam, and may hide the OK and cancel buttons. When the
 * calscheme F7 opens, the choices are limited to cad_query_scheme ids whose form matches the
 * entity tied to the settleitemnumber parameter. OK serializes the chosen scheme's id and name to
 * JSON, hands that to the calling form and closes the dialog.
 */
package kd.macc.cad.formplugin.settle;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class SchemeParamPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only to record a failed parse of defaultparam in beforeBindData.
     */
    private static final Log logger = LogFactory.getLog(SchemeParamPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"btnok"});
        // addF7Listener looks controls up on the view, so this needs the form's controls to exist;
        // keys with no control are skipped.
        this.addF7Listener(this, "calscheme");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // The key is compared ignoring case, and every other button key is left to the base class.
        if ("btnok".equalsIgnoreCase(key)) {
            //返回参数到调用界面
            returnDataToParent();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The caller passes the JSON string it got back from an earlier OK, e.g.
        // {"calscheme":123,"calcparainfo":"..."}, and only calscheme is read from it.
        Object defaultParam = this.getView().getFormShowParameter().getCustomParam("defaultparam");
        if (ObjectUtils.isNotEmpty(defaultParam)) {
            Map<String, Long> map = null;
            try {
                // A non-string value or malformed JSON throws here and is only logged, so
                // calscheme stays unset while the hide-flag check below still runs.
                map=(Map<String, Long>)SerializationUtils.fromJsonString((String)defaultParam, Map.class);
                this.getModel().setValue("calscheme", map.get("calscheme"));
            }
            catch (Exception ex) {
                logger.info("SchemeParamPlugin -> beforeBindData -> fromJsonString报错:", ex);
            }

            // The buttons are hidden only inside the non-empty defaultparam branch, so hideflag
            // without defaultparam keeps both buttons.
            Boolean hideFlag = (Boolean)this.getView().getFormShowParameter().getCustomParam("hideflag");
            if (hideFlag != null && hideFlag) {
                this.getView().setVisible(false, new String[]{"btncancel"});
                this.getView().setVisible(false, new String[]{"btnok"});
            }
        }
    }

    /**
     * 返回参数到调用界面
     */
    private void returnDataToParent() {
        // With no scheme chosen the map stays empty and an empty JSON object is returned; the edit
        // form then shows its default summary text.
        Map<String, Object> paramMap = new HashMap<>(16);
        DynamicObject calScheme = (DynamicObject)this.getModel().getValue("calscheme");
        if (calScheme != null) {
            paramMap.put("calscheme", calScheme.getLong("id"));
            paramMap.put("calcparainfo", calScheme.getString("name"));
        }
        String filterString = SerializationUtils.toJsonString(paramMap);
        this.getView().returnDataToParent(filterString);
        this.getView().close();
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The edit form fills settleitemnumber from the settle item's number.
        String settleItemNumber = (String)getView().getFormShowParameter().getCustomParam("settleitemnumber");
        String entityNumber = "";
        // Any item number not listed keeps entityNumber empty, so no id filter is added below.
        switch (settleItemNumber) {
            case "ACA_ITEM_021":
                entityNumber = "aca_terminalcalwizards";// 终端计算
                break;
            case "PCT_ITEM_211":
            case "PCT_ITEM_212":
                entityNumber = "pct_costranswizards";// 费用传递
                break;
            case "PCT_ITEM_209":
            case "PCT_ITEM_210":
                entityNumber = "pct_feetranswizards"; // 费率传递
                break;
            case "PCT_ITEM_501":
                entityNumber = "pct_closeaccount";
                break;
        }
        if (!entityNumber.equals("")) {
            // Finds the scheme records whose form number equals the mapped entity, reading only
            // their ids.
            QFilter filter = new QFilter("formid.number", "=", entityNumber);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                    "cad_query_scheme",
                    "id",
                    new QFilter[] {filter});
            List<Long> ids = new ArrayList<Long>(16);
            if(!dynamicObjects.isEmpty()){
                for(DynamicObject dynamicObject : dynamicObjects){
                    ids.add(dynamicObject.getLong("id"));
                }
            }
            // The id filter joins the list's existing filters, but for pct_closeaccount those are
            // cleared first, so the id list is the only restriction.
            List<QFilter> qFilters = ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters();
            if ("pct_closeaccount".equals(entityNumber)) {
                qFilters.clear();
            }
            qFilters.add(new QFilter("id", "in", ids));
        }
    }
    /**
     * 注册F7事件
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String name : f7Name) {
            BasedataEdit f7Control = (BasedataEdit)getView().getControl(name);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }
}
