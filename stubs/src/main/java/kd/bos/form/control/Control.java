// Stand-in for the host platform: a control of a form, found by key; it keeps its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** A new request's plug-ins register their listeners again. */
    public void clearListeners() {
        clickListeners.clear();
    }

    public void setVisible(Boolean visible) {
        view.setVisible(visible, key);
    }

    public void setEnable(Boolean enable) {
        view.setEnable(enable, key);
    }

    /** The first argument names a part of the control; here the whole control is meant. */
    public void setVisible(String part, boolean visible) {
        view.setVisible(visible, key);
    }

    /** Enables or disables the control's cell in an entry row. */
    public void setEnable(String part, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }
}
