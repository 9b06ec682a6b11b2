/*
 * Keeps one process-wide map from a (type, qualifier) pair to a service object. Services are put
 * in with register and fetched with get using an equal pair. A lookup with no entry throws instead
 * of returning null, so every service must be registered before its first get. TypeToken supplies
 * a generic Type to use as the key.
 */
package common.app.locator;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One registry of app services, keyed by type (a class or a TypeToken's type) and an optional qualifier.
 */
public final class ServiceLocator {
    private static final ServiceLocator instance = new ServiceLocator();

    private final Map<Object, Object> services = new ConcurrentHashMap<>();

    private ServiceLocator() {
    }

    public static ServiceLocator getInstance() {
        return instance;
    }

    public void register(Type type, Object service) {
        register(type, null, service);
    }

    public void register(Type type, Object qualifier, Object service) {
        // The key is a two-element list, whose equals and hashCode compare the elements, so a
        // later get with an equal type and qualifier finds this entry; a null qualifier is
        // allowed. Registering the same pair again replaces the earlier service.
        services.put(Arrays.asList(type, qualifier), service);
    }

    public <T> T get(Class<T> type) {
        return get((Type) type, null);
    }

    public <T> T get(Class<T> type, Object qualifier) {
        return get((Type) type, qualifier);
    }

    public <T> T get(Type type) {
        return get(type, null);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Type type, Object qualifier) {
        Object service = services.get(Arrays.asList(type, qualifier));
        if (service == null) {
            throw new IllegalStateException("Nothing registered for " + type + (qualifier == null ? "" : " / " + qualifier));
        }
        // The cast is unchecked, so asking for the wrong type fails with a ClassCastException
        // where the caller uses the result, not here.
        return (T) service;
    }

    /**
     * Subclass with a type argument (new TypeToken&lt;X&gt;() {}) to name the type X.
     */
    public abstract static class TypeToken<T> {
        public Type getType() {
            // Works only when the object's class directly extends TypeToken with a concrete type
            // argument. For new TypeToken<List<String>>() {} it returns the parameterized type
            // List<String>.
            return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }
    }
}
