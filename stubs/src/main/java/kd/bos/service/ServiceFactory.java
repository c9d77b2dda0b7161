// Stand-in for the host platform: the host's services by interface.
package kd.bos.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class ServiceFactory {
    private static final MemoryLogService LOG = new MemoryLogService();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) LOG;
        }
        throw new UnsupportedOperationException("no stand-in for service " + type.getName());
    }

    /** The operation log kept in memory, in order; the shell may print and clear it. */
    public static final class MemoryLogService implements ILogService {
        private static final List<AppLogInfo> ENTRIES = Collections.synchronizedList(new ArrayList<>());

        public void addLog(AppLogInfo log) {
            ENTRIES.add(log);
        }

        public void addBatchLog(List<AppLogInfo> logs) {
            ENTRIES.addAll(logs);
        }

        public static List<AppLogInfo> entries() {
            synchronized (ENTRIES) {
                return new ArrayList<>(ENTRIES);
            }
        }

        public static void clear() {
            ENTRIES.clear();
        }
    }
}
