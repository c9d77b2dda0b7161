// Stand-in for the host platform: the data model of an open form; each setValue raises propertyChanged.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Model extends AbstractFormDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private int initDepth;
    private boolean changed;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public Model(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    /** The entry that holds a property, or null for the header. */
    private String entryOf(String name) {
        IDataEntityProperty p = type.findProperty(name);
        if (p == null || type.getProperties().get(name) != null) {
            return null;
        }
        return p.getParent().getName();
    }

    private String parentEntryOf(String entry) {
        IDataEntityType parent = type.findProperty(entry).getParent();
        return parent instanceof EntryType ? parent.getName() : null;
    }

    /** The object that holds the property: the header or the entry row. */
    private DynamicObject holder(String name, int row, int parentRow) {
        String entry = entryOf(name);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = rows(entry, parentRow);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    private DynamicObjectCollection rows(String entry, int parentRow) {
        String parent = parentEntryOf(entry);
        if (parent == null) {
            return data.getDynamicObjectCollection(entry);
        }
        DynamicObjectCollection parents = rows(parent, -1);
        int r = parentRow < 0 ? getEntryCurrentRowIndex(parent) : parentRow;
        return r >= 0 && r < parents.size() ? parents.get(r).getDynamicObjectCollection(entry)
                : new DynamicObjectCollection();
    }

    public Object getValue(String name) {
        return getValue(name, -1, -1);
    }

    public Object getValue(String name, int row) {
        return getValue(name, row, -1);
    }

    public Object getValue(String name, int row, int parentRow) {
        DynamicObject holder = holder(name, row, parentRow);
        return holder == null ? null : holder.get(name);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, -1, -1);
    }

    public void setValue(String name, Object value, int row) {
        setValue(name, value, row, -1);
    }

    public void setValue(String name, Object value, int row, int parentRow) {
        DynamicObject holder = holder(name, row, parentRow);
        if (holder == null) {
            return;
        }
        Object old = holder.get(name);
        // a collection (several references) is refilled in place: its rows before and after are compared
        old = old instanceof DynamicObjectCollection ? new ArrayList<>((DynamicObjectCollection) old) : old;
        holder.set(name, value);
        Object now = holder.get(name);
        Object nowRows = now instanceof DynamicObjectCollection ? new ArrayList<>((DynamicObjectCollection) now) : now;
        if (initDepth > 0 || same(old, nowRows)) {
            return;
        }
        changed = true;
        String entry = entryOf(name);
        int r = entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
        PropertyChangedArgs args = new PropertyChangedArgs(type.findProperty(name),
                new ChangeData[]{new ChangeData(r, parentRow, holder, old, now)});
        // beforePropertyChanged sees the old value still in the model
        holder.set(name, old);
        for (AbstractFormPlugin p : view.plugins()) {
            p.beforePropertyChanged(args);
        }
        holder.set(name, nowRows);
        for (AbstractFormPlugin p : view.plugins()) {
            p.propertyChanged(args);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof java.util.List) {
            return Objects.equals(a, b);
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b) || a != null && b != null && Values.compare(a, b) == 0 && a.getClass() == b.getClass();
    }

    public void initValue(String name, Object value) {
        initValue(name, value, -1);
    }

    public void initValue(String name, Object value, int row) {
        DynamicObject holder = holder(name, row, -1);
        if (holder != null) {
            holder.set(name, value);
        }
    }

    public void setItemValueByNumber(String name, String number) {
        setItemValueByNumber(name, number, -1);
    }

    public void setItemValueByNumber(String name, String number, int row) {
        String entity = ((kd.bos.entity.property.BasedataProp) type.findProperty(name)).getBaseEntityId();
        java.util.List<Object> ids = Orm.ids(entity, new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("number", "=", number)}, null);
        setValue(name, ids.isEmpty() ? null : ids.get(0), row);
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The flag is ignored and the same object comes back either way, whereas the host uses
     * includeEntry to decide whether the entry rows come with the data.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public IDataEntityProperty getProperty(String name) {
        return type.findProperty(name);
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return rows(entry, -1);
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryRowEntity(entry, row, -1);
    }

    public DynamicObject getEntryRowEntity(String entry, int row, int parentRow) {
        DynamicObjectCollection rows = rows(entry, parentRow);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryRowCount(String entry) {
        return rows(entry, -1).size();
    }

    public int getEntryCurrentRowIndex(String entry) {
        int size = rows(entry, -1).size();
        int r = currentRows.getOrDefault(entry, 0);
        return size == 0 ? -1 : Math.min(r, size - 1);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    public int createNewEntryRow(String entry) {
        return createNewEntryRow(entry, null);
    }

    public int createNewEntryRow(String entry, DynamicObject row) {
        DynamicObjectCollection rows = rows(entry, -1);
        DynamicObject added = row == null ? rows.addNew() : row;
        if (row != null) {
            rows.add(row);
        }
        int index = rows.size() - 1;
        currentRows.put(entry, index);
        afterAddRows(entry, new RowDataEntity[]{new RowDataEntity(index, added)}, -1);
        return index;
    }

    /** insertRow: where a row was inserted, -1 when rows were appended. */
    private void afterAddRows(String entry, RowDataEntity[] added, int insertRow) {
        if (initDepth > 0) {
            return;
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(type.findProperty(entry), added, insertRow);
        for (AbstractFormPlugin p : view.plugins()) {
            p.afterAddRow(args);
        }
    }

    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = rows(entry, -1);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = rows.size();
            added[i] = new RowDataEntity(indexes[i], rows.addNew());
        }
        afterAddRows(entry, added, -1);
        return indexes;
    }

    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = rows(entry, -1);
        DynamicObject added = new DynamicObject(rows.getDynamicObjectType());
        int index = Math.max(0, Math.min(row, rows.size()));
        rows.add(index, added);
        added.setParent(data);
        afterAddRows(entry, new RowDataEntity[]{new RowDataEntity(index, added)}, index);
        return index;
    }

    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[]{row});
    }

    /** beforeDeleteRow (a plug-in may cancel), the rows go, afterDeleteEntry; no events inside beginInit. */
    public void deleteEntryRows(String entry, int[] rows) {
        IDataEntityProperty prop = type.findProperty(entry);
        if (initDepth == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop, rows);
            for (AbstractFormPlugin p : view.plugins()) {
                p.beforeDeleteRow(before);
            }
            if (before.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection all = rows(entry, -1);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        dropRowFlags(entry, sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < all.size()) {
                all.remove(sorted[i]);
                changed = true;
            }
        }
        if (initDepth == 0) {
            AfterDeleteEntryEventArgs after = new AfterDeleteEntryEventArgs(prop, rows);
            for (AbstractFormPlugin p : view.plugins()) {
                p.afterDeleteEntry(after);
            }
        }
    }

    public void deleteEntryData(String entry) {
        dropRowFlags(entry, java.util.stream.IntStream.range(0, rows(entry, -1).size()).toArray());
        rows(entry, -1).clear();
    }

    /** The view's flags of an entry's cells ("field[row]") go with their rows (sorted); later rows' move up with theirs. */
    private void dropRowFlags(String entry, int[] sorted) {
        java.util.List<String> kept = new ArrayList<>();
        for (String key : view.disabled()) {
            int open = key.lastIndexOf('[');
            if (open < 0 || !entry.equals(entryOf(key.substring(0, open)))) {
                kept.add(key);
                continue;
            }
            int row = Integer.parseInt(key.substring(open + 1, key.length() - 1));
            int before = 0;
            for (int r : sorted) {
                before += r < row ? 1 : 0;
            }
            if (java.util.Arrays.binarySearch(sorted, row) < 0) {
                kept.add(key.substring(0, open + 1) + (row - before) + "]");
            }
        }
        view.disabled().clear();
        view.disabled().addAll(kept);
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    public boolean isDataLoaded() {
        return Values.toLong(data.getPkValue()) != null && Values.toLong(data.getPkValue()) != 0L;
    }

    public boolean getDataChanged() {
        return changed;
    }

    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    public String getChangeDesc() {
        return changed ? "data changed" : "";
    }

    public void createNewData() {
        data = new DynamicObject(type);
        // an entry starts with one row unless the definition's "entryRows" says how many
        com.alibaba.fastjson.JSONObject counts = view.meta().json.getJSONObject("entryRows");
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntryType) {
                int rows = counts != null && counts.containsKey(p.getName()) ? counts.getIntValue(p.getName()) : 1;
                for (int i = 0; i < rows; i++) {
                    data.getDynamicObjectCollection(p.getName()).addNew();
                }
            }
        }
        // as in the host, a new bill's main org (its header org) starts as the org the user works in
        long org = RequestContext.get().getOrgId();
        IDataEntityProperty mainOrg = type.getProperties().get("org");
        if ("bill".equals(view.meta().type) && org != 0L && mainOrg instanceof BasedataProp
                && "bos_org".equals(((BasedataProp) mainOrg).getBaseEntityId())) {
            data.set("org", org);
        }
        // as in the host, new base data starts enabled; the definition's "defaults" stand in for the metadata's field defaults
        IDataEntityProperty enable = type.getProperties().get("enable");
        if ("basedata".equals(view.meta().type) && enable != null) {
            data.set("enable", Values.convert((DynamicProperty) enable, "1"));
        }
        com.alibaba.fastjson.JSONObject defaults = view.meta().json.getJSONObject("defaults");
        if (defaults != null) {
            for (Map.Entry<String, Object> d : defaults.entrySet()) {
                data.set(d.getKey(), Values.convert((DynamicProperty) type.getProperties().get(d.getKey()), d.getValue()));
            }
        }
        changed = false;
    }

    /** The host's copy: the row's data with no ids (header and entry rows), as a new bill not yet saved. */
    public void copyOf(DynamicObject row) {
        data = Store.copy(row);
        clearIds(data);
        if (data.containsProperty("billstatus")) {
            data.set("billstatus", "A");
        }
        changed = false;
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (row.containsProperty("id")) {
                        clearIds(row);
                    }
                }
            }
        }
    }

    public void load(Object pk) {
        DynamicObject row = Store.load(type.getName(), pk);
        if (row == null) {
            throw new IllegalArgumentException("no " + type.getName() + " row " + pk);
        }
        data = row;
        changed = false;
    }

    /**
     * The body is empty: unlike the host, where this writes the model's data to the page cache,
     * the call has no effect here.
     */
    public void updateCache() {
    }
}
