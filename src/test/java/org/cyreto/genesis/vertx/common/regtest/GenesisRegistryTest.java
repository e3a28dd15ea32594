/*
 * Checks that a registry subclass scans only the packages it registers. With none, it creates no
 * DAOs. With the regtest package, it creates the one DAO class through the Injector, so that
 * class's fields are injected, and it never constructs the entity class. Each test builds its own
 * H2Module and closes its Vert.x in a finally block, so a failed assertion does not leave that
 * instance running.
 */
package org.cyreto.genesis.vertx.common.regtest;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import org.cyreto.genesis.Injector;
import org.cyreto.genesis.vertx.common.H2Module;
import org.cyreto.genesis.vertx.common.registry.GenesisRegistry;
import org.cyreto.genesis.vertx.common.regtest.dao.RegDao;
import org.cyreto.genesis.vertx.common.regtest.entity.RegEntity;
import org.junit.jupiter.api.Test;

class GenesisRegistryTest {

    public static class Registry extends GenesisRegistry {
        @Override
        protected void register() {
            registerPackage("org.cyreto.genesis.vertx.common.regtest");
        }
    }

    public static class EmptyRegistry extends GenesisRegistry {
        @Override
        protected void register() {
        }
    }

    @Test
    void registryWithoutPackagesScansNothing() {
        H2Module module = new H2Module();
        try {
            assertTrue(new Injector(module).getInstance(EmptyRegistry.class).getDaos().isEmpty());
        } finally {
            module.vertx.close();
        }
    }

    @Test
    void createsScannedDaosThroughTheInjectorAndLeavesEntitiesAlone() {
        H2Module module = new H2Module();
        try {
            Registry registry = new Injector(module).getInstance(Registry.class);
            assertEquals(1, registry.getDaos().size());
            // The DAO holds the module's own Vertx instance, so it was built and field-injected by
            // the injector, not constructed directly.
            assertSame(module.vertx, ((RegDao) registry.getDaos().iterator().next()).vertx);
            // Only the subpackage that holds the DAO is reported, not the root package that was
            // registered.
            assertEquals(Set.of("org.cyreto.genesis.vertx.common.regtest.dao"), registry.getDaoPackages());
            // The flag is static, so it would also reveal an instance created by an earlier test
            // in the same JVM.
            assertFalse(RegEntity.made);
        } finally {
            module.vertx.close();
        }
    }
}
