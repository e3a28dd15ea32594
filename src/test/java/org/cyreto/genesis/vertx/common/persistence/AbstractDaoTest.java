/*
 * Integration tests of AbstractDao against an in-memory H2 database provided by H2Module. ItemDao
 * maps item rows to records and drives inserts, single-row lookups, lists, filtered counts,
 * multi-statement commands, streams, batches and transactions. setUp builds the DAO and
 * ContextHelper through the injector and creates the item table from the DAO's own h2 schema
 * contribution, and each test starts with an empty table. A null CommandContext runs on the pool
 * outside any transaction. Transactions open with beginTransactional and close with
 * endTransactional on the same context.
 */
package org.cyreto.genesis.vertx.common.persistence;

import static org.junit.jupiter.api.Assertions.*;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.sqlclient.Row;
import io.vertx.sqlclient.Tuple;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;
import org.cyreto.common.query.filter.FilterCriteria;
import org.cyreto.common.query.filter.FilterOperator;
import org.cyreto.common.query.filter.FilterValueCategory;
import org.cyreto.genesis.Injector;
import org.cyreto.genesis.vertx.common.H2Module;
import org.cyreto.genesis.vertx.common.context.CommandContext;
import org.cyreto.genesis.vertx.common.exception.NotFoundException;
import org.cyreto.genesis.vertx.common.helper.ContextHelper;
import org.cyreto.genesis.vertx.mutiny.sql.QueryProperties;
import org.junit.jupiter.api.*;

class AbstractDaoTest {

    /**
     * Field order follows the table's column order, because map reads columns by index 0 to 2.
     */
    record Item(String id, String name, int qty) implements GenesisEntity {}

    public static class ItemDao extends AbstractDao<Item> {
        /**
         * The ${...} variables are matched by position to the tuples, which pass id, name and qty
         * in that order.
         */
        static final SqlCommand INSERT = new SqlCommand("insert into item values (${id}, ${name}, ${qty})"),
                BY_ID = new SqlCommand("select * from item where id = ${id}");

        public ItemDao() { super(Item.class); }

        static Item map(Row r) { return new Item(r.getString(0), r.getString(1), r.getInteger(2)); }

        Future<Integer> insert(CommandContext ccx, String id, String name, int qty) { return executePreparedCommand(ccx, INSERT, Tuple.of(id, name, qty)); }

        Future<Item> get(CommandContext ccx, String id) { return findExactlyOneAndMap(ccx, BY_ID, Tuple.of(id), ItemDao::map); }

        Future<List<Item>> all(CommandContext ccx) { return readAsList(contextHelper.persistenceContextFor(ccx), "select * from item order by id", Tuple.tuple(), ItemDao::map); }

        Future<Long> size(CommandContext ccx) { return count(ccx, "select count(*) from item"); }

        /**
         * Only h2 has a contribution id, daotest. For any other DBMS this returns null, and the
         * default contribution is then an empty buffer.
         */
        @Override
        public String[] getSchemaContributionIds(String dbms) { return "h2".equals(dbms) ? new String[] {"daotest"} : null; }
    }

    /**
     * Static, so all tests share one database and one Vertx; the table persists between tests.
     */
    static H2Module module = new H2Module();
    static ItemDao dao;
    static ContextHelper helper;

    /**
     * Blocks the test thread for up to 10 seconds waiting on the future.
     */
    static <T> T await(Future<T> f) throws Exception { return f.toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS); }

    /**
     * Expects the future to fail and returns the cause unwrapped from the ExecutionException.
     */
    static Throwable cause(Future<?> f) { return assertThrows(ExecutionException.class, () -> await(f)).getCause(); }

    @BeforeAll
    static void setUp() throws Exception {
        Injector injector = new Injector(module);
        dao = injector.getInstance(ItemDao.class);
        helper = injector.getInstance(ContextHelper.class);
        // The CREATE script runs as one plain query on the pool.
        await(module.pool.query(await(dao.getDefaultSchemaContribution("h2", SchemaContributionType.CREATE)).toString()).execute());
    }

    @BeforeEach
    void clear() throws Exception { await(module.pool.query("delete from item").execute()); }

    @AfterAll
    static void tearDown() throws Exception { await(module.vertx.close()); }

    @Test
    void daoWritesAndReadsItems() throws Exception {
        CommandContext ccx = helper.createCommandContext();
        // The id is a random UUID string; schemaContributionAndIds checks that it is version 4.
        String id = dao.generateId(String.class);
        // executePreparedCommand reports the rows affected, 1 per insert.
        assertEquals(1, await(dao.insert(ccx, id, "a", 1)));
        assertEquals(1, await(dao.insert(ccx, "z", "b", 2)));
        assertEquals(new Item(id, "a", 1), await(dao.get(ccx, id)));
        assertEquals(List.of(new Item(id, "a", 1), new Item("z", "b", 2)), await(dao.all(ccx)));
        assertEquals(2L, await(dao.size(ccx)));
    }

    @Test
    void transactionalDaoCallsCommitTogether() throws Exception {
        CommandContext ccx = helper.createCommandContext();
        // Both inserts and the count run on the transaction's connection held by the context, so
        // the count sees 2 before commit, and endTransactional commits and passes that 2 through.
        Future<Long> f = helper.<Void>beginTransactional(ccx).compose(v -> dao.insert(ccx, "t1", "a", 1))
                .compose(n -> dao.insert(ccx, "t2", "b", 2)).compose(n -> dao.size(ccx)).transform(r -> helper.endTransactional(ccx, r));
        assertEquals(2L, await(f));
        // endTransactional pops the transaction, leaving the context empty again.
        assertNull(ccx.getTransactionContext());
        // A null context reads the committed rows through the pool.
        assertEquals(2L, await(dao.size(null)));
    }

    @Test
    void findOneRules() throws Exception {
        await(dao.insert(null, "a", "x", 1));
        await(dao.insert(null, "b", "x", 2));
        // With no matching row, findExactlyOneAndMap fails with NotFoundException while
        // findOneAndMap gives null; both fail when more than one row matches.
        assertInstanceOf(NotFoundException.class, cause(dao.get(null, "none")));
        assertNull(await(dao.findOneAndMap(null, "select * from item where id = $1", Tuple.of("none"), ItemDao::map)));
        // A null tuple is accepted for a query that has no parameters.
        assertEquals("Found multiple rows", cause(dao.findOneAndMap(null, "select * from item", null, ItemDao::map)).getMessage());
        assertEquals("Found multiple rows", cause(dao.findExactlyOneAndMap(null, "select * from item where name = $1", Tuple.of("x"), ItemDao::map)).getMessage());
    }

    @Test
    void countFilteredAppendsFilterValuesAfterOwnParameters() throws Exception {
        // Inserts rows i1 to i3 with qty 1 to 3.
        for (int i = 1; i <= 3; i++) await(dao.insert(null, "i" + i, "n" + i, i));
        SqlCommand sql = new SqlCommand("select id, qty from item where name <> ${name}");
        for (int min = 1; min <= 2; min++) {
            QueryProperties qp = new QueryProperties();
            qp.setFilter(new FilterCriteria("qty", FilterOperator.GT, min, FilterValueCategory.NUMBER, false));
            // The command's own value 'n1' takes $1 and the filter value follows it. For min 1,
            // name <> 'n1' drops i1 and qty > 1 keeps i2 and i3, giving 2; for min 2 only i3
            // remains, giving 1.
            assertEquals(3L - min, await(dao.countFiltered(null, sql, Tuple.of("n1"), qp)));
            // Here the filter alone applies, and qty > min also leaves 3 - min rows.
            assertEquals(3L - min, await(dao.count(null, "select count(*) from item", qp)));
        }
    }

    @Test
    void combinedCommandsSumTheirCounts() throws Exception {
        await(dao.insert(null, "a", "x", 1));
        // A two-statement command takes one tuple per statement.
        SqlCommand two = new SqlCommand("insert into item values (${id}, ${name}, ${qty})", "update item set qty = 9 where qty < ${max}");
        // The insert of b counts 1, then the update sets qty 9 on a and b, both below 5, counting
        // 2, so the sum is 3.
        assertEquals(3, await(dao.executePreparedCommand(null, two, new Tuple[] {Tuple.of("b", "y", 2), Tuple.of(5)})));
        // Passing a single tuple for two statements fails with a message starting with Number of
        // commands, and the list afterwards shows that c was never inserted.
        assertTrue(cause(dao.executePreparedCommand(null, two, new Tuple[] {Tuple.of("c", "z", 3)})).getMessage().startsWith("Number of commands"));
        assertEquals(List.of(new Item("a", "x", 9), new Item("b", "y", 9)), await(dao.all(null)));
    }

    @Test
    void smallPageStreamReportsItsFailedQuery() throws Exception {
        // Sorting by a column that does not exist makes the query fail, and the failure still
        // reaches an exception handler set after readAsStream returns.
        QueryProperties qp = new QueryProperties().addSortBy("missing", false);
        qp.setPage(1);
        qp.setPageSize(5);
        Promise<Throwable> failure = Promise.promise();
        module.vertx.runOnContext(v -> dao.readAsStream(null, new SqlCommand("select * from item"), null, qp, ItemDao::map).exceptionHandler(failure::complete));
        assertNotNull(await(failure.future()));
        // an unpaged stream whose transaction cannot begin, on a closed pool
        H2Module closed = new H2Module();
        // A second module with its own database, whose pool is closed before the stream is
        // requested.
        ItemDao broken = new Injector(closed).getInstance(ItemDao.class);
        await(closed.pool.close());
        Promise<Throwable> beginFailure = Promise.promise();
        // The transaction cannot begin on the closed pool, and that failure must also reach the
        // handler.
        closed.vertx.runOnContext(v -> broken.readAsStream(null, new SqlCommand("select * from item"), null, new QueryProperties(), ItemDao::map).exceptionHandler(beginFailure::complete));
        assertNotNull(await(beginFailure.future()));
        await(closed.vertx.close());
    }

    @Test
    void batchesWriteAllRowsOrNone() throws Exception {
        String sql = "insert into item values ($1, $2, $3)";
        // Seven rows k0 to k6 go in batches of 3 (3 + 3 + 1) and report 7 rows written.
        List<Tuple> rows = IntStream.range(0, 7).mapToObj(i -> Tuple.of("k" + i, "n", i)).toList();
        assertEquals(7, await(dao.prepareAndExecuteBatch(null, sql, rows, 3)));
        // x0 to x4 plus k0, which already exists. In batches of 2, k0 is in the third batch, yet
        // the count stays 7, so x0 to x3 from the earlier batches were not kept either.
        List<Tuple> bad = IntStream.range(0, 6).mapToObj(i -> Tuple.of(i < 5 ? "x" + i : "k0", "n", i)).toList();
        assertNotNull(cause(dao.prepareAndExecuteBatch(null, sql, bad, 2)));
        assertEquals(7L, await(dao.size(null)));
    }

    @Test
    void endTransactionalCommitsOrRollsBackAndFreesConnection() throws Exception {
        // Six rounds against a pool of at most four connections finish only if each
        // endTransactional returns its connection.
        for (int i = 0; i < 6; i++) {
            CommandContext ccx = helper.createCommandContext();
            String id = "r" + i;
            // Even rounds commit one insert. Odd rounds insert the same id twice, so the second
            // insert fails with an SQLException and the first is rolled back.
            boolean ok = i % 2 == 0;
            Future<Integer> f = helper.<Void>beginTransactional(ccx).compose(v -> dao.insert(ccx, id, "r", 0))
                    .compose(n -> ok ? Future.succeededFuture(n) : dao.insert(ccx, id, "dup", 0)).transform(r -> helper.endTransactional(ccx, r));
            if (ok) assertEquals(1, await(f)); else assertInstanceOf(java.sql.SQLException.class, cause(f));
        }
        assertEquals(List.of("r0", "r2", "r4"), await(dao.all(null)).stream().map(Item::id).toList());
        // endTransactional on a context with no open transaction fails.
        assertNotNull(cause(helper.endTransactional(helper.createCommandContext(), Future.succeededFuture())));
    }

    @Test
    void nestedTransactionsEndInnermostFirst() throws Exception {
        CommandContext ccx = helper.createCommandContext();
        // The inner transaction inserts i twice, so it fails. The first endTransactional rolls
        // back only the inner transaction, and the second commits the outer one with a fixed 1,
        // which leaves only o.
        Future<Integer> f = helper.<Void>beginTransactional(ccx).compose(v -> dao.insert(ccx, "o", "a", 1))
                .compose(n -> helper.<Void>beginTransactional(ccx)).compose(v -> dao.insert(ccx, "i", "b", 2))
                .compose(n -> dao.insert(ccx, "i", "b", 2)).transform(r -> helper.endTransactional(ccx, r))
                .transform(r -> helper.endTransactional(ccx, Future.succeededFuture(1)));
        assertEquals(1, await(f));
        assertEquals(List.of("o"), await(dao.all(null)).stream().map(Item::id).toList());
        // A failed input future comes out of endTransactional with its message x, and afterwards
        // no transaction is left on the context.
        assertEquals("x", cause(helper.beginTransactional(ccx, Future.failedFuture("x")).transform(r -> helper.endTransactional(ccx, r))).getMessage());
        assertNull(ccx.getTransactionContext());
    }

    @Test
    void schemaContributionAndIds() throws Exception {
        assertTrue(await(dao.getDefaultSchemaContribution("h2", SchemaContributionType.CREATE)).toString().startsWith("create table item"));
        // pg has no contribution ids, so its default CREATE script is empty.
        assertEquals(0, await(dao.getDefaultSchemaContribution("pg", SchemaContributionType.CREATE)).length());
        assertEquals(4, UUID.fromString(dao.generateId(String.class)).version());
        // Only String ids are generated; asking for Long throws.
        assertThrows(RuntimeException.class, () -> dao.generateId(Long.class));
    }
}
