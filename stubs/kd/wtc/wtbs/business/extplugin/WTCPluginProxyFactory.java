/* Stand-in for the base service's extension-plugin lookup: a registry the host fills per plugin interface. */
package kd.wtc.wtbs.business.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WTCPluginProxyFactory {
    private static final Map<Class<?>, List<Object>> PLUGINS = new ConcurrentHashMap<>();

    private WTCPluginProxyFactory() {
    }

    /** Host side: adds a plugin instance for the interface {@code type}; plugins run in registration order. */
    public static <T> void register(Class<T> type, T plugin) {
        PLUGINS.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    /** Host side: removes every registered plugin. */
    public static void clear() {
        PLUGINS.clear();
    }

    /** A proxy over the plugins registered for {@code type} now; {@code extPointName} only names the point. */
    public static <T> WTCPluginProxy<T> create(Class<T> type, String extPointName) {
        List<T> plugins = new ArrayList<>();
        for (Object plugin : PLUGINS.getOrDefault(type, new ArrayList<>())) {
            plugins.add(type.cast(plugin));
        }
        return new WTCPluginProxy<>(plugins);
    }
}
