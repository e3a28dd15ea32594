/*
 * Produces a fresh random identifier for the requested key type, supporting only UUID and String
 * keys.
 */
package org.cyreto.genesis.vertx.mutiny.sql;

import java.util.UUID;

import javax.inject.Singleton;

@Singleton
public class IdGenerator {

    public <T> T generateId(Class<T> keyClass) {

        if (UUID.class == keyClass)
            return (T) UUID.randomUUID();

        if ( String.class == keyClass)
            return (T) UUID.randomUUID().toString();

        // Any other key class fails here at run time.
        throw new RuntimeException("Generation of class " + keyClass.getCanonicalName() + " not implemented");
    }
}
