/*
 * Exposes the SQL client, whether it is JDBC-backed, and transaction start.
 */
package org.cyreto.genesis.vertx.mutiny.sql;

import io.vertx.mutiny.sqlclient.SqlClient;

public interface PersistenceContext
{
    SqlClient getClient();

    boolean isJdbcClient();

    TransactionContext beginTransaction();
}
