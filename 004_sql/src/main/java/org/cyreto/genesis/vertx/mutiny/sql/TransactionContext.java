/*
 * A persistence context that can be committed, rolled back and identified.
 */
package org.cyreto.genesis.vertx.mutiny.sql;

public interface TransactionContext extends PersistenceContext {
    void commit();

    void rollback();

    String getTransactionId();
}
