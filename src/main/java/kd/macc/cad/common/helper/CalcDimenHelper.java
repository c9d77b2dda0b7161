/*
 * Decides which auxiliary-property id takes part in costing, from a material and an auxiliary
 * property passed as untyped objects.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核算维度
 */
public class CalcDimenHelper {

    /**
     * 参与核算的辅助属性 id：物料启用了辅助属性时为所给辅助属性，否则（或没有物料、辅助属性时）为 0。
     */
    public static Long getAffectAuxpty(Object material, Object auxpty) {
        // Any input that is not a DynamicObject, including null, gives 0 rather than failing.
        if (!(material instanceof DynamicObject) || !(auxpty instanceof DynamicObject)
                || !((DynamicObject) material).getBoolean("isuseauxpty")) {
            return 0L;
        }
        return ((DynamicObject) auxpty).getLong("id");
    }
}
