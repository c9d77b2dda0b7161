// Stand-in for the host platform: a form's page cache.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    /**
     * Values live only in this object's map and are gone with it, while the host keeps a page's
     * cache under its page id outside any one view object.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    private final FormView view;

    public PageCache(FormView view) {
        this.view = view;
    }

    public String getPageId() {
        return view.getPageId();
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(Map<String, String> all) {
        values.putAll(all);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Map<String, String> getAll() {
        return values;
    }
}
