/*
 * Queries an in-memory H2 pool that uses GenesisJDBCDecoder as its decoder class. A JSON column
 * comes back as a JsonObject and a NULL JSON column as null, while VARCHAR and INT keep their
 * default String and Integer values.
 */
package org.cyreto.genesis.vertx.common.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.jdbcclient.JDBCPool;
import io.vertx.sqlclient.Row;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class GenesisJDBCDecoderTest {

    /**
     * One Vertx instance serves the whole class and is closed after all tests.
     */
    static final Vertx vertx = Vertx.vertx();

    @AfterAll
    static void close() {
        vertx.close();
    }

    @Test
    void jsonColumnComesBackAsJsonObjectOtherColumnsAsByDefault() throws Exception {
        JDBCPool pool = JDBCPool.pool(vertx, new JsonObject().put("url", "jdbc:h2:mem:commonDecoder;MODE=PostgreSQL")
                .put("user", "sa").put("decoderCls", GenesisJDBCDecoder.class.getName()));
        Row row = pool.withConnection(c -> c.query("CREATE TABLE t (j JSON, k JSON, s VARCHAR, n INT)").execute()
                .compose(x -> c.query("INSERT INTO t VALUES ('{\"a\":[1,\"b\"]}' FORMAT JSON, NULL, 'x', 5)").execute())
                .compose(x -> c.query("SELECT * FROM t").execute()))
                .toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS).iterator().next();
        assertEquals(new JsonObject().put("a", new JsonArray().add(1).add("b")), row.getValue(0));
        assertNull(row.getValue(1));
        assertEquals("x", row.getValue(2));
        assertEquals(5, row.getValue(3));
    }
}
