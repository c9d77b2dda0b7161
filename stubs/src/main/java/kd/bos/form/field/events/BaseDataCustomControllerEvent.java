// Stand-in for the host platform: a reference list (F7 or list) asks its entity's controller for filters.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent extends EventObject {
    private final List<QFilter> qfilters = new ArrayList<>();

    public BaseDataCustomControllerEvent(Object source) {
        super(source);
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
