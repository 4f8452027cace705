/* Stand-in for the base service's bean container: one instance per class, made with its no-arg constructor. */
package kd.wtc.wtbs.common.helper;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WTCAppContextHelper {
    private static final Map<Class<?>, Object> BEANS = new ConcurrentHashMap<>();

    private WTCAppContextHelper() {
    }

    /**
     * The cached instance of the class, created on first use. A class whose static initialiser
     * itself calls getBean gets its instance from that inner call; the outer call returns the same one.
     */
    public static <T> T getBean(Class<T> type) {
        Object bean = BEANS.get(type);
        if (bean == null) {
            try {
                Constructor<T> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                Object created = constructor.newInstance();
                bean = BEANS.putIfAbsent(type, created);
                if (bean == null) {
                    bean = created;
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create bean " + type.getName(), e);
            }
        }
        return type.cast(bean);
    }
}
