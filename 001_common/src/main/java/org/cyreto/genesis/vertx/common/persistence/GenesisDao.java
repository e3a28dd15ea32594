/*
 * DAO contract for entity type T: gives, as a Buffer future, the CREATE or DROP schema script for
 * a DBMS, either the default one or one picked by contribution id.
 */
package org.cyreto.genesis.vertx.common.persistence;

import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;

public interface GenesisDao<T extends GenesisEntity> {

    Future<Buffer> getDefaultSchemaContribution(String dbms, SchemaContributionType type);

    Future<Buffer> getSchemaContribution(String dbms, SchemaContributionType type, String schemaContributionId);
}
