package org.cyreto.genesis.vertx.common.persistence;

/**
 * Marks the entity classes that GenesisRegistry finds.
 */
public interface GenesisEntity {
}
