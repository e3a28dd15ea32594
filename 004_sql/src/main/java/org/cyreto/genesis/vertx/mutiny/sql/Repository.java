/*
 * Reports the ids of the schema contributions a repository takes part in.
 */
package org.cyreto.genesis.vertx.mutiny.sql;

import java.util.Set;

public interface Repository
{
    Set<String> getSchemaContributionIds();
}
