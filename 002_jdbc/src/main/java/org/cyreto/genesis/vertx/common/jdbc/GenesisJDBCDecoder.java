package org.cyreto.genesis.vertx.common.jdbc;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.jdbc.impl.actions.SQLValueProvider;
import io.vertx.ext.jdbc.spi.impl.JDBCDecoderImpl;
import io.vertx.jdbcclient.impl.actions.JDBCColumnDescriptor;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Extended JDBC Decoder implementation for custom database column decoding.
 */
public class GenesisJDBCDecoder extends JDBCDecoderImpl {

    /**
     * JDBC column type value for JSON data marked as "Other" which needs special decoding.
     */
    private static final int JAVA_SQL_TYPE_OTHER = Types.OTHER;

    @Override
    protected Object decodeUnhandledType(SQLValueProvider valueProvider, JDBCColumnDescriptor descriptor)
        throws SQLException {

        // Only vendor type number java.sql.Types.OTHER is decoded here; every other
        // unhandled type falls through to the parent decoder.
        if (descriptor.jdbcTypeWrapper().vendorTypeNumber() == JAVA_SQL_TYPE_OTHER) {
            return decodeJson(valueProvider, descriptor);
        }

        return super.decodeUnhandledType(valueProvider, descriptor);
    }

    /**
     * Decodes a column of type "Other": raw bytes become a JsonObject, anything else is cast as is.
     */
    protected Object decodeJson(SQLValueProvider valueProvider, JDBCColumnDescriptor descriptor)
        throws SQLException {

        Object v = getCoerceObject(valueProvider, descriptor.jdbcTypeWrapper().vendorTypeClass());

        if (v instanceof byte[]) {
            Buffer buffer = Buffer.buffer((byte[])v);
            // The bytes are parsed as JSON text, so a JSON array or invalid JSON makes this
            // constructor throw.
            return new JsonObject(buffer);
        } else {
            // Values that are not byte arrays, null included, go to cast without any JSON parsing.
            return cast(v);
        }
    }

}
