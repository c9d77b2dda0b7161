/*
 * Holds the output of a collection transfer: for each config, in insertion order, a map from
 * source row to its generated target object, which callers fill through the returned live map.
 */
package kd.macc.cad.business.config.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 归集转换结果：归集配置单 → (源单行 → 生成的成本单据)。
 */
public class TransferResult {

    private final Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillMap =
            new LinkedHashMap<>();

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillMap() {
        return configSrcAndTargetBillMap;
    }
}
