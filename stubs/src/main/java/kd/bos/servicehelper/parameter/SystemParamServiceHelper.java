// Stand-in for the host platform: system-wide parameters.
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
    /** Whether users see stack traces: off, as in a default host; traces go to the log. */
    public static boolean isShowStackTrace() {
        return false;
    }
}
