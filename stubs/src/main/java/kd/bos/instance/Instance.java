// Stand-in for the host platform: the id of the running service instance (one JVM here).
package kd.bos.instance;

public class Instance {
    private static final String ID = "standin-" + ProcessHandle.current().pid();

    public static String getInstanceId() {
        return ID;
    }
}
