// Stand-in for the host platform: an open list of an entity: its plug-ins filter the rows, operations run on the selection.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection all = new ListSelectedRowCollection();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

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
        view.refresh();
        view.fire(p -> p.afterBindData(new EventObject(view)));
        Out.print("list shown: " + param.getBillFormId() + " " + view.rowIds());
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

    /** The list's filters: its show parameter's, the plug-ins' (setFilter) and the entity controller's. */
    public List<QFilter> filters() {
        ListShowParameter lsp = (ListShowParameter) param;
        SetFilterEvent e = new SetFilterEvent(this);
        e.getQFilters().addAll(lsp.getListFilterParameter().all());
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        List<QFilter> filters = e.all();
        filters.addAll(controllerFilters(meta.id, getControl("billlistap")));
        return filters;
    }

    @Override
    public void refresh() {
        List<QFilter> filters = filters();
        all.clear();
        for (Object id : Orm.ids(meta.id, filters.toArray(new QFilter[0]), "id")) {
            all.add(new ListSelectedRow(id));
        }
        selected.removeIf(r -> !rowIds().contains(r.getPrimaryKeyValue()));
        Out.print("list filter: " + (filters.isEmpty() ? "none" : join(filters)));
    }

    public List<Object> rowIds() {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow r : all) {
            ids.add(r.getPrimaryKeyValue());
        }
        return ids;
    }

    /** The user selects rows by id. */
    public void select(List<Long> ids) {
        selected.clear();
        for (Long id : ids) {
            selected.add(new ListSelectedRow(id));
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
        if (!meta.hasOperation(operateKey) && !HOST_OPERATIONS.contains(operateKey)) {
            return new OperationResult();
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(selected.getPrimaryKeyValues(), meta.entityType);
        OperationResult r = Operations.execute(operateKey, meta.id, rows, option);
        refresh();
        return r;
    }

    @Override
    public void show() {
        for (Object id : rowIds()) {
            DynamicObject row = Store.load(meta.id, id);
            StringBuilder sb = new StringBuilder("row " + id);
            for (String f : new String[]{"number", "billno", "name"}) {
                if (row.containsProperty(f)) {
                    sb.append(' ').append(f).append('=').append(row.getString(f));
                }
            }
            Out.print(sb.toString());
        }
    }
}
