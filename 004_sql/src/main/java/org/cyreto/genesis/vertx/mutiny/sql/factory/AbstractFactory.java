/*
 * Lazily builds and caches one Supplier per requested class. Each supplier reflectively calls a
 * parameterless method named "create" plus the class's simple name, declared on the concrete
 * subclass. getSupplier first reads the concurrent cache without a lock, and only on a miss enters
 * a block synchronized on that cache, which checks again before creating. This way each class gets
 * at most one cached supplier. The cached supplier calls the create method again on every get()
 * rather than storing its result.
 */
package org.cyreto.genesis.vertx.mutiny.sql.factory;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.cyreto.common.exception.GenesisException;

public abstract class AbstractFactory {
    /**
     * getSuppliedClasses hands out this set itself, so callers see and change the live contents.
     */
    protected final Set<Class<?>> suppliedClasses = new HashSet<>();
    private final Map<Class<?>, Supplier<?>> suppliers = new ConcurrentHashMap<>();

    public Set<Class<?>> getSuppliedClasses() {
        return suppliedClasses;
    }

    /**
     * Any failure from lookup or creation reaches the caller wrapped in a RuntimeException naming
     * the class. This includes the IllegalStateException for a class without a create method.
     */
    @SuppressWarnings("unchecked")
    public <T> Supplier<T> getSupplier(Class<T> clazz) {
        try {
            Supplier<T> supplier = getExistingSupplier(clazz);
            if (supplier == null) {
                supplier = getOrCreateSupplierSynchronized(clazz);
            }
            return supplier;
        } catch (Exception ex) {
            throw new RuntimeException("Failed to get supplier for class '" + clazz.getCanonicalName() + "'", ex);
        }
    }

    protected <T> Supplier<T> getOrCreateSupplierSynchronized(Class<T> clazz) {
        synchronized (suppliers) {
            // This second lookup under the lock finds a supplier that another thread stored
            // between the unlocked check and taking the lock.
            Supplier<T> supplier = getExistingSupplier(clazz);
            if (supplier == null) {
                supplier = createSupplierFor(clazz);
                if (supplier == null) {
                    throw new IllegalStateException("Creating a supplier not implemented for class '" + clazz.getCanonicalName() + "'");
                }
                suppliers.put(clazz, supplier);
                return supplier;
            } else {
                return supplier;
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected <T> Supplier<T> getExistingSupplier(Class<T> clazz) {
        return (Supplier<T>) suppliers.get(clazz);
    }

    @SuppressWarnings("unchecked")
    protected <T> Supplier<T> createSupplierFor(Class<T> clazz) {
        String createMethodName = "create" + clazz.getSimpleName();
        // Only methods declared directly on the runtime class are searched, so an inherited create
        // method is not found. For class Foo the match is a parameterless createFoo.
        for (Method method : getClass().getDeclaredMethods()) {
            if (isCreateMethod(method, createMethodName, clazz)) {
                // A failing invocation surfaces only when get() is called, wrapped in
                // GenesisException.
                return () -> {
                    try {
                        return (T) method.invoke(this);
                    } catch (Exception ex) {
                        throw new GenesisException("Failed to invoke create method '" + createMethodName +
                                "'", ex);
                    }
                };
            }
        }
        return null;
    }

    protected boolean isCreateMethod(Method method, String createMethodName, Class<?> clazz) {
        // only methods without parameters are supported as create methods
        if (method.getParameterCount() == 0) {
            Class<?> returnType = method.getReturnType();
            // The return type must be clazz itself or one of its supertypes.
            boolean isAssignable = returnType != null && returnType.isAssignableFrom(clazz);
            return isAssignable && createMethodName.equals(method.getName());
        }
        return false;
    }

    protected <T> Supplier<T> supplierForCreateMethod(Supplier<T> createMethodReference) {
        return createMethodReference;
    }
}
