/*
 * Chooses whether a schema contribution creates or drops schema objects.
 */
package org.cyreto.genesis.vertx.common.persistence;

public enum SchemaContributionType {
    CREATE, DROP
}
