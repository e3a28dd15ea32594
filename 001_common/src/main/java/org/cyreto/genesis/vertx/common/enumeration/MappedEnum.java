package org.cyreto.genesis.vertx.common.enumeration;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public interface MappedEnum<E extends MappedEnum<E,T>,T> {

    // Registered lookup functions from mapped value to enum constant, keyed by enum class
    static final Map<Class<? extends MappedEnum<?,?>>,Function<?,?>> mappingFunctions = new HashMap<>();

    T getMappedValue();

    static <M extends MappedEnum<M,V>,V> M fromMappedValue(Class<M> enumClass,V value) {
        // Unchecked cast, which holds only if the function stored under enumClass maps V to M.
        Function<V,M> mappingFunction = (Function<V,M>)mappingFunctions.get(enumClass);
        if (mappingFunction!=null)
            return mappingFunction.apply(value);
        // Returns null when no lookup function is registered for enumClass.
        return null;
    }

}
