/*
 * Hands out one supplier per class, building it on first request by finding a matching create
 * method through reflection, then caching it. getSupplier first reads the concurrent map without
 * locking. Only on a miss does it enter a block synchronized on that map, which checks again so
 * each class ends up with a single stored supplier. Any failure, including a class with no
 * matching method, is rethrown as a RuntimeException naming the class.
 */
package org.cyreto.genesis.vertx.common.factory;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.cyreto.common.exception.GenesisException;

public abstract class AbstractFactory {

    /**
     * Not filled by this class; the getter returns this set itself rather than a copy.
     */
    protected final Set<Class<?>> suppliedClasses = new HashSet<>();

    private final Map<Class<?>, Supplier<?>> suppliers = new ConcurrentHashMap<>();

    public Set<Class<?>> getSuppliedClasses() {
        return suppliedClasses;
    }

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
            Supplier<T> supplier = getExistingSupplier(clazz);
            if (supplier == null) {
                supplier = createSupplierFor(clazz);
                if (supplier == null) {
                    throw new IllegalStateException("Creating a supplier not implemented for class '"
                            + clazz.getCanonicalName() + "'");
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
        // Only methods declared on the concrete class are scanned, not inherited ones. For a class
        // named Foo, the method must be createFoo, take no arguments and return Foo or a supertype
        // of it.
        String createMethodName = "create"+clazz.getSimpleName();
        for (Method method : getClass().getDeclaredMethods()) {
            if (isCreateMethod(method, createMethodName, clazz)) {
                // The supplier calls the create method again on every get, so whether instances
                // are shared depends on that method. Reflection errors become a GenesisException.
                return ()-> {
                    try {
                        return (T)method.invoke(this);
                    } catch (Exception ex) {
                        throw new GenesisException("Failed to invoke create method '"+createMethodName+"'", ex);
                    }
                };
            }
        }
        return null;
    }

    protected boolean isCreateMethod(Method method, String createMethodName, Class<?> clazz) {
        if (method.getParameterCount() == 0) {
            Class<?> returnType = method.getReturnType();
            boolean isAssignable = returnType != null && returnType.isAssignableFrom(clazz);
            return isAssignable && createMethodName.equals(method.getName());
        } else {
            return false;
        }
    }

    protected <T> Supplier<T> supplierForCreateMethod(Supplier<T> createMethodReference) {
        return createMethodReference;
    }
}
