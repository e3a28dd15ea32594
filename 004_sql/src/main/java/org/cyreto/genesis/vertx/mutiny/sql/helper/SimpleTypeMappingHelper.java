/*
 * Null-tolerant value conversions: every method returns null for null input and otherwise
 * delegates to the standard library. UUIDs and mapped enums become their toString text, and epoch
 * milliseconds become Instants or timestamp text.
 */
package org.cyreto.genesis.vertx.mutiny.sql.helper;

import jakarta.inject.Singleton;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.UUID;

import org.cyreto.genesis.vertx.common.enumeration.MappedEnum;

@Singleton
public class SimpleTypeMappingHelper {

    public String mapUUIDToString(UUID uuid) {
        if (uuid != null) {
            return uuid.toString();
        }
        else {
            return null;
        }
    }

    public Instant mapToInstant(Long time) {
        if (time != null) {
            return Instant.ofEpochMilli(time);
        } else {
            return null;
        }
    }

    protected String timestampToString(Long timestamp) {
        if (timestamp != null) {
            // Timestamp.toString formats in the JVM's default time zone as yyyy-mm-dd
            // hh:mm:ss.fffffffff.
            return new Timestamp(timestamp).toString();
        }
        else {
            return null;
        }
    }

    public Long iso8601ToLong(String time) {
        if (time != null) {
            // Instant.parse throws DateTimeParseException for text that is not an ISO-8601
            // instant.
            return Instant.parse(time).toEpochMilli();
        } else {
            return null;
        }
    }

    public String mapEnumToString(MappedEnum<?, ?> mappedEnum) {
        if (mappedEnum != null) {
            return mappedEnum.toString();
        } else {
            return null;
        }
    }
}
