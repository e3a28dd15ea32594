/*
 * Null-safe conversions between UUIDs, enums, epoch milliseconds, instants and text, each
 * returning null for null input.
 */
package org.cyreto.genesis.vertx.common.helper;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.UUID;

import javax.inject.Singleton;

import org.cyreto.genesis.vertx.common.enumeration.MappedEnum;

@Singleton
public class SimpleTypeMappingHelper {

    public String mapUUIDToString(UUID uuid) {

        if (uuid != null) {
            return uuid.toString();
        }

        return null;

    }

    public Instant mapToInstant(Long time) {

        if (time != null) {
            // The Long is read as milliseconds since the epoch.
            return Instant.ofEpochMilli(time);
        }

        return null;

    }

    protected String timestampToString(Long timestamp) {

        if (timestamp != null) {
            // Timestamp.toString renders in the default time zone, with fractional seconds.
            return new Timestamp(timestamp).toString();
        }

        return null;

    }

    public Long iso8601ToLong(String time) {

        if (time != null) {
            // Text that Instant.parse cannot read throws a DateTimeParseException rather than
            // returning null.
            return Instant.parse(time).toEpochMilli();
        }

        return null;

    }

    public String mapEnumToString(MappedEnum<?, ?> mappedEnum) {

        if (mappedEnum != null) {
            return mappedEnum.toString();
        }

        return null;

    }
}
