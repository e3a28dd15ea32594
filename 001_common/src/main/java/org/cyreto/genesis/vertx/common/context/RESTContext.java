/*
 * A CommandContext subtype that declares no members of its own.
 */
package org.cyreto.genesis.vertx.common.context;

public interface RESTContext extends CommandContext {
}
