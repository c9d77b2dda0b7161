/*
 * Rebuilds the keycol text of the cost objects selected by org, cost account, app and optional
 * ids, by passing their dimensions to CalcKeyHelper.getCalcKey. Rows whose text changed are
 * updated in one call.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 重算成本核算对象的核算主键（keycol）。
 */
public class CalcKeycolHelper {

    /**
     * 按物料、版本、参与核算的辅助属性、配置号、跟踪号、项目、WBS 重算核算组织（成本账簿或不分账簿）下本应用
     * （pct 为试点成本）成本核算对象的 keycol，只保存有变化的。
     *
     * @param costObjectIds 只算这些核算对象，为 null 时不限
     */
    public static void costobjectRecalKeycol(long orgId, long costAccountId, Set<Long> costObjectIds, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId);
        // Objects with no cost account are included as well, so they are recomputed for whatever
        // account id is passed.
        filter.and(new QFilter("costaccount", "=", costAccountId).or(QFilter.isNull("costaccount")));
        // ispct is true only when appNum is "pct"; any other app, including null, selects the
        // objects that are not pct.
        filter.and("ispct", "=", "pct".equals(appNum));
        // Only null drops the id condition; an empty set is still passed to the in filter.
        if (costObjectIds != null) {
            filter.and("id", "in", costObjectIds);
        }
        DynamicObject[] costObjects = BusinessDataServiceHelper.load("cad_costobject",
                "keycol,material,bomversion,auxpty,configuredcode,tracknumber,projectnumber,wbs", filter.toArray());
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject costObject : costObjects) {
            Map<String, Object> values = new HashMap<>(8);
            values.put("material", costObject.get("material"));
            // bomversion fills the matvers dimension and projectnumber fills project; lot is not
            // set and takes its empty form.
            values.put("matvers", costObject.get("bomversion"));
            // Goes through CalcDimenHelper, so the auxiliary property counts only when the
            // material uses one, and is 0 otherwise.
            values.put("auxproperty", CalcDimenHelper.getAffectAuxpty(costObject.get("material"), costObject.get("auxpty")));
            values.put("configuredcode", costObject.get("configuredcode"));
            values.put("tracknumber", costObject.get("tracknumber"));
            values.put("project", costObject.get("projectnumber"));
            values.put("wbs", costObject.get("wbs"));
            String keycol = CalcKeyHelper.getCalcKey(values, null, true).getKeycol();
            if (!keycol.equals(costObject.getString("keycol"))) {
                costObject.set("keycol", keycol);
                changed.add(costObject);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }
}
