/*
 * Maps field names to aliases and back; both directions return the input unchanged.
 */
package org.cyreto.genesis.vertx.common.helper;

import javax.inject.Singleton;

@Singleton
public class AliasHelper {

    public String formatAlias(String fieldName) {
        return fieldName;
    }

    public String parseAlias(String alias) {
        return alias;
    }

}
