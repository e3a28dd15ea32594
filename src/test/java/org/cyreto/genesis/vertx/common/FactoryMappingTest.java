/*
 * Unit tests for AbstractFactory suppliers, MappedEnum lookup and the conversions in
 * SimpleTypeMappingHelper and SqlMappingHelper. They run without a database.
 */
package org.cyreto.genesis.vertx.common;

import static org.junit.jupiter.api.Assertions.*;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;
import io.vertx.sqlclient.Tuple;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import org.cyreto.genesis.vertx.common.enumeration.MappedEnum;
import org.cyreto.genesis.vertx.common.factory.AbstractFactory;
import org.cyreto.genesis.vertx.common.helper.SimpleTypeMappingHelper;
import org.cyreto.genesis.vertx.common.helper.SqlMappingHelper;
import org.junit.jupiter.api.Test;

class FactoryMappingTest {

    /**
     * A factory whose create method numbers each new StringBuilder, so the test can tell separate
     * calls apart.
     */
    public static class Factory extends AbstractFactory {
        int made;

        public StringBuilder createStringBuilder() {
            // The pre-increment makes the first builder read "1" and the second "2".
            return new StringBuilder().append(++made);
        }
    }

    public enum Color implements MappedEnum<Color, String> {
        RED;

        @Override
        public String getMappedValue() {
            return "r";
        }
    }

    public record Item(String name, int n) {
    }

    @Test
    void supplierCallsCreateMethodEachTimeAndUnknownClassIsNamed() {
        Factory factory = new Factory();
        Supplier<StringBuilder> supplier = factory.getSupplier(StringBuilder.class);
        assertEquals("1", supplier.get().toString());
        // The counter lives on the factory, so a second supplier for the same class continues from
        // 1 to 2, which shows that every get calls the create method.
        assertEquals("2", factory.getSupplier(StringBuilder.class).get().toString());
        // A class with no matching create method makes getSupplier throw, and the message names
        // that class.
        Exception e = assertThrows(RuntimeException.class, () -> factory.getSupplier(Integer.class));
        assertTrue(e.getMessage().contains("java.lang.Integer"), e.getMessage());
    }

    @Test
    void mappedEnumAndTypeMappings() {
        // Before any mapping function is registered for Color, the lookup gives null rather than
        // throwing.
        assertNull(MappedEnum.fromMappedValue(Color.class, "r"));
        // mappingFunctions is a static field reached through the interface, so this registration
        // stays in place for the rest of the JVM.
        MappedEnum.mappingFunctions.put(Color.class, (Function<String, Color>) v -> v.equals("r") ? Color.RED : null);
        assertEquals(Color.RED, MappedEnum.fromMappedValue(Color.class, "r"));

        SimpleTypeMappingHelper types = new SimpleTypeMappingHelper();
        // 1001 ms after the epoch is one second plus one millisecond, and the test converts it in
        // both directions.
        assertEquals(1001L, types.iso8601ToLong("1970-01-01T00:00:01.001Z"));
        assertEquals("1970-01-01T00:00:01.001Z", types.mapToInstant(1001L).toString());

        SqlMappingHelper sql = new SqlMappingHelper();
        Item a = new Item("a", 1), b = new Item("b", 2);
        // getJson reads the column either as a Buffer of JSON text or as a JsonObject.
        assertEquals(a, sql.getJson(Tuple.of(Buffer.buffer(sql.asJson(a))), 0, Item.class));
        assertEquals(b, sql.getJson(Tuple.of(JsonObject.mapFrom(b)), 0, Item.class));
        // getJsonList accepts a JSON array value and also an array of JSON Buffers, while getList
        // reads a plain Integer array.
        assertEquals(List.of(a, b), sql.getJsonList(Tuple.of((Object) sql.asJsonArray(List.of(a, b), Item.class)), 0, Item.class));
        assertEquals(List.of(a), sql.getJsonList(Tuple.of((Object) new Buffer[] { Buffer.buffer(sql.asJson(a)) }), 0, Item.class));
        assertEquals(List.of(1, 2), sql.getList(Tuple.of((Object) new Integer[] { 1, 2 }), 0, Integer.class));
        assertEquals(List.of("x"), sql.asList(new String[] { "x" }));
    }
}
