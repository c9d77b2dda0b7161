// Stand-in for the host platform: an open form: creates its plug-ins, runs their events, records what it shows.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.ProgressBar;
import kd.bos.ext.form.control.CountDown;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.base.AbstractBasedataController;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new HashMap<>();

    /** The open form with this page id; null once it is closed. */
    public static FormView byPageId(String pageId) {
        return VIEWS.get(pageId);
    }
    protected static final Set<String> HOST_OPERATIONS = Set.of("save", "submit", "unsubmit", "audit", "unaudit",
            "delete", "enable", "disable");
    private static int pages;
    /** The shell's requests so far: each command is one; a form's plug-ins live for one request. */
    private static int requests;

    protected final Meta meta;
    protected final FormShowParameter param;
    protected final FormView parent;
    protected Model model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<String> pluginNames = new ArrayList<>();
    private int request;
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache(this);
    private final Set<String> hidden = new LinkedHashSet<>();
    private final Set<String> disabled = new LinkedHashSet<>();
    private Object returnData;
    private boolean closed;
    private ConfirmCallBackListener pendingConfirm;
    private String pendingCustomValue;

    protected FormView(Meta meta, FormShowParameter param, FormView parent) {
        this.meta = meta;
        this.param = param;
        this.parent = parent;
        if (param.getPageId() == null) {
            param.setPageId("page" + (++pages));
        }
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
        }
        VIEWS.put(param.getPageId(), this);
        this.model = new Model(this, meta.entityType);
    }

    /** Opens a form as the host does: plug-ins from the metadata, then their events in order. */
    public static FormView open(FormShowParameter param, FormView parent) {
        return open(param, parent, null);
    }

    /** With copyOf, the host's copy: the new bill holds the row's data without its ids, then afterCopyData. */
    static FormView open(FormShowParameter param, FormView parent, DynamicObject copyOf) {
        if (param instanceof ListShowParameter) {
            return ListView.openList((ListShowParameter) param, parent);
        }
        FormView view = new FormView(Meta.get(param.getFormId()), param, parent);
        view.createPlugins(view.meta.plugins());
        if (!view.start()) {
            return null;
        }
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (pk != null && !"".equals(pk) && !view.meta.isBill()) {
            pk = null;
        }
        if (copyOf != null) {
            view.model.copyOf(copyOf);
            view.fire(p -> p.afterCopyData(new EventObject(view)));
        } else if (pk != null && !"".equals(pk)) {
            view.model.load(pk);
            view.fire(p -> p.afterLoadData(new EventObject(view)));
        } else {
            view.model.createNewData();
            view.fire(p -> p.afterCreateNewData(new EventObject(view)));
        }
        view.fire(p -> p.beforeBindData(new EventObject(view)));
        view.fire(p -> p.afterBindData(new EventObject(view)));
        Out.print("form shown: " + param.getFormId() + " " + param.getCustomParams() + reportFilter(param));
        return view;
    }

    protected void createPlugins(List<String> classNames) {
        request = requests;
        pluginNames.addAll(classNames);
        for (String name : classNames) {
            AbstractFormPlugin p = (AbstractFormPlugin) Operations.create(name);
            p.setView(this);
            plugins.add(p);
        }
    }

    /** The shell starts a request (a command). */
    static void newRequest() {
        requests++;
    }

    /**
     * As the host: a request that reaches the form creates its plug-ins anew (initialize, registerListener);
     * the controls keep their state but drop the listeners of the plug-ins before.
     */
    private void ensurePlugins() {
        if (request == requests || closed) {
            return;
        }
        request = requests;
        for (Control c : controls.values()) {
            c.clearListeners();
        }
        plugins.clear();
        List<String> names = new ArrayList<>(pluginNames);
        pluginNames.clear();
        createPlugins(names);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
    }

    /** Whether the plug-in is the one a callback names (by instance, or by class as plug-ins are created anew). */
    static boolean named(Object plugin, AbstractFormPlugin p) {
        return plugin == p || plugin != null
                && p.getClass().getName().equals(plugin instanceof String ? plugin : plugin.getClass().getName());
    }

    /** initialize, registerListener, preOpenForm; false when a plug-in cancels the opening. */
    protected boolean start() {
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            Out.print("open cancelled: " + param.getFormId()
                    + (pre.getCancelMessage() == null ? "" : " " + pre.getCancelMessage())
                    + (pre.getCancelFormShowParameter() == null ? "" : "; shown instead: "
                    + pre.getCancelFormShowParameter()));
            VIEWS.remove(getPageId());
            return false;
        }
        return true;
    }

    protected interface Event {
        void run(AbstractFormPlugin p);
    }

    protected void fire(Event e) {
        ensurePlugins();
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            e.run(p);
        }
    }

    public List<AbstractFormPlugin> plugins() {
        ensurePlugins();
        return plugins;
    }

    public Meta meta() {
        return meta;
    }

    public boolean isClosed() {
        return closed;
    }

    public Set<String> hidden() {
        return hidden;
    }

    public Set<String> disabled() {
        return disabled;
    }

    public FormShowParameter getFormShowParameter() {
        return param;
    }

    public String getPageId() {
        return param.getPageId();
    }

    public String getEntityId() {
        return meta.id;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public IFormView getParentView() {
        return parent;
    }

    public IFormView getView(String pageId) {
        return VIEWS.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return VIEWS.get(pageId);
    }

    /**
     * A field's editor, an entry's grid, the form's root, or the control the metadata names; other keys are
     * buttons. The root holds the header fields' editors, an entry's grid its fields' editors. Keys are
     * lower case; the lookup ignores case.
     */
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        key = key.toLowerCase(java.util.Locale.ROOT);
        ensurePlugins();
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            controls.put(key, c);
            IDataEntityProperty prop = model.getDataEntityType().findProperty(key);
            IDataEntityType holder = c instanceof FormRoot ? model.getDataEntityType()
                    : c instanceof EntryGrid && prop instanceof DynamicCollectionProperty
                    ? ((DynamicCollectionProperty) prop).getItemType() : null;
            for (IDataEntityProperty p : holder == null ? new ArrayList<IDataEntityProperty>() : holder.getProperties()) {
                if (!"id".equals(p.getName()) && !(p instanceof DynamicCollectionProperty
                        && ((DynamicCollectionProperty) p).getItemType() instanceof kd.bos.entity.EntryType)) {
                    ((Container) c).getItems().add(getControl(p.getName()));
                }
            }
        }
        return (T) c;
    }

    protected Control createControl(String key) {
        Control c;
        com.alibaba.fastjson.JSONObject named = meta.json.getJSONObject("controls");
        IDataEntityProperty p = model.getDataEntityType().findProperty(key);
        if (named != null && named.containsKey(key)) {
            c = (Control) Operations.create(named.getString(key));
        } else if (p instanceof MulBasedataProp) {
            c = new MulBasedataEdit();
        } else if (p instanceof BasedataProp) {
            c = new BasedataEdit();
        } else if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
            c = new EntryGrid();
        } else if (p instanceof kd.bos.entity.property.ItemClassTypeProp) {
            c = new kd.bos.form.field.ItemClassTypeEdit();
        } else if (p != null && "combo".equals(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getKind())) {
            c = new ComboEdit();
        } else if (p != null && "mulcombo".equals(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getKind())) {
            c = new kd.bos.form.field.MulComboEdit();
        } else if (p != null) {
            c = new FieldEdit();
        } else if (key.equals(meta.id)) {
            c = new FormRoot();
        } else {
            c = new Button();
        }
        c.setKey(key);
        c.setView(this);
        return c;
    }

    public Container getRootControl() {
        return getControl(meta.id);
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            if (Boolean.TRUE.equals(visible)) {
                hidden.remove(k);
            } else {
                hidden.add(k);
            }
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            if (Boolean.TRUE.equals(enable)) {
                disabled.remove(k);
            } else {
                disabled.add(k);
            }
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            setEnable(enable, k + "[" + row + "]");
        }
    }

    /**
     * An empty body in this stub, so nothing is sent anywhere; in the host, updateView pushes the
     * model's current values to the client page. Here, show() prints the state instead.
     */
    public void updateView() {
    }

    public void updateView(String key) {
    }

    public void updateView(String key, int row) {
    }

    /**
     * Ignores both arguments in this stub. In the host, the given properties change the control's
     * metadata on the client side.
     */
    public void updateControlMetadata(String key, Map<String, Object> props) {
    }

    public void refresh() {
    }

    public void showTipNotification(String message) {
        Out.print("tip: " + message);
    }

    /**
     * The delay is ignored in this stub. In the host, it sets how long the tip stays on screen.
     */
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    public void showErrorNotification(String message) {
        Out.print("error: " + message);
    }

    public void showSuccessNotification(String message) {
        Out.print("success: " + message);
    }

    /**
     * The delay is ignored here as well, unlike the host, where it sets how long the notification
     * is shown.
     */
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    public void showMessage(String message) {
        Out.print("message: " + message);
    }

    /**
     * The message type is ignored in this stub; only the text and any detail are printed. The host
     * shows a message box of that type.
     */
    public void showMessage(String message, String detail, MessageTypes type) {
        Out.print("message: " + message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    public void showOperationResult(OperationResult result) {
        Out.print("operation result: " + result);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, "", options, ConfirmTypes.Default, listener);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        showConfirm(message, "", options, type, listener);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null, null);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, type, listener, buttonNames, null);
    }

    /**
     * No message box appears in this stub. Only the listener and custom value are kept, until
     * answerConfirm delivers the user's answer. The options, confirm type and button names are
     * ignored here, whereas the host shows a box with those buttons and names.
     */
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        pendingConfirm = listener;
        pendingCustomValue = customValue;
        Out.print("confirm: " + message);
    }

    /** A message box whose closing (confirm OK) reaches the listener. */
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        showMessage(message);
        pendingConfirm = listener;
        pendingCustomValue = null;
    }

    /**
     * Drops the button names before passing the call on, so they never reach the confirm in this
     * stub.
     */
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, "", options, type, listener);
    }

    /** The user answers the open confirm box. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener == null) {
            Out.print("no confirm open");
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, pendingCustomValue);
        for (AbstractFormPlugin p : new ArrayList<>(plugins())) {
            if (listener.getPlugin() == null || named(listener.getPlugin(), p)) {
                p.confirmCallBack(e);
            }
        }
    }

    /**
     * An empty body in this stub; the host shows a loading mask with this text on the client.
     */
    public void showLoading(LocaleString text) {
    }

    /**
     * An empty body here, while the host removes the loading mask.
     */
    public void hideLoading() {
    }

    /** Opens the form for real; as in the host, a form with no definition can't open. */
    public void showForm(FormShowParameter parameter) {
        if (parameter.getAppId() == null) {
            parameter.setAppId(param.getAppId());
        }
        FormView child = open(parameter, this);
        if (child != null) {
            Shell.opened(child);
        }
    }

    /** A report's query filter as the shell prints it: " filter [costtype = 5, ...]"; "" for other forms. */
    private static String reportFilter(FormShowParameter p) {
        if (!(p instanceof ReportShowParameter) || ((ReportShowParameter) p).getQueryParam() == null) {
            return "";
        }
        List<String> items = new ArrayList<>();
        for (FilterItemInfo i : ((ReportShowParameter) p).getQueryParam().getFilter().getFilterItems()) {
            items.add(i.getPropName() + " " + i.getCompareType() + " " + Shell.text(i.getValue()));
        }
        return " filter " + items;
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = new FormOperate(operateKey, option, this, selectedRows());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            Out.print("op " + operateKey + ": cancelled"
                    + (before.getCancelMessage() == null ? "" : " " + before.getCancelMessage()));
            return result;
        }
        result = runOperation(operateKey, option);
        Out.print("op " + operateKey + ": " + result);
        // refresh is a form operation, no data operation: its listeners get no operation result
        OperationResult done = "refresh".equals(operateKey) ? null : result;
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, done)));
        return result;
    }

    /** A new bill of this entity copied from the row; it becomes the current form. */
    protected void openCopy(BillShowParameter bsp, DynamicObject row) {
        bsp.setFormId(meta.id);
        bsp.setAppId(param.getAppId());
        FormView copy = open(bsp, this, row);
        if (copy != null) {
            Shell.opened(copy);
        }
    }

    /** An operation on a bill form carries the bill itself as its selected row. */
    protected ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (meta.isBill()) {
            DynamicObject bill = model.getDataEntity();
            ListSelectedRow row = new ListSelectedRow(bill.getPkValue());
            row.setBillNo(bill.containsProperty("billno") ? bill.getString("billno") : null);
            row.setNumber(bill.containsProperty("number") ? bill.getString("number") : null);
            rows.add(row);
        }
        return rows;
    }

    /** The host's part of an operation: "close" closes the form; standard operations on a bill or basic data run on the model's row. */
    protected OperationResult runOperation(String operateKey, OperateOption option) {
        if ("close".equals(operateKey)) {
            close();
            return new OperationResult();
        }
        Object pk = model.getDataEntity().getPkValue();
        if ("refresh".equals(operateKey) && pk != null && !Long.valueOf(0L).equals(pk)
                && Store.load(meta.id, pk) != null) {
            model.load(pk);
            fire(p -> p.beforeBindData(new EventObject(this)));
            fire(p -> p.afterBindData(new EventObject(this)));
            return new OperationResult();
        }
        if ("copy".equals(operateKey) && meta.isBill()) {
            // the host's copy on an edit form: the same page takes the bill's data as a new bill, then afterCopyData
            model.copyOf(model.getDataEntity(true));
            param.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
            fire(p -> p.afterCopyData(new EventObject(this)));
            fire(p -> p.beforeBindData(new EventObject(this)));
            fire(p -> p.afterBindData(new EventObject(this)));
            return new OperationResult();
        }
        if ("newentry".equals(operateKey) || "deleteentry".equals(operateKey)) {
            entryOperation(operateKey);
            return new OperationResult();
        }
        if (meta.isBill() && (HOST_OPERATIONS.contains(operateKey) || meta.hasOperation(operateKey))) {
            OperationResult r = Operations.execute(operateKey, meta.id, new DynamicObject[]{model.getDataEntity(true)},
                    option);
            if (r.isSuccess() && "save".equals(operateKey)) {
                model.setDataChanged(false);
            }
            return r;
        }
        return new OperationResult();
    }

    /** newentry adds a row to the form's (first) entry, deleteentry deletes its selected rows. */
    private void entryOperation(String operateKey) {
        String entry = null;
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (entry == null && p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getItemType() instanceof kd.bos.entity.EntryType) {
                entry = p.getName();
            }
        }
        if (entry == null) {
            return;
        }
        if ("newentry".equals(operateKey)) {
            model.createNewEntryRow(entry);
            return;
        }
        EntryGrid grid = getControl(entry);
        model.deleteEntryRows(entry, grid.getSelectRows());
        grid.selectRows(new int[0]);
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Closes the form; the opener's callback plug-in hears it with the returned data. */
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel() || closed) {
            return;
        }
        closed = true;
        VIEWS.remove(getPageId());
        Out.print("form closed: " + param.getFormId() + (returnData == null ? "" : " returned " + returnData));
        CloseCallBack cb = param.getCloseCallBack();
        if (parent != null && cb != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), returnData, this);
            for (AbstractFormPlugin p : new ArrayList<>(parent.plugins())) {
                if (named(cb.getPlugin(), p)) {
                    p.closedCallBack(e);
                }
            }
        }
    }

    /**
     * An empty body in this stub. In the host, this sends the given view's pending client actions
     * to the page.
     */
    public void sendFormAction(IFormView view) {
    }

    /** The user clicks a control: beforeClick, then click, for the listeners it has (all plug-ins if none). */
    public void click(String key) {
        Control c = getControl(key);
        List<ClickListener> listeners = new ArrayList<>(c.getClickListeners());
        if (listeners.isEmpty()) {
            listeners.addAll(plugins);
        }
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (ClickListener l : listeners) {
            l.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener l : listeners) {
                l.click(new EventObject(c));
            }
        }
    }

    /** The operation a toolbar item runs: the metadata's "items". */
    protected String operationOf(String itemKey) {
        com.alibaba.fastjson.JSONObject items = meta.json.getJSONObject("items");
        return items == null ? null : items.getString(itemKey);
    }

    /** The user clicks a toolbar item: beforeItemClick, then itemClick, then its operation if the metadata names one. */
    public void itemClick(String toolbar, String itemKey) {
        Control bar = getControl(toolbar);
        String opKey = operationOf(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey, opKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        fire(p -> p.itemClick(new ItemClickEvent(bar, itemKey, opKey)));
        if (opKey != null) {
            invokeOperation(opKey);
        }
    }

    public void f7(String field, int row) {
        f7(field, row, new ArrayList<>());
    }

    /**
     * The user opens the F7 list of a reference field; prints its filters and the rows it offers. Picked ids
     * (those offered) fill a single reference: the first at the row, further ones the rows below (added when
     * missing); then afterF7Select.
     */
    public void f7(String field, int row, List<Long> picks) {
        IDataEntityProperty p = model.getDataEntityType().findProperty(field);
        String entity = p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId()
                : ((BasedataProp) p).getBaseEntityId();
        BasedataEdit edit = getControl(field);
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(entity);
        lsp.setAppId(param.getAppId());
        lsp.getListFilterParameter().getQFilters().addAll(edit.getQFilters());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, row, lsp);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            Out.print("f7 cancelled: " + field);
            return;
        }
        List<QFilter> filters = lsp.getListFilterParameter().all();
        filters.addAll(e.getCustomQFilters());
        filters.addAll(controllerFilters(entity, edit));
        Out.print("f7 filter: " + (filters.isEmpty() ? "none" : join(filters)));
        String orderBy = lsp.getListFilterParameter().getOrderBy();
        List<Object> offered = Orm.ids(entity, filters.toArray(new QFilter[0]), orderBy == null ? "id" : orderBy + ",id");
        Out.print("f7 rows: " + offered);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (Long id : picks) {
            if (offered.contains(id)) {
                picked.add(new ListSelectedRow(id));
            } else {
                Out.print("f7 not offered: " + id);
            }
        }
        if (picked.isEmpty()) {
            return;
        }
        if (p instanceof MulBasedataProp) {
            // the picked rows replace the field's references
            List<DynamicObject> refs = new ArrayList<>();
            for (int i = 0; i < picked.size(); i++) {
                DynamicObject ref = new DynamicObject(((MulBasedataProp) p).getItemType());
                ref.set("fbasedataid", picked.get(i).getPrimaryKeyValue());
                refs.add(ref);
            }
            model.setValue(field, refs, row);
            return;
        }
        String entry = p.getParent() instanceof kd.bos.entity.EntryType ? p.getParent().getName() : null;
        for (int i = 0; i < picked.size(); i++) {
            if (entry != null && row + i >= model.getEntryRowCount(entry)) {
                model.createNewEntryRow(entry);
            }
            model.setValue(field, picked.get(i).getPrimaryKeyValue(), entry == null ? -1 : row + i);
        }
        AfterF7SelectEvent after = new AfterF7SelectEvent(edit, row, picked);
        for (AfterF7SelectListener l : new ArrayList<>(edit.getAfterF7SelectListeners())) {
            l.afterF7Select(after);
        }
    }

    /** The user clicks a row of an entry (on a field): the row becomes current, then entryRowClick. */
    public void rowClick(String entry, int row, String field) {
        EntryGrid grid = getControl(entry);
        model.setEntryCurrentRowIndex(entry, row);
        grid.selectRows(row);
        grid.getEntryState().setFocusField(field);
        RowClickEvent e = new RowClickEvent(grid, row);
        for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
            l.entryRowClick(e);
        }
    }

    /** The user clicks the link of an entry field in a row. */
    public void hyperLinkClick(String field, int row) {
        EntryGrid grid = getControl(model.getDataEntityType().findProperty(field).getParent().getName());
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, field, row);
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
            l.hyperLinkClick(e);
        }
    }

    /** Time passes: started progress bars tick, started countdowns run out. */
    public void progress() {
        ensurePlugins();
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof ProgressBar) {
                ((ProgressBar) c).tick();
            } else if (c instanceof CountDown) {
                ((CountDown) c).elapse();
            }
        }
    }

    static String join(List<QFilter> filters) {
        StringBuilder sb = new StringBuilder();
        for (QFilter f : filters) {
            sb.append(sb.length() == 0 ? "" : " AND ").append(f);
        }
        return sb.toString();
    }

    /** Filters from the entity's controller (metadata "controller"), asked with the list or editor as source. */
    static List<QFilter> controllerFilters(String entity, Object source) {
        List<QFilter> filters = new ArrayList<>();
        String controller = Meta.exists(entity) ? Meta.get(entity).json.getString("controller") : null;
        if (controller != null) {
            BaseDataCustomControllerEvent e = new BaseDataCustomControllerEvent(source);
            ((AbstractBasedataController) Operations.create(controller)).buildBaseDataCoreFilter(e);
            filters.addAll(e.getQfilters());
        }
        return filters;
    }

    /** What the form shows now: header values, entry row counts, hidden and disabled keys. */
    public void show() {
        Out.print("form " + meta.id + ": " + values(model.getDataEntity()));
        if (!hidden.isEmpty()) {
            Out.print("hidden: " + hidden);
        }
        if (!disabled.isEmpty()) {
            Out.print("disabled: " + disabled);
        }
        for (Map.Entry<String, Control> c : controls.entrySet()) {
            if (c.getValue() instanceof ComboEdit && ((ComboEdit) c.getValue()).getComboItems() != null
                    && !((ComboEdit) c.getValue()).getComboItems().isEmpty()) {
                List<String> options = new ArrayList<>();
                for (kd.bos.form.field.ComboItem item : ((ComboEdit) c.getValue()).getComboItems()) {
                    options.add(item.getValue());
                }
                Out.print("options " + c.getKey() + ": " + options);
            }
        }
        Map<String, String> labels = new LinkedHashMap<>();
        for (Map.Entry<String, Control> c : controls.entrySet()) {
            if (c.getValue() instanceof kd.bos.form.control.Label && ((kd.bos.form.control.Label) c.getValue()).getText() != null) {
                labels.put(c.getKey(), ((kd.bos.form.control.Label) c.getValue()).getText());
            }
        }
        if (!labels.isEmpty()) {
            Out.print("labels: " + labels);
        }
        showOperationColumns();
    }

    /** Prints the rows of an entry, one a line. */
    public void showRows(String entry) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = model.getEntryEntity(entry);
        for (int i = 0; i < rows.size(); i++) {
            Out.print(entry + "[" + i + "]: " + values(rows.get(i)));
        }
    }

    private static Map<String, Object> values(DynamicObject data) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            values.put(p.getName(), Shell.text(data.get(p.getName())));
        }
        return values;
    }

    /**
     * The operation columns the metadata names ("operationColumns": {column: {"entry": grid, "items": {key: shown}}}):
     * per row of the grid, its items are prepared (packageData listeners may hide or rename them); prints the shown ones.
     */
    private void showOperationColumns() {
        com.alibaba.fastjson.JSONObject columns = meta.json.getJSONObject("operationColumns");
        for (String key : columns == null ? new java.util.HashSet<String>() : columns.keySet()) {
            String entry = columns.getJSONObject(key).getString("entry");
            EntryGrid grid = getControl(entry);
            kd.bos.dataentity.entity.DynamicObjectCollection rows = model.getEntryEntity(entry);
            for (int i = 0; i < rows.size(); i++) {
                List<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
                for (Map.Entry<String, Object> item : columns.getJSONObject(key).getJSONObject("items").entrySet()) {
                    kd.bos.form.operatecol.OperationColItem colItem = new kd.bos.form.operatecol.OperationColItem(
                            item.getKey(), new LocaleString(item.getKey()));
                    colItem.setVisible(Boolean.TRUE.equals(item.getValue()));
                    items.add(colItem);
                }
                kd.bos.form.events.PackageDataEvent e = new kd.bos.form.events.PackageDataEvent(getControl(key), rows.get(i), items);
                for (kd.bos.form.events.PackageDataListener l : new ArrayList<>(grid.getPackageDataListeners())) {
                    l.packageData(e);
                }
                List<String> shown = new ArrayList<>();
                for (kd.bos.form.operatecol.OperationColItem item : items) {
                    if (item.isVisible()) {
                        String name = item.getOperationName().toString();
                        shown.add(name.equals(item.getOperationKey()) ? name : item.getOperationKey() + " " + name);
                    }
                }
                Out.print(key + " row " + i + ": " + shown);
            }
        }
    }
}
