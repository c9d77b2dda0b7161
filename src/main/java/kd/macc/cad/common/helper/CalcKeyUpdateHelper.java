/*
 * Recomputes the key text of each cad_matcostinfo row in one cost type from six dimension ids.
 * Changed rows are saved in a single update call.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 升级核算主键：按当前维度重算成本类型下物料成本信息（cad_matcostinfo）的 keycol。
 */
public class CalcKeyUpdateHelper {

    public static void updateKeyColByCostType(long costTypeId) {
        DynamicObject[] infos = BusinessDataServiceHelper.load("cad_matcostinfo",
                "keycol,material,auxpty,tracknumber,configuredcode,project,wbs",
                new QFilter[]{new QFilter("costtype", "=", costTypeId)});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject info : infos) {
            Map<String, Object> keyColMap = new HashMap<>(8);
            // matvers and lot are not put into the map, so getCalcKey gives them their empty form.
            keyColMap.put("material", info.getLong("material.id"));
            keyColMap.put("auxproperty", info.getLong("auxpty.id"));
            keyColMap.put("tracknumber", info.getLong("tracknumber.id"));
            keyColMap.put("configuredcode", info.getLong("configuredcode.id"));
            keyColMap.put("project", info.getLong("project.id"));
            keyColMap.put("wbs", info.getLong("wbs.id"));
            // create is true, so a missing key row is created even though only the text is used
            // here. The empty list adds no extension fields.
            String keyCol = CalcKeyHelper.getCalcKey(keyColMap, new ArrayList<>(), true).getKeycol();
            if (!keyCol.equals(info.getString("keycol"))) {
                info.set("keycol", keyCol);
                changed.add(info);
            }
        }
        // All rows whose keycol changed are saved together in one update after the loop.
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }
}
