/*
 * Converts between a field name and its alias by adding or removing one leading underscore, so
 * "name" becomes "_name" and back; parseAlias rejects any alias without it.
 */
package org.cyreto.genesis.vertx.mutiny.sql.helper;

import jakarta.inject.Singleton;

@Singleton
public class AliasHelper {

    public String formatAlias(String fieldName) {
        return "_" + fieldName;
    }

    public String parseAlias(String alias) {
        if(alias.startsWith("_")) {
            return alias.substring(1);
        }
        else {
            throw new IllegalStateException("Alias does not start with underscore character");
        }
    }
}
