/*
 * Creates or migrates schema for a repository, and by default treats every repository as
 * contributing.
 */
package org.cyreto.genesis.vertx.mutiny.sql;

import org.cyreto.genesis.vertx.mutiny.sql.impl.AbstractRepository;

public interface SchemaContributor
{
    default boolean repositoryContributsToSchema(AbstractRepository repository)
    {
        return true;
    }

    void createOrMigrate(PersistenceContext context, AbstractRepository repository);
}
