// Stand-in for the host platform: the plug-ins registered at an extension point.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** The stand-in registers no extension plug-ins, so only the default plug-in (when given) is called. */
public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();
    private final String extPointName;

    private PluginProxy(T defaultPlugin, String extPointName) {
        this.extPointName = extPointName;
        if (defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(defaultPlugin, extPointName);
    }

    public String getExtPointName() {
        return extPointName;
    }

    /** Calls the function on each plug-in and returns the results in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> out = new ArrayList<>();
        for (T plugin : plugins) {
            out.add(call.apply(plugin));
        }
        return out;
    }
}
