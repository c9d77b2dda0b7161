/*
 * Carries the serialized field tree to the column-selection page as a one-entry map of custom
 * parameters.
 */
package kd.macc.cad.business.strategy;

import java.util.HashMap;
import java.util.Map;

/**
 * 选列页面（cad_colstree_select）的入参。
 */
public class SelectParams {

    private String jsonTree;

    public void setJsonTree(String jsonTree) {
        this.jsonTree = jsonTree;
    }

    /** 作为页面的自定义参数：jsonTree 为字段树的 JSON。 */
    public Map<String, Object> toMap() {
        // Builds a new map on each call. The "jsonTree" key is always present, and its value is
        // null if setJsonTree was never called.
        Map<String, Object> map = new HashMap<>(2);
        map.put("jsonTree", jsonTree);
        return map;
    }
}
