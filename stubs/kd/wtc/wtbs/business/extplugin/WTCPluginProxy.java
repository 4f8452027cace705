/* Stand-in for the base service's extension-plugin proxy: runs the registered plugins of one extension point. */
package kd.wtc.wtbs.business.extplugin;

import java.util.List;
import java.util.function.Consumer;

public class WTCPluginProxy<T> {
    private final List<T> plugins;

    WTCPluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public boolean hasPlugin() {
        return !plugins.isEmpty();
    }

    /** Runs the action on every plugin, in registration order. */
    public void invokeReplace(Consumer<T> action) {
        for (T plugin : plugins) {
            action.accept(plugin);
        }
    }
}
