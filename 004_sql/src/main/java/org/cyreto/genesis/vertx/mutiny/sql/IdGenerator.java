/*
 * Creates a fresh random key for the requested key type: a UUID as is or in its string form, and
 * any other key class is rejected with a RuntimeException.
 */
package org.cyreto.genesis.vertx.mutiny.sql;

import jakarta.inject.Singleton;

import java.util.UUID;

@Singleton
public class IdGenerator
{
    @SuppressWarnings("unchecked")
    public <T> T generateId(Class<T> keyClass)
    {
        if (UUID.class == keyClass)
        {
            return (T) UUID.randomUUID();
        }
        else if (String.class == keyClass)
        {
            return (T) UUID.randomUUID().toString();
        }
        else
        {
            throw new RuntimeException("Generation of class " + keyClass.getCanonicalName() + " not implemented");
        }
    }
}
