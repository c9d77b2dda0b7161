// Stand-in for the host platform: imports bills of an entity from a JSON array, through its import plug-ins.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;

public final class Importer {
    private Importer() {
    }

    /**
     * Each element is one bill on one row (rows from 1); metadata "importPlugins" names the plug-ins.
     * The batch import runs the import form's plug-ins (beforeSave); the single import the entity's
     * row plug-ins (beforeImportData).
     */
    public static void run(String entity, String json, boolean batch) {
        JSONArray rows = JSON.parseObject("{\"r\":" + json + "}", Feature.OrderedField).getJSONArray("r");
        List<ImportBillData> bills = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            bills.add(new ImportBillData(rows.getJSONObject(i), i + 1, i + 1));
        }
        ImportLogger logger = new ImportLogger();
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
            DynamicObject obj = new DynamicObject(Meta.type(entity));
            for (Map.Entry<String, Object> e : b.getData().entrySet()) {
                DynamicProperty p = obj.getDataEntityType().getProperty(e.getKey());
                if (p != null) {
                    obj.set(e.getKey(), p instanceof BasedataProp ? reference((BasedataProp) p, e.getValue()) : e.getValue());
                }
            }
            Store.save(obj);
        }
    }

    /** A reference given as {"id":..} or by its import property (number by default). */
    private static Object reference(BasedataProp p, Object value) {
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject ref = (JSONObject) value;
        if (ref.get("id") != null) {
            return ref.get("id");
        }
        String prop = ref.getString("importprop") == null ? "number" : ref.getString("importprop");
        List<Object> ids = Orm.ids(p.getBaseEntityId(), new QFilter[]{new QFilter(prop, "=", ref.get(prop))}, null);
        return ids.isEmpty() ? null : ids.get(0);
    }
}
