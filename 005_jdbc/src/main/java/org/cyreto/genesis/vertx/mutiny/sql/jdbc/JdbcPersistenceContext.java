/*
 * A singleton persistence context built on a Vert.x Mutiny pool. Plain statements run straight
 * through the pool. beginTransaction borrows one connection, starts a transaction on it and wraps
 * both in a JdbcTransactionContext.
 */
package org.cyreto.genesis.vertx.mutiny.sql.jdbc;

import io.vertx.mutiny.sqlclient.Pool;
import io.vertx.mutiny.sqlclient.SqlClient;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.cyreto.genesis.vertx.mutiny.sql.PersistenceContext;
import org.cyreto.genesis.vertx.mutiny.sql.TransactionContext;

@Singleton
public class JdbcPersistenceContext implements PersistenceContext {

    private final Pool pool;

    private final SqlClient client;

    @Inject
    public JdbcPersistenceContext(Pool pool) {
        this.pool = pool;
        // The pool itself acts as the client, so each statement here runs on whatever pooled
        // connection is free, outside any transaction.
        this.client = pool;
    }

    /**
     * Subclasses pass a dedicated connection as the client, so their statements stay on that
     * connection.
     */
    protected JdbcPersistenceContext(Pool pool, SqlClient client) {
        this.pool = pool;
        this.client = client;
    }

    public SqlClient getClient() {
        return client;
    }

    @Override
    public boolean isJdbcClient() {
        return false;
    }

    @Override
    public TransactionContext beginTransaction() {
        var connection = pool.getConnectionAndAwait();
        try {
            var transaction = connection.beginAndAwait();
            return new JdbcTransactionContext(pool, connection, transaction);
        } catch (RuntimeException ex) {
            // If begin fails, the borrowed connection is closed so it is not held forever, and the
            // same exception is rethrown.
            connection.closeAndAwait();
            throw ex;
        }
    }

}
