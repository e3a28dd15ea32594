/*
 * An entity whose constructor sets a static flag, so a test can tell whether it was ever
 * instantiated.
 */
package org.cyreto.genesis.vertx.common.regtest.entity;

import org.cyreto.genesis.vertx.common.persistence.GenesisEntity;

public class RegEntity implements GenesisEntity {

    public static boolean made;

    public RegEntity() {
        made = true;
    }
}
