/*
 * Adds ending a transaction, by commit or rollback, to a persistence context.
 */
package org.cyreto.genesis.vertx.mutiny.sql;

public interface TransactionContext extends PersistenceContext {

    void commit();

    void rollback();

}
