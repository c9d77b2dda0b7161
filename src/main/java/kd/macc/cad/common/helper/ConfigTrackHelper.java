/*
 * Fills material, tracking number and configured code into a form's header or entry fields by
 * looking them up in sales order entry rows. Every sales order lookup goes through
 * querySalOrderRows, which filters only on the non-zero ids it receives. getValue and setValue use
 * header access when rowIndex is null and entry-row access otherwise.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 配置码（bd_configuredcode）与跟踪号（bd_tracknumber）：按销售订单（sm_salorder）分录上的物料、配置码、跟踪号互相带出。
 */
public class ConfigTrackHelper {

    /**
     * 销售订单中配置码、跟踪号（为 0 的不作条件）对应的物料。
     */
    public static Set<Long> getMaterialBySalOrder(long configuredCodeId, long trackNumberId) {
        // Matched rows keep their query order, and a material that repeats is stored once. With
        // both ids at 0 no condition is applied, so every sales order entry is read.
        Set<Long> materialIds = new LinkedHashSet<>();
        for (DynamicObject row : querySalOrderRows(configuredCodeId, trackNumberId)) {
            materialIds.add(row.getLong("material"));
        }
        return materialIds;
    }

    /**
     * 物料的配置码。
     */
    public static List<Object> getConfigCodeIdsByMaterial(Set<Long> materialIds) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject code : QueryServiceHelper.query("bd_configuredcode", "id",
                new QFilter[]{new QFilter("material", "in", materialIds)})) {
            ids.add(code.getLong("id"));
        }
        return ids;
    }

    /**
     * 配置码带出物料。rowIndex 为 null 时是表头字段。
     */
    public static void setMaterialValueByConfig(IFormView view, IDataModel model, Integer rowIndex) {
        DynamicObject code = (DynamicObject) getValue(model, "configuredcode", rowIndex);
        if (code != null) {
            // The material id comes from the configured code's material reference. An empty
            // configured code leaves the material unchanged.
            setValue(model, "material", code.getLong("material.id"), rowIndex);
        }
    }

    /**
     * 配置码带出销售订单上的跟踪号。
     */
    public static void setTrackValueByConfig(IFormView view, IDataModel model, Integer rowIndex) {
        DynamicObject code = (DynamicObject) getValue(model, "configuredcode", rowIndex);
        if (code == null) {
            return;
        }
        DynamicObjectCollection rows = querySalOrderRows(code.getLong("id"), 0L);
        // Only the first matching sales order row is used. A row whose tracking number id is 0
        // does not overwrite the current value.
        if (!rows.isEmpty() && rows.get(0).getLong("tracknumber") != 0L) {
            setValue(model, "tracknumber", rows.get(0).getLong("tracknumber"), rowIndex);
        }
    }

    /**
     * 跟踪号带出销售订单上的配置码。
     */
    public static void setConfigValueByTrack(IFormView view, IDataModel model, Integer rowIndex) {
        DynamicObject track = (DynamicObject) getValue(model, "tracknumber", rowIndex);
        if (track == null) {
            return;
        }
        DynamicObjectCollection rows = querySalOrderRows(0L, track.getLong("id"));
        // The first sales order row with this tracking number supplies the configured code. A zero
        // code leaves the field as it is.
        if (!rows.isEmpty() && rows.get(0).getLong("configuredcode") != 0L) {
            setValue(model, "configuredcode", rows.get(0).getLong("configuredcode"), rowIndex);
        }
    }

    /**
     * Combines at most two entry-level conditions with AND. Each result row is one sales order
     * entry with the aliases material, configuredcode and tracknumber.
     */
    private static DynamicObjectCollection querySalOrderRows(long configuredCodeId, long trackNumberId) {
        List<QFilter> filters = new ArrayList<>();
        if (configuredCodeId != 0L) {
            filters.add(new QFilter("billentry.configuredcode", "=", configuredCodeId));
        }
        if (trackNumberId != 0L) {
            filters.add(new QFilter("billentry.tracknumber", "=", trackNumberId));
        }
        return QueryServiceHelper.query("sm_salorder",
                "billentry.material material,billentry.configuredcode configuredcode,billentry.tracknumber tracknumber",
                filters.toArray(new QFilter[0]));
    }

    /**
     * A null rowIndex reads the header field; otherwise it reads that entry row.
     */
    private static Object getValue(IDataModel model, String field, Integer rowIndex) {
        return rowIndex == null ? model.getValue(field) : model.getValue(field, rowIndex);
    }

    private static void setValue(IDataModel model, String field, Object value, Integer rowIndex) {
        if (rowIndex == null) {
            model.setValue(field, value);
        } else {
            model.setValue(field, value, rowIndex);
        }
    }
}
