// Stand-in for the host platform: id generation from the store's sequence.
package kd.bos.id;

import java.util.UUID;

import standin.Store;

public class ID {
    public static long genLongId() {
        return Store.nextId();
    }

    public static String genStringId() {
        return String.valueOf(Store.nextId());
    }

    public static String randomUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
