// Stand-in for the host platform: a reference to a row of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public String getBaseEntityId() {
        return kind;
    }

    @Override
    public String getAlias() {
        return "f" + name.toLowerCase() + "id";
    }
}
