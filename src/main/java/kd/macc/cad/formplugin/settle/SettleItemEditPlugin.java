/*
 * Drives the settle item edit form, where a parameter page is opened to set a JSON parameter
 * string kept in defaultparam_tag, with a readable summary of it shown in a text field. The page
 * to open lives in parampage, and choosing method oper sets it to cad_settleoperation. Clicking
 * calcparam or precondition opens that page modally, passing the stored JSON and the item number.
 * On close the returned JSON is stored, and its summary goes to precondition when method is oper,
 * otherwise to calcparam. A new item gets the app id as appnum, and any stored parameter is
 * summarized at once.
 */
package kd.macc.cad.formplugin.settle;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class SettleItemEditPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(SettleItemEditPlugin.class);

    /**
     * Both keys serve as clickable field keys and as callback action ids.
     */
    private static final String CALCPARAM = "calcparam";

    private static final String PRE_CONDITION = "precondition";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the value oper changes parampage, and other methods leave it as it was.
        if ("method".equals(propertyName)) {
            String method = (String) this.getModel().getValue("method");
            if ("oper".equals(method)) {
                this.getModel().setValue("parampage", "cad_settleoperation");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Removes the clear buttons from both summary fields, so their text changes only through
        // setCalcParam.
        deleteTextClearButton(PRE_CONDITION);
        deleteTextClearButton(CALCPARAM);
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String appId = this.getView().getFormShowParameter().getAppId();
        // appnum is the field the settle item list filters on by app.
        this.getModel().setValue("appnum", appId);
        String defaultparam = (String) this.getModel().getValue("defaultparam_tag");
        if (!CadEmptyUtils.isEmpty(defaultparam)) {
            setCalcParam(defaultparam);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{CALCPARAM});
        this.addClickListeners(new String[]{PRE_CONDITION});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();

        // Both fields open the same page, and fieldKey becomes the action id that closedCallBack
        // checks.
        if (CALCPARAM.equals(fieldKey) || PRE_CONDITION.equals(fieldKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            // An empty parampage gives the form id "null" through String.valueOf.
            showParameter.setFormId(String.valueOf(this.getModel().getValue("parampage")));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            //设置默认参数
            showParameter.getCustomParams().put("defaultparam", this.getModel().getValue("defaultparam_tag"));
            //设置结算项目用于初始化不同的结算项目页面
            showParameter.getCustomParams().put("settleitemnumber", this.getModel().getValue("number"));
            // 设置回调
            showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            try {
                // A failure to open is logged and shown as a localized notice instead of being
                // thrown.
                this.getView().showForm(showParameter);
            } catch (Exception e) {
                logger.info("SettleItemEditPlugin -> click -> ", e);
                this.getView().showErrorNotification(ResManager.loadKDString("此参数页面不存在。", "SettleItemEditPlugin_0", "macc-cad-formplugin"));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CALCPARAM.equals(actionId) || PRE_CONDITION.equals(actionId)) {
            // An empty or null result leaves both the tag and the summary unchanged.
            String defaultparam = (String) closedCallBackEvent.getReturnData();
            if (!CadEmptyUtils.isEmpty(defaultparam)) {
                setCalcParam(defaultparam);
                // The tag is written after setCalcParam, so that method's reset of the
                // data-changed flag comes before this change rather than after it.
                this.getModel().setValue("defaultparam_tag", defaultparam);
            }
        }
    }

    private void setCalcParam(String defaultparam) {
        if (CadEmptyUtils.isEmpty(defaultparam)) {
            return;
        }
        // E.g. {"calscheme":123,"calcparainfo":"Scheme A"} shows "Scheme A", while {} has no
        // calcparainfo and falls back to the localized text for "already set".
        Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(defaultparam, Map.class);
        String calcparainfo = map.get("calcparainfo");
        if (CadEmptyUtils.isEmpty(calcparainfo)) {
            calcparainfo = ResManager.loadKDString("已设置", "SettleItemEditPlugin_1", "macc-cad-formplugin");
        }
        String method = (String) this.getModel().getValue("method");
        if ("oper".equals(method)) {
            this.getModel().setValue(PRE_CONDITION, calcparainfo);
        } else {
            this.getModel().setValue(CALCPARAM, calcparainfo);
        }
        // Resets the data-changed flag right after writing the summary field.
        getView().getModel().setDataChanged(false);
    }

    /**
     * Sends the control the metadata patch {"item":{"showClearButton":false}}.
     */
    private void deleteTextClearButton(final String buttonKey) {
        Map<String, Object> editor = new HashMap<>();
        Map<String, Object> item = new HashMap<>();
        editor.put("showClearButton", false);
        item.put("item", editor);
        this.getView().updateControlMetadata(buttonKey, item);
    }

}
