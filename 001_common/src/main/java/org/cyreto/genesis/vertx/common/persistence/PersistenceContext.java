/*
 * Adds the SqlClient that commands run through, and whether that client needs '?' parameter
 * markers, which SqlCommand checks.
 */
package org.cyreto.genesis.vertx.common.persistence;

import io.vertx.sqlclient.SqlClient;

import org.cyreto.genesis.vertx.common.context.CommandContext;

public interface PersistenceContext extends CommandContext {

    SqlClient getClient();

    boolean isJdbc();
}
