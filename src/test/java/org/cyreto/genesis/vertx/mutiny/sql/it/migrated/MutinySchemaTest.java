/*
 * Checks that repositories apply their schema scripts once and record each one. It does this by
 * starting an injector against a named in-memory H2 database in PostgreSQL mode, optionally
 * seeding SQL first, and then requesting a repository. It then reads back the recorded rows. Two
 * starts with the same database name share state, so a second start shows what the first left
 * behind. Every Vertx created along the way is kept and closed after all tests.
 */
package org.cyreto.genesis.vertx.mutiny.sql.it.migrated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.vertx.mutiny.core.Vertx;
import io.vertx.mutiny.sqlclient.Pool;
import jakarta.inject.Singleton;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.cyreto.genesis.Injector;
import org.cyreto.genesis.vertx.mutiny.sql.impl.AbstractRepository;
import org.cyreto.genesis.vertx.mutiny.sql.it.items.MutinyRepositoryTest.ItemRepository;
import org.cyreto.genesis.vertx.mutiny.sql.test.MutinySqlModule;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class MutinySchemaTest {

    @Singleton
    public static class MigratedRepository extends AbstractRepository {
        @Override
        public Set<String> getSchemaContributionIds() {
            return Set.of(MigratedRepository.class.getName());
        }
    }

    // without the UNIQUE constraint of the real table, so a script applied twice would be recorded twice
    static final String TABLE = "CREATE TABLE default_schema_contribution (id uuid, contribution_id varchar(250), "
            + "schema_version int, type varchar(125), script text, checksum int);";
    /**
     * Joins type and version into one string, so type 'migrate' with version 1 reads "migrate1".
     */
    static final String RECORDS = "SELECT type || schema_version FROM default_schema_contribution";
    /**
     * Sorting by text puts the records ("migrate1", "migrate2") ahead of the mig rows ("n1",
     * "n2").
     */
    static final String ALL = "SELECT 'n' || n FROM mig UNION ALL " + RECORDS + " ORDER BY 1";
    static final List<Vertx> vertxes = new ArrayList<>();

    static List<String> start(String db, Class<?> repository, String seed, String sql) {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its connections close, so a
        // later start with the same db name sees earlier tables and records.
        Injector injector = new Injector(new MutinySqlModule("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH"));
        vertxes.add(injector.getInstance(Vertx.class));
        Pool pool = injector.getInstance(Pool.class);
        // A null seed starts on whatever the database already holds.
        if (seed != null) {
            pool.query(seed).executeAndAwait();
        }
        // The instance is discarded; it is requested only so that its creation runs the schema
        // work checked below.
        injector.getInstance(repository);
        List<String> values = new ArrayList<>();
        pool.query(sql).executeAndAwait().forEach(r -> values.add(r.getString(0)));
        return values;
    }

    @AfterAll
    static void stop() {
        vertxes.forEach(Vertx::closeAndAwait);
    }

    @Test
    void createScriptsAppliedOnceAndRecorded() {
        List<String> created = List.of("add-constraints1", "create-tables1");
        assertEquals(created, start("mutinycreate", ItemRepository.class, TABLE, RECORDS + " ORDER BY 1"));
        // The second start over the same database must give the same two rows, so nothing was
        // applied or recorded again.
        assertEquals(created, start("mutinycreate", ItemRepository.class, null, RECORDS + " ORDER BY 1"));
    }

    @Test
    void migrationsRunInOrderAndOnlyNewerOnes() {
        // On an empty database, both migrations run in order, inserting 1 and then 2 into mig.
        assertEquals(List.of("migrate1", "migrate2", "n1", "n2"), start("mutinyfresh", MigratedRepository.class, null, ALL));
        String atVersion1 = TABLE + "CREATE TABLE mig (n int); INSERT INTO default_schema_contribution (contribution_id, schema_version, type) "
                + "VALUES ('" + MutinySchemaTest.class.getPackageName() + "', 1, 'migrate')";
        // With version 1 already recorded, only version 2 runs, so mig holds just 2 and "migrate1"
        // is the seeded row.
        assertEquals(List.of("migrate1", "migrate2", "n2"), start("mutinyseeded", MigratedRepository.class, atVersion1, ALL));
        // A restart at version 2 runs nothing further.
        assertEquals(List.of("migrate1", "migrate2", "n2"), start("mutinyseeded", MigratedRepository.class, null, ALL));
        // without the table of version 1, version 2 fails, and the row of version 1 does not hide that
        assertThrows(RuntimeException.class, () -> start("mutinybroken", MigratedRepository.class, atVersion1.replace("CREATE TABLE mig (n int); ", ""), RECORDS));
    }
}
