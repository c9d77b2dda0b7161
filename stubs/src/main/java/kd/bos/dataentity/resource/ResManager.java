// Stand-in for the host platform: resource texts; the given text is the only language here.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
        return description;
    }

    public static String LoadKDString(String description, String resourceID) {
        return description;
    }
}
