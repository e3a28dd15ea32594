package org.cyreto.genesis.vertx.mutiny.sql;

/**
 * Marker type with no members.
 */
public interface Repository
{

}
