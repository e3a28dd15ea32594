/*
 * Chooses which pool, persistence context or transaction a command context should use, and
 * brackets work in transactions. Command contexts made by createCommandContext carry a reference
 * to this helper, so later lookups route back to its pool and default persistence context; other
 * contexts use this helper's own. beginTransactional pushes a transaction onto the command
 * context. endTransactional pops it, commits or rolls back by the outcome, and closes it, so each
 * begin must be matched by one end.
 */
package org.cyreto.genesis.vertx.common.helper;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.sqlclient.Pool;
import io.vertx.sqlclient.SqlClient;
import io.vertx.sqlclient.SqlConnection;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.cyreto.genesis.vertx.common.context.CommandContext;
import org.cyreto.genesis.vertx.common.context.TransactionContext;
import org.cyreto.genesis.vertx.common.context.impl.CommandContextImpl;
import org.cyreto.genesis.vertx.common.context.impl.PersistenceContextImpl;
import org.cyreto.genesis.vertx.common.context.impl.TransactionContextImpl;
import org.cyreto.genesis.vertx.common.persistence.PersistenceContext;

@Singleton
public class ContextHelper {

    /**
     * Shared placeholder pushed when a transaction cannot begin, keeping pushes and pops paired.
     * endTransactional recognises it by identity and passes the result through without commit or
     * rollback.
     */
    private static TransactionContextImpl noopTcx = new TransactionContextImpl(null, null, false);

    @Inject
    private Pool defaultPool;

    @Inject @Named("defaultPoolIsJdbc")
    private Boolean defaultPoolIsJdbc;

    /**
     * Volatile so the lazily built default is seen by every thread once set.
     * createDefaultPersistenceContext is synchronized and checks again, so only one is built.
     */
    private volatile PersistenceContext defaultPersistenceContext;

    public CommandContext createCommandContext() {
        return new CommandContextImpl(this);
    }

    public Future<Pool> poolFor(CommandContext ctx) {
        ContextHelper contextHelperOfCommandContext = contextHelperOf(ctx);
        if (contextHelperOfCommandContext != null) {
            // Always succeeds; the future form lets it chain with compose in createTransaction.
            return Future.succeededFuture(contextHelperOfCommandContext.getDefaultPool());
        } else {
            return Future.succeededFuture(getDefaultPool());
        }
    }

    public SqlClient sqlClientFor(CommandContext ccx) {
        return persistenceContextFor(ccx).getClient();
    }

    public PersistenceContext persistenceContextFor(CommandContext ccx) {
        // Order matters: a context that is itself a persistence context wins, then an open
        // transaction, then the owning helper's default. A null ccx falls through to this helper's
        // default.
        if (ccx instanceof PersistenceContext) {
            return (PersistenceContext)ccx;
        }

        TransactionContext existingTransactionContext = ccx != null ? ccx.getTransactionContext() : null;
        if (existingTransactionContext == null) {
            ContextHelper contextHelperOfCommandContext = contextHelperOf(ccx);
            if (contextHelperOfCommandContext != null) {
                return contextHelperOfCommandContext.getDefaultPersistenceContext();
            } else {
                return getDefaultPersistenceContext();
            }
        } else {
            return existingTransactionContext;
        }
    }

    protected ContextHelper contextHelperOf(CommandContext ccx) {
        if (ccx instanceof CommandContextImpl) {
            CommandContextImpl ccxImpl = (CommandContextImpl)ccx;
            return ccxImpl.getContextHelper();
        } else {
            return null;
        }
    }

    /**
     * Completes with null. The new transaction, or the placeholder if it cannot begin, is pushed
     * onto ccx and must be popped by endTransactional.
     */
    public <T> Future<T> beginTransactional(CommandContext ccx) {
        PersistenceContext pcx = persistenceContextFor(ccx);
        // The returned future still fails after the placeholder is pushed.
        return createTransaction(pcx).onFailure(ex -> ccx.pushTransaction(noopTcx)).map(tcx->{
            ccx.pushTransaction(tcx);
            return null;
        });
    }

    public <T> Future<T> beginTransactional(CommandContext ccx, AsyncResult<T> res) {
        PersistenceContext pcx = persistenceContextFor(ccx);
        // A failed earlier result skips opening a connection but still pushes the placeholder, so
        // the matching endTransactional passes the same cause on.
        if (res.succeeded()) {
            return createTransaction(pcx).onFailure(ex -> ccx.pushTransaction(noopTcx)).map(tcx->{
                ccx.pushTransaction(tcx);
                return res.result();
            });
        } else {
            ccx.pushTransaction(noopTcx);
            return Future.failedFuture(res.cause());
        }
    }

    public <T> Future<T> endTransactional(CommandContext ccx, AsyncResult<T> res) {
        TransactionContext tcx = ccx.popTransaction();
        // An empty stack means an end without a begin; the given result is dropped in favour of
        // this failure.
        if (tcx == null) {
            return Future.failedFuture("Failed to close because no transaction context available");
        } else if (!isNoopTcx(tcx)) {
            Future<T> future;
            if (res.failed()) {
                future = tcx.rollback(res.cause());
            } else {
                future = tcx.commit(res.result());
            }
            // close runs after commit or rollback whether they succeed or fail, and the returned
            // future keeps the commit or rollback outcome.
            return future.eventually(tcx::close);
        } else if (res.failed()) {
            return Future.failedFuture(res.cause());
        } else {
            return Future.succeededFuture(res.result());
        }
    }

    public Future<TransactionContext> createTransaction(CommandContext ccx) {
        PersistenceContext pcx = persistenceContextFor(ccx);
        // The pool comes from the owning helper of the persistence context, then a connection is
        // taken from it and a transaction is begun on that connection.
        return poolFor(pcx)
            .compose(Pool::getConnection)
            .compose(connection->{
                TransactionContext tcx = createTransactionContext(pcx, connection);
                // A connection whose transaction cannot begin goes back to the pool.
                return tcx.begin().onFailure(ex -> connection.close());
            })
        ;
    }
    protected TransactionContext createTransactionContext(PersistenceContext ccx, SqlConnection connection) {
        // The new transaction is bound to the helper that owns the context, so lookups made inside
        // it route the same way as from the outer context.
        ContextHelper contextHelperOfCommandContext = contextHelperOf(ccx);
        if (contextHelperOfCommandContext != null) {
            return new TransactionContextImpl(contextHelperOfCommandContext, connection, ccx.isJdbc());
        } else {
            return new TransactionContextImpl(this, connection, ccx.isJdbc());
        }
    }

    protected boolean isNoopTcx(TransactionContext tcx) {
        return tcx == noopTcx;
    }

    protected PersistenceContext getDefaultPersistenceContext() {
        if (defaultPersistenceContext == null) {
            createDefaultPersistenceContext();
        }
        return defaultPersistenceContext;
    }

    protected void setDefaultPersistenceContext(PersistenceContext defaultPersistenceContext) {
        this.defaultPersistenceContext = defaultPersistenceContext;
    }

    protected synchronized void createDefaultPersistenceContext() {
        if (defaultPersistenceContext == null) {
            setDefaultPersistenceContext(new PersistenceContextImpl(this, getDefaultPool(), getDefaultPoolIsJdbc()));
        }
    }

    protected Pool getDefaultPool() {
        return defaultPool;
    }

    public Boolean getDefaultPoolIsJdbc() {
        return defaultPoolIsJdbc;
    }
}
