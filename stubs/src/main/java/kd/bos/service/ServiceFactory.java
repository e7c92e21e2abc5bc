// Stand-in of the host platform: gives platform services by interface. A service is registered, or is the class
// named <interface>Impl, or the class itself when it can be made.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.org.api.IOrgService;
import kd.bos.org.api.OrgServiceImpl;

public final class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register(IOrgService.class, new OrgServiceImpl());
    }

    private ServiceFactory() {
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        Object s = SERVICES.get(type);
        if (s == null) {
            s = make(type);
            if (s != null) {
                SERVICES.put(type, s);
            }
        }
        return (T) s;
    }

    private static Object make(Class<?> type) {
        try {
            return Class.forName(type.getName() + "Impl").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            if (!type.isInterface() && !java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
                try {
                    return type.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e2) {
                    return null;
                }
            }
            return null;
        }
    }
}
