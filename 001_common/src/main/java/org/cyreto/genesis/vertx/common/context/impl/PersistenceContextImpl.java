/*
 * A persistence context that works outside any transaction. getClient returns the Pool itself, so
 * each command borrows a pooled connection. isJdbc reports the flag given at construction.
 */
package org.cyreto.genesis.vertx.common.context.impl;

import io.vertx.sqlclient.Pool;
import io.vertx.sqlclient.SqlClient;

import org.cyreto.genesis.vertx.common.helper.ContextHelper;
import org.cyreto.genesis.vertx.common.persistence.PersistenceContext;

/**
 * Outside a transaction, each command runs on whatever pooled connection is free.
 */
public class PersistenceContextImpl extends CommandContextImpl implements PersistenceContext {

    private final Pool pool;

    private final boolean jdbc;

    public PersistenceContextImpl(ContextHelper contextHelper, Pool pool, Boolean isJdbc) {
        super(contextHelper);
        this.pool = pool;
        // Unboxing the Boolean argument throws NullPointerException when isJdbc is null.
        this.jdbc = isJdbc;
    }

    @Override
    public SqlClient getClient() {
        return pool;
    }

    @Override
    public boolean isJdbc() {
        return jdbc;
    }
}
