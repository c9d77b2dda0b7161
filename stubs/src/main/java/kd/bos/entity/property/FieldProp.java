// Stand-in for the host platform: a simple field (text, number, date, combo, ...).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private Object defValue;

    public FieldProp(String name, String kind) {
        super(name, kind);
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }
}
