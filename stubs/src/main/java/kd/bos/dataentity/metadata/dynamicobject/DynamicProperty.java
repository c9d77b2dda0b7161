// Stand-in for the host platform: a property of a dynamic type; kind is the metadata's field kind.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    protected String name;
    protected String kind;
    protected IDataEntityType parent;
    protected LocaleString displayName;
    protected boolean mustInput;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    /** Field kind from the metadata: text, decimal, date, an entity number, ... */
    public String getKind() {
        return kind;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /**
     * Built from the name here, whereas on the host the alias is the column set in the metadata.
     */
    public String getAlias() {
        return "f" + name.toLowerCase();
    }

    /** The Java type of the field's values by its kind; Object for references and others. */
    public Class<?> getPropertyType() {
        switch (kind) {
            case "text": case "combo": case "mulcombo":
                return String.class;
            case "integer":
                return Integer.class;
            case "long":
                return Long.class;
            case "decimal":
                return java.math.BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return java.util.Date.class;
            default:
                return Object.class;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
