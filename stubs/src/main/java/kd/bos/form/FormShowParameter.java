// Stand-in for the host platform: what a form is opened with: its id, app, custom params, callback.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String appId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;
    private boolean lookUp;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The caption set, else the host's: the form's name, a list's with "列表" after it. */
    public String getCaption() {
        if (caption != null) {
            return caption;
        }
        return this instanceof kd.bos.list.ListShowParameter ? getFormName() + "列表" : getFormName();
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** Parameters reach the opened page as JSON: a bean (not text, number, flag, date, list or map) as a JSON object. */
    public void setCustomParam(String key, Object value) {
        customParams.put(key, isBean(value) ? com.alibaba.fastjson.JSON.toJSON(value) : value);
    }

    private static boolean isBean(Object v) {
        return v != null && !(v instanceof CharSequence || v instanceof Number || v instanceof Boolean
                || v instanceof java.util.Date || v instanceof java.util.Collection || v instanceof Map
                || v.getClass().isEnum() || v.getClass().isArray());
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** The form's name: "name" in its definition (a list: its entity's), else its id. */
    public String getFormName() {
        String id = this instanceof kd.bos.list.ListShowParameter
                ? ((kd.bos.list.ListShowParameter) this).getBillFormId() : formId;
        String name = standin.Meta.exists(id) ? standin.Meta.get(id).json.getString("name") : null;
        return name == null ? id : name;
    }

    public FormConfig getFormConfig() {
        return new FormConfig(new kd.bos.dataentity.entity.LocaleString(getFormName()));
    }

    /** Display options (title bar, skipping the permission check on opening): nothing to do here. */
    public void setShowTitle(boolean showTitle) {
    }

    public void setHasRight(boolean hasRight) {
    }

    /** The host gives the client a form to show, in its place, by its JSON; here: form id and params. */
    @Override
    public String toString() {
        return formId + " " + customParams;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }
}
