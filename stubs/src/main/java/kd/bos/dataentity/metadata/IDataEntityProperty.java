// Stand-in for the host platform: a property of a data entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    IDataEntityType getParent();

    LocaleString getDisplayName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    /** The table column: f<name>, f<name>id for a reference. */
    String getAlias();

    Class<?> getPropertyType();
}
