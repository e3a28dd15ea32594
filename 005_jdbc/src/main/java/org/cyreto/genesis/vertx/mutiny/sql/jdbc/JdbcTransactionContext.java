/*
 * A transaction-scoped context that owns one pooled connection and the transaction opened on it.
 * Statements issued through getClient run inside that transaction. Either commit or rollback ends
 * the transaction and closes the connection.
 */
package org.cyreto.genesis.vertx.mutiny.sql.jdbc;

import io.vertx.mutiny.sqlclient.Pool;
import io.vertx.mutiny.sqlclient.SqlConnection;
import io.vertx.mutiny.sqlclient.Transaction;

import org.cyreto.genesis.vertx.mutiny.sql.TransactionContext;

public class JdbcTransactionContext extends JdbcPersistenceContext implements TransactionContext {

    private final Transaction transaction;

    public JdbcTransactionContext(Pool pool, SqlConnection client, Transaction transaction) {
        // The connection is passed up as the client, so getClient returns this connection rather
        // than the pool.
        super(pool, client);
        this.transaction = transaction;
    }

    @Override
    public void commit() {
        try {
            transaction.commitAndAwait();
        } finally {
            // Closing in finally releases the connection even when the commit throws.
            getClient().closeAndAwait();
        }
    }

    @Override
    public void rollback() {
        try {
            transaction.rollbackAndAwait();
        } finally {
            getClient().closeAndAwait();
        }
    }

    @Override
    public String getTransactionId() {
        // The procedure runs on this connection, so its result comes from inside the current
        // transaction.
        var rows = getClient().preparedQuery("CALL transaction_id()").executeAndAwait();
        // A null or empty result gives null. Exactly one row gives its first column as a string.
        // Two or more rows throw.
        if (rows == null || rows.size() == 0) {
            return null;
        } else if (rows.size() == 1) {
            var row = rows.iterator().next();
            return row.getString(0);
        } else {
            throw new IllegalStateException("Failed to get transactionId, more than one row received: "
                    + rows.size());
        }
    }

}
