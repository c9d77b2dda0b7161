// Stand-in for the host platform: text values a form keeps between events.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    /** The page id of the form that owns the cache. */
    String getPageId();
}
