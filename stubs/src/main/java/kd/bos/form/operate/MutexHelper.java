// Stand-in for the host platform: mutual exclusion of an operation on a data row (one JVM here).
package kd.bos.form.operate;

import java.util.HashSet;
import java.util.Set;

public class MutexHelper {
    private static final Set<String> HELD = new HashSet<>();

    private MutexHelper() {
    }

    private static String key(String entity, Object id, String operation) {
        return entity + "/" + id + "/" + operation;
    }

    /** True when the operation may start on the row: nobody holds it now. */
    public static synchronized boolean enableReentrant(String entity, Object id, String operation) {
        return !HELD.contains(key(entity, id, operation));
    }

    /** Takes the lock; false, with the reason in message, when it is already held. */
    public static synchronized boolean require(String entity, Object id, String operation, boolean strict,
                                               StringBuilder message) {
        if (HELD.add(key(entity, id, operation))) {
            return true;
        }
        message.append("locked: ").append(key(entity, id, operation));
        return false;
    }

    public static synchronized void release(String entity, String operation, Object id) {
        HELD.remove(key(entity, id, operation));
    }
}
