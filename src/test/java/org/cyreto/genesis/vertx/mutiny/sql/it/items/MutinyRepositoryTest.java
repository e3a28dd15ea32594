/*
 * Integration tests for a repository built on AbstractRepository, run against the database that
 * MutinySqlModule supplies. ItemRepository declares its SQL once as SqlCommands with ${name}
 * placeholders. Its methods bind arguments in order and block through the *AndAwait variants or
 * await(). Each injector() call builds a new module with data of its own, and records the injector
 * so that stop() closes every Vert.x. start() seeds six rows, one with a NULL name, into the
 * shared injector's pool. The rows that other shared-data tests add either fall below the qty
 * thresholds used or are deleted again.
 */
package org.cyreto.genesis.vertx.mutiny.sql.it.items;

import static org.junit.jupiter.api.Assertions.*;

import io.vertx.mutiny.core.Vertx;
import io.vertx.mutiny.sqlclient.Pool;
import io.vertx.mutiny.sqlclient.Row;
import io.vertx.mutiny.sqlclient.RowSet;
import io.vertx.mutiny.sqlclient.SqlClient;
import io.vertx.mutiny.sqlclient.Tuple;
import jakarta.inject.Singleton;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import org.cyreto.common.query.QueryResult;
import org.cyreto.genesis.Injector;
import org.cyreto.genesis.vertx.mutiny.sql.PersistenceContext;
import org.cyreto.genesis.vertx.mutiny.sql.QueryProperties;
import org.cyreto.genesis.vertx.mutiny.sql.SqlCommand;
import org.cyreto.genesis.vertx.mutiny.sql.TransactionContext;
import org.cyreto.genesis.vertx.mutiny.sql.builder.QueryPropertiesBuilder;
import org.cyreto.genesis.vertx.mutiny.sql.helper.SqlMappingHelper;
import org.cyreto.genesis.vertx.mutiny.sql.impl.AbstractRepository;
import org.cyreto.genesis.vertx.mutiny.sql.test.MutinySqlModule;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class MutinyRepositoryTest {

    @Singleton
    public static class ItemRepository extends AbstractRepository {

        private final SqlCommand insert = command("INSERT INTO item (id, name) VALUES (${id}, ${name})");
        private final SqlCommand names = command("SELECT name AS _name FROM item");
        private final SqlCommand atLeast = command("SELECT name AS _name, qty AS _qty FROM item WHERE qty >= ${min}");
        /**
         * Two statements make up one command. putAndDrop passes one tuple per statement, in order.
         */
        private final SqlCommand putAndDrop = command("INSERT INTO item VALUES (${id}, ${name}, ${qty})", "DELETE FROM item WHERE name = ${name}");

        @Override
        public Set<String> getSchemaContributionIds() {
            return Set.of(ItemRepository.class.getName());
        }

        public void add(String name) {
            // The id comes from generateId, which the helper test shows to be UUID text.
            executePreparedAndAwait(insert, generateId(String.class), name);
        }

        public QueryResult<String> find(QueryProperties queryProperties) {
            // The result carries the page's items plus the total and filtered counts.
            return queryPreparedAndAwait(names, null, queryProperties, row -> row.getString("_name"));
        }

        List<String> atLeast(int min, QueryProperties qp) {
            // min binds to ${min}. As the test name says, command parameters are numbered before
            // the ones the query properties add.
            return mapRows(executePrepared(atLeast, qp, min).await().indefinitely(), r -> r.getString("_name"));
        }

        QueryResult<String> query(int min, QueryProperties qp) {
            return queryPreparedAndAwait(atLeast, null, qp, Tuple.of(min), r -> r.getString("_name"));
        }

        RowSet<Row>[] putAndDrop(Tuple... tuples) {
            return executePreparedAndAwait(putAndDrop, tuples);
        }
    }

    static final List<Injector> injectors = new ArrayList<>();
    static Injector shared;
    static ItemRepository items;

    static Injector injector() {
        Injector injector = new Injector(new MutinySqlModule());
        injectors.add(injector);
        return injector;
    }

    static List<Object> column(SqlClient client, String sql) {
        List<Object> values = new ArrayList<>();
        // Collects the first column of every row.
        client.query(sql).executeAndAwait().forEach(r -> values.add(r.getValue(0)));
        return values;
    }

    static QueryProperties byName(String filter) {
        // The expected results place the NULL name last under ascending name order.
        return new QueryPropertiesBuilder().filter("name", filter).sort("ASC:name").build();
    }

    @BeforeAll
    static void start() {
        shared = injector();
        items = shared.getInstance(ItemRepository.class);
        shared.getInstance(Pool.class).query("INSERT INTO item VALUES ('1', 'apple', 5), ('2', 'Apricot', 7), "
                + "('3', 'banana', 3), ('4', 'cherry', 9), ('5', NULL, 4), ('6', 'date', 6)").executeAndAwait();
    }

    @AfterAll
    static void stop() {
        injectors.forEach(i -> i.getInstance(Vertx.class).closeAndAwait());
    }

    @Test
    void readmeExample() {
        Injector injector = injector();
        ItemRepository items = injector.getInstance(ItemRepository.class);
        items.add("apple");
        items.add("pear");
        QueryResult<String> result = items.find(new QueryPropertiesBuilder().filter("name", "like:app").build());
        assertEquals(List.of("apple"), result.getItems());
        assertEquals(2, result.getTotalNumberOfItems());
        assertEquals(1, result.getTotalNumberOfFilteredItems());
    }

    @Test
    void commandParametersBeforeQueryProperties() {
        // Rows with qty of at least 5 are apple, Apricot, cherry and date, so the total is 4.
        // Case-insensitive like:AP keeps apple and Apricot, so the filtered count is 2. Sorting by
        // qty descending puts Apricot (7) on page 1 and apple (5) on page 2.
        QueryResult<String> r = items.query(5, new QueryPropertiesBuilder().filter("name", "like:AP").sort("DESC:qty").paging(1, 1).build());
        assertEquals(List.of("Apricot"), r.getItems());
        assertEquals(4, r.getTotalNumberOfItems());
        assertEquals(2, r.getTotalNumberOfFilteredItems());
        assertEquals(List.of("apple"), items.atLeast(5, new QueryPropertiesBuilder().filter("name", "like:AP").sort("DESC:qty").paging(2, 1).build()));

        // fig is inserted and deleted again, so the shared data is unchanged, and each statement
        // reports one row.
        RowSet<Row>[] rowSets = items.putAndDrop(Tuple.of("7", "fig", 1), Tuple.of("fig"));
        assertEquals(1, rowSets[0].rowCount());
        assertEquals(1, rowSets[1].rowCount());
        // A single tuple for a two-statement command is refused.
        assertThrows(IllegalArgumentException.class, () -> items.putAndDrop(Tuple.of("8", "fig", 1)));
    }

    @Test
    void negatedFiltersInValuesAndSortConverters() {
        // Negated filters keep the NULL-name row. The order places Apricot before apple, so
        // uppercase sorts first without a converter.
        assertEquals(Arrays.asList("Apricot", "banana", "cherry", "date", null), items.atLeast(0, byName("ne:apple")));
        // notlike:AN matches case-insensitively, so it drops banana.
        assertEquals(Arrays.asList("Apricot", "apple", "cherry", "date", null), items.atLeast(0, byName("notlike:AN")));
        assertEquals(Arrays.asList("Apricot", "cherry", "date", null), items.atLeast(0, byName("notin:apple,banana")));

        QueryResult<String> r = items.query(0, byName("in:apple,banana"));
        assertEquals(List.of("apple", "banana"), r.getItems());
        assertEquals(2, r.getTotalNumberOfFilteredItems());
        r = items.query(0, byName("in:cherry"));
        assertEquals(List.of("cherry"), r.getItems());
        assertEquals(1, r.getTotalNumberOfFilteredItems());
        assertEquals(List.of("banana", "cherry"), items.atLeast(0, new QueryPropertiesBuilder().filter("qty", "in:3,9").sort("ASC:qty").build()));
        // The apostrophe in O'Brien must not break the IN list. cherry matches the name filter but
        // fails qty < 9, which leaves banana.
        r = items.query(0, new QueryPropertiesBuilder().filter("name", "in:O'Brien,banana,cherry").filter("qty", "lt:9").build());
        assertEquals(List.of("banana"), r.getItems());
        assertEquals(1, r.getTotalNumberOfFilteredItems());

        // Wrapping the sort field in LOWER puts apple before Apricot, while NULL still sorts last.
        QueryProperties lowerCase = new QueryPropertiesBuilder().sort("ASC:name").sortConverter("name", f -> "LOWER(" + f + ")").build();
        assertEquals(Arrays.asList("apple", "Apricot", "banana", "cherry", "date", null), items.atLeast(0, lowerCase));
    }

    @Test
    void transactionsCommitAndRollBack() {
        PersistenceContext ctx = shared.getInstance(PersistenceContext.class);
        // The first transaction commits and the second rolls back. qty -1 marks these rows, which
        // keeps them out of the other queries' thresholds.
        for (boolean commit : new boolean[] { true, false }) {
            TransactionContext tx = ctx.beginTransaction();
            tx.getClient().query("INSERT INTO item VALUES ('tx" + commit + "', '" + commit + "', -1)").executeAndAwait();
            assertNotNull(tx.getTransactionId());
            if (commit) {
                tx.commit();
            } else {
                tx.rollback();
            }
        }
        // The query reads through a client outside any transaction, so only the committed row is
        // visible.
        assertEquals(List.of("true"), column(ctx.getClient(), "SELECT name FROM item WHERE qty < 0"));
    }

    @Test
    void modulesDoNotShareData() {
        // Each call builds a new injector, so the two repositories start with empty, separate
        // data.
        ItemRepository one = injector().getInstance(ItemRepository.class), other = injector().getInstance(ItemRepository.class);
        one.add("x");
        assertEquals(List.of("x"), one.find(new QueryProperties()).getItems());
        assertEquals(List.of(), other.find(new QueryProperties()).getItems());
    }

    @Test
    void mapRowRefusesSeveralRows() {
        // At least apple, Apricot, cherry and date have qty above 4, so mapRow gets several rows
        // and must throw.
        RowSet<Row> rows = shared.getInstance(Pool.class).query("SELECT qty FROM item WHERE qty > 4").executeAndAwait();
        assertThrows(IllegalStateException.class, () -> shared.getInstance(SqlMappingHelper.class).mapRow(rows, r -> r));
    }
}
