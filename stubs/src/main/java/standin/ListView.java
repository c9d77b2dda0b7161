// Stand-in for the host platform: an open list of an entity: its plug-ins filter the rows, operations run on the selection.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection all = new ListSelectedRowCollection();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    /** The filter panel's values by column field name (e.g. "org.name": ids). */
    private final Map<String, List<Object>> panel = new LinkedHashMap<>();
    private FilterContainerInitArgs filterInit;
    private List<IListColumn> columns = new ArrayList<>();
    /** The columns' event: plug-ins may replay it later (on a search) and change its columns again. */
    private BeforeCreateListColumnsArgs columnArgs;
    /** The order setFilter gave the rows (null: by id). */
    private String orderBy;
    /** Cell texts plug-ins set, by "row field". */
    private final Map<String, Object> cells = new LinkedHashMap<>();

    protected ListView(Meta meta, ListShowParameter param, FormView parent) {
        super(meta, param, parent);
    }

    public static ListView openList(ListShowParameter param, FormView parent) {
        if (param.getFormId() == null) {
            param.setFormId("bos_list");
        }
        ListView view = new ListView(Meta.get(param.getBillFormId()), param, parent);
        view.createPlugins(view.meta.listPlugins());
        if (!view.start()) {
            return null;
        }
        view.initFilterContainer();
        view.refresh();
        Out.print("list shown: " + param.getBillFormId() + " " + view.rowIds()
                + (param.getCustomParams().isEmpty() ? "" : " " + param.getCustomParams()));
        return view;
    }

    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            BillList list = new BillList();
            list.setKey(key);
            list.setView(this);
            return list;
        }
        return super.createControl(key);
    }

    private interface ListEvent {
        void run(AbstractListPlugin p);
    }

    private void fireList(ListEvent e) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                e.run((AbstractListPlugin) p);
            }
        });
    }

    /**
     * The filter panel: a common column per header field ("f.name" for a reference, its options the referenced
     * rows), then filterContainerInit; the columns' defaults become the panel's values. A request of the filter
     * panel (search, F7) initialises it again for that request's plug-ins, the panel's values kept.
     */
    private void initFilterContainer() {
        initFilterColumns();
        for (FilterColumn c : filterInit.getCommonFilterColumns()) {
            List<Object> values = new ArrayList<>(c.getDefaultValues());
            values.removeIf(v -> v == null || "".equals(v));
            if (!values.isEmpty()) {
                panel.put(c.getFieldName(), values);
            }
        }
    }

    private void initFilterColumns() {
        FilterContainerInitEvent init = new FilterContainerInitEvent(getControl("billlistap"));
        for (IDataEntityProperty p : meta.entityType.getProperties()) {
            if ("id".equals(p.getName()) || p instanceof DynamicCollectionProperty) {
                continue;
            }
            CommonFilterColumn c;
            if (p instanceof BasedataProp && !comboColumn(p.getName())) {
                CommonBaseDataFilterColumn b = new CommonBaseDataFilterColumn();
                String entity = ((BasedataProp) p).getBaseEntityId();
                b.setBaseEntityId(entity);
                // a reference the definition's "referenceColumns" names ("org.id") goes by its id in the panel
                com.alibaba.fastjson.JSONArray byId = meta.json.getJSONArray("referenceColumns");
                b.setFieldName(p.getName() + (byId != null && byId.contains(p.getName() + ".id") ? ".id" : ".name"));
                for (Object id : Orm.ids(entity, new QFilter[0], "id")) {
                    DynamicObject row = Store.load(entity, id);
                    String name = row.containsProperty("name") ? row.getString("name") : String.valueOf(id);
                    b.getComboItems().add(new ComboItem(new LocaleString(name), String.valueOf(id)));
                }
                c = b;
            } else {
                c = new CommonFilterColumn();
                c.setFieldName(comboColumn(p.getName()) ? p.getName() + ".id" : p.getName());
                com.alibaba.fastjson.JSONObject combos = meta.json.getJSONObject("comboItems");
                if (combos != null && combos.containsKey(p.getName())) {
                    for (Object v : combos.getJSONArray(p.getName())) {
                        c.getComboItems().add(new ComboItem(new LocaleString(v.toString()), v.toString()));
                    }
                }
            }
            c.setKey(c.getFieldName());
            c.setCaption(p.getDisplayName());
            c.setType(((DynamicProperty) p).getKind());
            c.setCommonFilters(panel);
            init.getCommonFilterColumns().add(c);
        }
        filterInit = new FilterContainerInitArgs(init);
        fireList(p -> p.filterContainerInit(filterInit));
    }

    /** A reference the definition's "comboColumns" names ("org.id"): its panel column is a combo the plug-ins fill. */
    private boolean comboColumn(String field) {
        com.alibaba.fastjson.JSONArray names = meta.json.getJSONArray("comboColumns");
        return names != null && names.contains(field + ".id");
    }

    /** The name a panel column's values go by in a search and a filter: "f.id" for a reference column. */
    private static String searchName(FilterColumn c) {
        return c instanceof CommonBaseDataFilterColumn
                ? c.getFieldName().substring(0, c.getFieldName().lastIndexOf('.')) + ".id" : c.getFieldName();
    }

    /** The panel column a user names: its field name, its search name or the field itself. */
    private FilterColumn column(String name) {
        for (FilterColumn c : filterInit.getCommonFilterColumns()) {
            if (name.equals(c.getFieldName()) || name.equals(searchName(c))
                    || c instanceof CommonBaseDataFilterColumn && (name + ".name").equals(c.getFieldName())) {
                return c;
            }
        }
        throw new IllegalArgumentException("no filter column " + name);
    }

    /** The list's columns: the fields of the header and entries ("f.number", "f.name" for a reference). */
    private void createColumns() {
        List<IListColumn> cols = new ArrayList<>();
        for (EntityType t : meta.entityType.getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if ("id".equals(p.getName()) || p instanceof DynamicCollectionProperty) {
                    continue;
                }
                if (p instanceof BasedataProp) {
                    cols.add(new ListColumn(p.getName() + ".number"));
                    cols.add(new ListColumn(p.getName() + ".name"));
                } else {
                    cols.add(new ListColumn(p.getName()));
                }
            }
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(getControl("billlistap"), cols);
        fireList(p -> p.beforeCreateListColumns(args));
        columns = cols;
        columnArgs = args;
    }

    /**
     * The user sets a panel column's values (none clears it) and searches: filterContainerSearchClick with the
     * panel's values, which plug-ins may drop; the rest stay in the panel and filter the rows read again.
     */
    public void search(String name, List<Object> values) {
        initFilterColumns();
        FilterColumn column = column(name);
        if (values.isEmpty()) {
            panel.remove(column.getFieldName());
        } else {
            panel.put(column.getFieldName(), values);
        }
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        Map<String, List<Object>> current = null;
        for (Map.Entry<String, List<Object>> e : panel.entrySet()) {
            Map<String, List<Object>> entry = new LinkedHashMap<>();
            entry.put("FieldName", new ArrayList<>(Arrays.asList(searchName(column(e.getKey())))));
            entry.put("Value", new ArrayList<>(e.getValue()));
            custom.add(entry);
            if (e.getKey().equals(column.getFieldName())) {
                current = entry;
            }
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
        filterValues.put("customfilter", custom);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(
                new SearchClickEvent(getControl("billlistap"), filterValues), current);
        fireList(p -> p.filterContainerSearchClick(args));
        panel.clear();
        List<Map<String, List<Object>>> left = filterValues.get("customfilter");
        for (Map<String, List<Object>> entry : left == null ? new ArrayList<Map<String, List<Object>>>() : left) {
            panel.put(column(String.valueOf(entry.get("FieldName").get(0))).getFieldName(), entry.get("Value"));
        }
        refresh();
        Out.print("list rows: " + rowIds());
        fireList(p -> p.filterContainerAfterSearchClick(args));
    }

    /** The user opens the F7 list of a panel column; prints its filters and the rows it offers. */
    public void filterF7(String name) {
        initFilterColumns();
        FilterColumn column = column(name);
        if (!(column instanceof CommonBaseDataFilterColumn)) {
            throw new IllegalArgumentException(name + " is not a reference column");
        }
        String entity = ((CommonBaseDataFilterColumn) column).getBaseEntityId();
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(getControl("billlistap"), column.getFieldName());
        fireList(p -> p.filterContainerBeforeF7Select(e));
        List<QFilter> filters = new ArrayList<>(e.getQfilters());
        filters.addAll(e.getCustomQFilters());
        filters.addAll(controllerFilters(entity, getControl("billlistap")));
        Out.print("f7 filter: " + (filters.isEmpty() ? "none" : join(filters)));
        Out.print("f7 rows: " + Orm.ids(entity, filters.toArray(new QFilter[0]), "id"));
    }

    /** The list opens a bill, a row's (pk) or a new one (null): beforeShowBill, then the bill is the current form. */
    public void showBill(Object pk) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId(meta.id);
        bsp.setPkId(pk);
        bsp.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(getControl("billlistap"), bsp);
        fireList(p -> p.beforeShowBill(e));
        if (e.isCancel()) {
            Out.print("open cancelled: " + meta.id);
            return;
        }
        showForm(bsp);
    }

    /** The user clicks a link cell (field) of a row; unless a plug-in cancels, the row's bill opens. */
    public void linkClick(String field, Object pk) {
        BillListHyperLinkClickEvent click = new BillListHyperLinkClickEvent(getControl("billlistap"), field,
                rowIds().indexOf(pk), row(pk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(click);
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(pk);
        }
    }

    /** A plug-in sets the text a cell shows. */
    public void setCell(String field, int row, Object value) {
        cells.put(row + " " + field, value);
    }

    /**
     * The list's filters: its show parameter's (and its link query's bills), the filter panel's, the plug-ins'
     * (setFilter) and the entity controller's. The host hands the panel's conditions to setFilter, where plug-ins
     * may read or drop them: "field = value" ("in" for several), a date column's range (two values)
     * "field >= start AND field <= end".
     */
    public List<QFilter> filters() {
        ListShowParameter lsp = (ListShowParameter) param;
        SetFilterEvent e = new SetFilterEvent(getControl("billlistap"));
        e.getQFilters().addAll(lsp.getListFilterParameter().all());
        if (!lsp.getLinkQueryPkIdCollection().isEmpty()) {
            e.getQFilters().add(new QFilter("id", "in", new ArrayList<>(lsp.getLinkQueryPkIdCollection())));
        }
        List<QFilter> handed = new ArrayList<>();
        for (Map.Entry<String, List<Object>> v : panel.entrySet()) {
            FilterColumn c = column(v.getKey());
            String name = searchName(c);
            QFilter f = v.getValue().size() == 1 ? new QFilter(name, "=", v.getValue().get(0))
                    : new QFilter(name, "in", v.getValue());
            if ("date".equals(c.getType()) && v.getValue().size() == 2) {
                e.getQFilters().add(new QFilter(c.getFieldName(), ">=", Values.toDate(v.getValue().get(0)))
                        .and(new QFilter(c.getFieldName(), "<=", Values.toDate(v.getValue().get(1)))));
            } else if ("org.id".equals(name)) {
                // the main org's column is the list's main-org filter, which setFilter may replace
                e.setMainOrgQFilter(f);
            } else {
                handed.add(f);
            }
        }
        e.getQFilters().addAll(handed);
        fireList(p -> p.setFilter(e));
        orderBy = e.getOrderBy();
        List<QFilter> filters = e.all();
        // the panel's values that plug-ins kept filter after theirs
        handed.retainAll(filters);
        filters.removeAll(handed);
        filters.addAll(handed);
        filters.addAll(controllerFilters(meta.id, getControl("billlistap")));
        return filters;
    }

    /** A list row: the bill's id, number, name and status. */
    private ListSelectedRow row(Object id) {
        ListSelectedRow r = new ListSelectedRow(id);
        DynamicObject bill = Store.load(meta.id, id);
        if (bill != null) {
            r.setBillNo(bill.containsProperty("billno") ? bill.getString("billno") : null);
            r.setNumber(bill.containsProperty("number") ? bill.getString("number") : null);
            r.setName(bill.containsProperty("name") ? bill.getString("name") : null);
            r.setBillStatus(bill.containsProperty("billstatus") ? bill.getString("billstatus") : null);
        }
        return r;
    }

    /**
     * The list reads its rows again: its columns are created (beforeCreateListColumns), then filtered rows without
     * the cell texts plug-ins set; then the rows are bound (afterBindData).
     */
    @Override
    public void refresh() {
        cells.clear();
        createColumns();
        List<QFilter> filters = filters();
        all.clear();
        // a list that shows an entry's fields (the definition's "listEntry") has a row per entry row, with its id
        String entry = meta.json.getString("listEntry");
        for (Object id : Orm.ids(meta.id, filters.toArray(new QFilter[0]), orderBy == null ? "id" : orderBy + ",id")) {
            List<DynamicObject> entries = entry == null ? new ArrayList<>()
                    : Store.load(meta.id, id).getDynamicObjectCollection(entry);
            if (entries.isEmpty()) {
                all.add(row(id));
            }
            for (DynamicObject entryRow : entries) {
                ListSelectedRow r = row(id);
                r.setEntryPrimaryKeyValue(entryRow.getPkValue());
                all.add(r);
            }
        }
        selected.removeIf(r -> !rowIds().contains(r.getPrimaryKeyValue()));
        Out.print("list filter: " + (filters.isEmpty() ? "none" : join(filters)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    public List<Object> rowIds() {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow r : all) {
            ids.add(r.getPrimaryKeyValue());
        }
        return ids;
    }

    /** The user selects rows by id. */
    /** A list opened to pick rows (with a close callback) returns its selected rows when it closes. */
    @Override
    public void close() {
        if (getReturnData() == null && param.getCloseCallBack() != null && !selected.isEmpty()) {
            returnDataToParent(selected);
        }
        super.close();
    }

    public void select(List<Long> ids) {
        selected.clear();
        for (Long id : ids) {
            selected.add(row(id));
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return all;
    }

    public IDataModel getListModel() {
        return model;
    }

    public String getBillFormId() {
        return meta.id;
    }

    public void clearSelection() {
        selected.clear();
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selected;
    }

    @Override
    protected OperationResult runOperation(String operateKey, OperateOption option) {
        if ("refresh".equals(operateKey)) {
            refresh();
            return new OperationResult();
        }
        if ("new".equals(operateKey)) {
            showBill(null);
            return new OperationResult();
        }
        if ("copy".equals(operateKey) && !selected.isEmpty()) {
            BillShowParameter bsp = new BillShowParameter();
            BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(getControl("billlistap"), bsp);
            fireList(p -> p.beforeShowBill(e));
            if (!e.isCancel()) {
                openCopy(bsp, Store.load(meta.id, selected.get(0).getPrimaryKeyValue()));
            }
            return new OperationResult();
        }
        if (!meta.hasOperation(operateKey) && !HOST_OPERATIONS.contains(operateKey)) {
            return new OperationResult();
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(selected.getPrimaryKeyValues(), meta.entityType);
        OperationResult r = Operations.execute(operateKey, meta.id, rows, option);
        refresh();
        return r;
    }

    /** The "new" item of a list's toolbar opens a new bill when the metadata names no operation for it. */
    @Override
    protected String operationOf(String itemKey) {
        String op = super.operationOf(itemKey);
        return op == null && ("new".equals(itemKey) || "tblnew".equals(itemKey)) ? "new" : op;
    }

    /** The rows with the cell texts plug-ins set, the filter panel's values and the hidden columns. */
    @Override
    public void show() {
        List<Object> ids = rowIds();
        for (int i = 0; i < ids.size(); i++) {
            DynamicObject row = Store.load(meta.id, ids.get(i));
            StringBuilder sb = new StringBuilder("row " + ids.get(i));
            for (String f : new String[]{"number", "billno", "name"}) {
                if (row.containsProperty(f)) {
                    sb.append(' ').append(f).append('=').append(row.getString(f));
                }
            }
            for (Map.Entry<String, Object> c : cells.entrySet()) {
                if (c.getKey().startsWith(i + " ")) {
                    sb.append(' ').append(c.getKey().substring(c.getKey().indexOf(' ') + 1)).append('=').append(c.getValue());
                }
            }
            Out.print(sb.toString());
        }
        if (!panel.isEmpty()) {
            Out.print("filter panel: " + panel);
        }
        for (FilterColumn c : filterInit == null ? new ArrayList<FilterColumn>() : filterInit.getCommonFilterColumns()) {
            if ((!(c instanceof CommonBaseDataFilterColumn) || c.getFieldName().endsWith(".id")) && !c.getComboItems().isEmpty()) {
                List<String> options = new ArrayList<>();
                for (ComboItem item : c.getComboItems()) {
                    options.add(item.getValue());
                }
                Out.print("filter options " + c.getFieldName() + ": " + options);
            }
        }
        List<String> hiddenColumns = new ArrayList<>();
        List<IListColumn> shown = columnArgs == null ? columns : columnArgs.getListColumns();
        for (IListColumn c : columns) {
            if (c.getVisible() == 0 || !shown.contains(c)) {
                hiddenColumns.add(c.getListFieldKey());
            }
        }
        if (!hiddenColumns.isEmpty()) {
            Out.print("hidden columns: " + hiddenColumns);
        }
    }
}
