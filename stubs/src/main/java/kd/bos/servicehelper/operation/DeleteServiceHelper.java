// Stand-in for the host platform: removes rows from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Orm;
import standin.Store;

/**
 * Deletes the matching ids one at a time and returns how many the store removed.
 */
public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (Object id : Orm.ids(entityName, filters, null)) {
            n += Store.delete(entityName, id) ? 1 : 0;
        }
        return n;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
    }
}
