// Stand-in for the host platform: reads data entities and their references.
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    /** References are read from the store when first used, so there is nothing to do ahead. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
    }
}
