/*
 * A DAO for RegEntity that the registry scan finds. Its injected public vertx field lets the test
 * check that the injector created it.
 */
package org.cyreto.genesis.vertx.common.regtest.dao;

import io.vertx.core.Vertx;
import javax.inject.Inject;
import org.cyreto.genesis.vertx.common.persistence.AbstractDao;
import org.cyreto.genesis.vertx.common.regtest.entity.RegEntity;

public class RegDao extends AbstractDao<RegEntity> {

    @Inject
    public Vertx vertx;

    public RegDao() {
        super(RegEntity.class);
    }
}
