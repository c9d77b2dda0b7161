// Stand-in for the host platform: imports bills of an entity from a JSON array, through its import plug-ins.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;

public final class Importer {
    private Importer() {
    }

    /**
     * Each element is one bill on one row (rows from 1); metadata "importPlugins" names the plug-ins.
     * The batch import runs the import form's plug-ins (beforeSave); the single import the entity's
     * row plug-ins (beforeImportData). In both, the form's plug-ins see each row as read
     * (beforeImportData) and as it goes into the form (queryImportBasedata, afterImportData).
     */
    public static void run(String entity, String json, boolean batch, String appId) {
        JSONArray rows = JSON.parseObject("{\"r\":" + json + "}", Feature.OrderedField).getJSONArray("r");
        List<ImportBillData> bills = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            bills.add(new ImportBillData(rows.getJSONObject(i), i + 1, i + 1));
        }
        ImportLogger logger = new ImportLogger();
        FormView view = formView(entity, appId);
        bills.removeIf(b -> !beforeImport(view, b, logger));
        JSONArray plugins = Meta.get(entity).json.getJSONArray("importPlugins");
        for (Object name : plugins == null ? new JSONArray() : plugins) {
            Object p = Operations.create(name.toString());
            if (p instanceof IImportPlugin && !batch) {
                bills.removeIf(b -> {
                    List<ImportLogger.ImportLog> logs = new ArrayList<>();
                    Map<String, Object> option = new HashMap<>();
                    boolean ok = ((IImportPlugin) p).beforeImportData(b.getData(), option, logs);
                    for (ImportLogger.ImportLog log : logs) {
                        logger.log(b.getStartIndex(), log.getMsg()).fail();
                    }
                    if (!ok && logs.isEmpty()) {
                        logger.log(b.getStartIndex(), "rejected").fail();
                    }
                    return !ok;
                });
            } else if (p instanceof BatchImportPlugin && batch) {
                ((BatchImportPlugin) p).runBeforeSave(bills, logger);
            }
        }
        for (ImportBillData b : bills) {
            Store.save(throughForm(view, b));
        }
    }

    /** A view of the entity's form with its plug-ins (initialize, registerListener), as imports use it. */
    private static FormView formView(String entity, String appId) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entity);
        param.setAppId(appId);
        FormView view = new FormView(Meta.get(entity), param, null);
        view.createPlugins(view.meta.plugins());
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(new EventObject(view)));
        return view;
    }

    /** The form's beforeImportData on a row as read; false when a plug-in refuses it. */
    private static boolean beforeImport(FormView view, ImportBillData b, ImportLogger logger) {
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view, b.getData());
        view.fire(p -> p.beforeImportData(before));
        if (before.isCancel()) {
            logger.log(b.getStartIndex(), before.getCancelMessage() == null ? "rejected" : before.getCancelMessage())
                    .fail();
        }
        return !before.isCancel();
    }

    /**
     * One row as new data of the form: its references looked up (queryImportBasedata may narrow the
     * matches), then afterImportData.
     */
    private static DynamicObject throughForm(FormView view, ImportBillData b) {
        view.model.createNewData();
        Map<BasedataItem, List<Object>> found = search(view.model.getDataEntityType(), b.getData());
        QueryImportBasedataEventArgs query = new QueryImportBasedataEventArgs(new RowMapper(b.getData()), found);
        view.fire(p -> p.queryImportBasedata(query));
        fill(view.model.getDataEntity(), b.getData(), found);
        view.fire(p -> p.afterImportData(new ImportDataEventArgs(view, b.getData())));
        return view.model.getDataEntity();
    }

    /** The row's values into obj; a reference takes the first of its matches. */
    private static DynamicObject fill(DynamicObject obj, Map<String, Object> data,
                                      Map<BasedataItem, List<Object>> found) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            DynamicProperty p = obj.getDataEntityType().getProperty(e.getKey());
            if (p != null && !(p instanceof BasedataProp)) {
                obj.set(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<BasedataItem, List<Object>> f : found.entrySet()) {
            obj.set(f.getKey().getFieldKey(), f.getValue().isEmpty() ? null : f.getValue().get(0));
        }
        return obj;
    }

    /**
     * The matches of each reference of the row: a reference given as {"id":..} (or a plain value) is that id,
     * else the rows whose import property (number by default) has the given value.
     */
    private static Map<BasedataItem, List<Object>> search(MainEntityType type, Map<String, Object> data) {
        Map<BasedataItem, List<Object>> found = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (!(p instanceof BasedataProp)) {
                continue;
            }
            String entity = ((BasedataProp) p).getBaseEntityId();
            JSONObject ref = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : null;
            if (ref == null || ref.get("id") != null) {
                Object id = ref == null ? e.getValue() : ref.get("id");
                List<Object> ids = new ArrayList<>();
                ids.add(id);
                found.put(new BasedataItem(entity, e.getKey(), "id", id), ids);
            } else {
                String prop = ref.getString("importprop") == null ? "number" : ref.getString("importprop");
                found.put(new BasedataItem(entity, e.getKey(), prop, ref.get(prop)),
                        Orm.ids(entity, new QFilter[]{new QFilter(prop, "=", ref.get(prop))}, null));
            }
        }
        return found;
    }
}
