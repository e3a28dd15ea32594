/*
 * Binds one SqlConnection to a transaction and runs commands in it, because getClient returns that
 * connection. begin must complete before commit, rollback or commitOrRollback, since those calls
 * use the Transaction that begin stores. commitOrRollback chooses commit or rollback from the
 * outcome, then closes the connection after either result, which returns it to the pool.
 */
package org.cyreto.genesis.vertx.common.context.impl;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.sqlclient.SqlClient;
import io.vertx.sqlclient.SqlConnection;
import io.vertx.sqlclient.Transaction;

import org.cyreto.genesis.vertx.common.context.TransactionContext;
import org.cyreto.genesis.vertx.common.helper.ContextHelper;

public class TransactionContextImpl extends CommandContextImpl implements TransactionContext {

    private final SqlConnection connection;

    private final boolean jdbc;

    private Transaction transaction;

    public TransactionContextImpl(ContextHelper contextHelper, SqlConnection connection, boolean isJdbc) {
        super(contextHelper);
        this.connection = connection;
        this.jdbc = isJdbc;
    }

    @Override
    public Future<TransactionContext> begin() {
        return connection.begin().map(tx -> {
            // Until begin completes, transaction stays null, so commit and rollback depend on
            // begin having succeeded first.
            transaction = tx;
            return this;
        });
    }

    @Override
    public <T> Future<T> commit(T result) {
        return transaction.commit().map(result);
    }

    @Override
    public <T> Future<T> rollback(Throwable cause) {
        // transform runs whether the rollback succeeds or fails, and it always yields a failure
        // carrying the original cause, so a rollback error never replaces it.
        return transaction.rollback().transform(res -> Future.failedFuture(cause));
    }

    @Override
    public Future<Void> close() {
        return connection.close();
    }

    @Override
    public <T> Future<T> commitOrRollback(AsyncResult<T> result) {
        Future<T> future = result.succeeded() ? commit(result.result()) : rollback(result.cause());
        // eventually closes the connection after commit or rollback has finished, either way, and
        // then hands on that outcome.
        return future.eventually(this::close);
    }

    @Override
    public SqlClient getClient() {
        return connection;
    }

    @Override
    public boolean isJdbc() {
        return jdbc;
    }

    @Override
    public SqlConnection getConnection() {
        return connection;
    }

    @Override
    public Transaction getTransaction() {
        return transaction;
    }
}
