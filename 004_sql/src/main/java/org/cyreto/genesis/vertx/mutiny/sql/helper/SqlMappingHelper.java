/*
 * Turns a Vert.x Mutiny row set into mapped values by applying a caller-supplied row mapper.
 * mapRows maps every row, in iteration order, into a new list. mapRow expects at most one row and
 * returns its mapped value.
 */
package org.cyreto.genesis.vertx.mutiny.sql.helper;

import io.vertx.mutiny.sqlclient.Row;
import io.vertx.mutiny.sqlclient.RowSet;

import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

@Singleton
public class SqlMappingHelper {

    // ================================================================================================================
    // Public API
    // ================================================================================================================

    public <T> List<T> mapRows(RowSet<Row> rows, Function<? super Row, T> mapper) {

        // A null or empty row set returns the shared immutable empty list, so callers must not add
        // to the result.
        if ((rows == null) || (rows.size() == 0)) {
            return Collections.emptyList();
        }

        List<T> mappedRows = new ArrayList<>(rows.size());

        Iterator<Row> iterator = rows.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            mappedRows.add(mapper.apply(row));
        }

        return mappedRows;
    }

    public <T> T mapRow(RowSet<Row> rows, Function<? super Row, T> mapper) {

        // Zero rows give null, and exactly one row gives its mapped value. Two or more rows throw
        // rather than silently picking the first.
        if ((rows == null) || (rows.size() == 0)) {
            return null;
        } else if (rows.size() == 1) {
            return mapper.apply(rows.iterator().next());
        } else {
            throw new IllegalStateException("More than one row found: " + rows.size());
        }
    }

}
