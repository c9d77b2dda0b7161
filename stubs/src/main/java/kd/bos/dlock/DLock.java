// Stand-in for the host platform: a named lock shared by all users (one JVM here).
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

/** A key is held by one DLock at a time; tryLock fails while another holds it; close releases it. */
public class DLock implements AutoCloseable {
    private static final Map<String, DLock> HELD = new HashMap<>();

    private final String key;
    private final String description;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public boolean tryLock() {
        synchronized (HELD) {
            DLock holder = HELD.get(key);
            if (holder != null && holder != this) {
                return false;
            }
            HELD.put(key, this);
            return true;
        }
    }

    /** Waits until the key is free, then holds it. */
    public void lock() {
        synchronized (HELD) {
            while (!tryLock()) {
                try {
                    HELD.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted waiting for lock " + key, e);
                }
            }
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (HELD.get(key) == this) {
                HELD.remove(key);
                HELD.notifyAll();
            }
        }
    }

    /** True while some DLock holds the key. */
    public static boolean isLocked(String key) {
        synchronized (HELD) {
            return HELD.containsKey(key);
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
