// Stand-in for the host platform: the page cache of a form reached by its page id (background tasks write there).
package kd.bos.form;

import java.util.Map;

import standin.FormView;

public class PageCache implements IPageCache {
    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    /** The open form's cache; a closed form's cache takes nothing more. */
    private IPageCache cache() {
        FormView view = FormView.byPageId(pageId);
        return view == null ? new standin.PageCache(null) : view.getPageCache();
    }

    public String get(String key) {
        return cache().get(key);
    }

    public void put(String key, String value) {
        cache().put(key, value);
    }

    public void put(Map<String, String> values) {
        cache().put(values);
    }

    public void remove(String key) {
        cache().remove(key);
    }

    public Map<String, String> getAll() {
        return cache().getAll();
    }

    public String getPageId() {
        return pageId;
    }
}
