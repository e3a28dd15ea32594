package org.cyreto.genesis.vertx.common.context;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.sqlclient.SqlConnection;
import io.vertx.sqlclient.Transaction;

import org.cyreto.genesis.vertx.common.persistence.PersistenceContext;

/**
 * A transaction on one connection taken from the pool. Commands run in it through getClient().
 */
public interface TransactionContext extends PersistenceContext {

    Future<TransactionContext> begin();

    /**
     * Completes with result once committed.
     */
    <T> Future<T> commit(T result);

    /**
     * Fails with cause once rolled back.
     */
    <T> Future<T> rollback(Throwable cause);

    /**
     * Gives the connection back to the pool.
     */
    Future<Void> close();

    /**
     * Commits on success and rolls back on failure, then closes.
     */
    <T> Future<T> commitOrRollback(AsyncResult<T> result);

    SqlConnection getConnection();

    Transaction getTransaction();
}
