package org.cyreto.genesis.vertx.common.stream;

import io.vertx.sqlclient.Row;

import java.util.Iterator;
import java.util.function.Function;

/**
 * Emits rows that were read in one go, mapping each row as it is emitted.
 */
public class IterableReadStream<T> extends AsyncReadStream<T> {

    private Iterator<? extends Row> rows;
    private Function<Row, T> mapping;
    private boolean emitting;
    private boolean done;

    public void setIterable(Iterable<? extends Row> rows, Function<Row, T> mapping) {
        this.rows = rows.iterator();
        this.mapping = mapping;
        flow();
    }

    @Override
    protected void flow() {
        // Handlers may call pause, fetch or resume while a row is emitted; the running loop
        // picks up the new demand instead of starting another one.
        if (rows == null || done || emitting) {
            return;
        }
        emitting = true;
        try {
            while (dataHandler != null && demand > 0 && rows.hasNext()) {
                if (demand != Long.MAX_VALUE) {
                    demand--;
                }
                T item;
                try {
                    item = mapping.apply(rows.next());
                } catch (RuntimeException ex) {
                    done = true;
                    fail(ex);
                    return;
                }
                dataHandler.handle(item);
            }
            if (dataHandler != null && endHandler != null && !rows.hasNext()) {
                done = true;
                endHandler.handle(null);
            }
        } finally {
            emitting = false;
        }
    }
}
