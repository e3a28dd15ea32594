package org.cyreto.genesis.vertx.common.stream;

import io.vertx.core.streams.ReadStream;
import io.vertx.sqlclient.PreparedStatement;
import io.vertx.sqlclient.Row;
import io.vertx.sqlclient.RowStream;
import io.vertx.sqlclient.SqlConnection;
import io.vertx.sqlclient.Transaction;
import io.vertx.sqlclient.Tuple;

import java.util.function.Function;

/**
 * Emits mapped rows read through a cursor. The transaction is committed at the end and rolled
 * back on failure; the connection is closed in both cases.
 */
public class MappedRowReadStream<T> extends AsyncReadStream<T> {

    private static final int DEFAULT_FETCH = 50;

    private final int fetch;
    private final Tuple parameters;
    private final Function<Row, T> mapping;
    private SqlConnection connection;
    private Transaction transaction;
    private RowStream<Row> rowStream;
    private boolean started;
    private boolean done;

    public MappedRowReadStream(int fetch, Tuple parameters, Function<Row, T> mapping) {
        this.fetch = (fetch > 0 ? fetch : DEFAULT_FETCH);
        this.parameters = parameters;
        this.mapping = mapping;
    }

    public MappedRowReadStream<T> createRowStream(SqlConnection connection, PreparedStatement preparedStatement, Transaction transaction) {
        this.connection = connection;
        this.transaction = transaction;
        rowStream = preparedStatement.createStream(fetch, parameters);
        rowStream.exceptionHandler(this::release);
        rowStream.endHandler(v -> complete());
        // Apply the demand requested so far; from now on the row stream keeps track of it.
        if (demand != Long.MAX_VALUE) {
            rowStream.pause();
            rowStream.fetch(demand);
        }
        flow();
        return this;
    }

    @Override
    public ReadStream<T> pause() {
        super.pause();
        if (rowStream != null) {
            rowStream.pause();
        }
        return this;
    }

    @Override
    public ReadStream<T> fetch(long amount) {
        super.fetch(amount);
        if (rowStream != null) {
            rowStream.fetch(amount);
        }
        return this;
    }

    @Override
    protected void flow() {
        if (rowStream == null || done) {
            return;
        }
        if (dataHandler != null && !started) {
            // The row stream opens the cursor when it gets its handler, and accepts only one.
            started = true;
            rowStream.handler(this::handleRow);
        }
    }

    private void handleRow(Row row) {
        if (done || dataHandler == null) {
            return;
        }
        T item;
        try {
            item = mapping.apply(row);
        } catch (RuntimeException ex) {
            release(ex);
            return;
        }
        dataHandler.handle(item);
    }

    private void complete() {
        done = true;
        transaction.commit()
                .eventually(v -> connection.close())
                .onComplete(res -> {
                    if (res.failed()) {
                        fail(res.cause());
                    } else if (endHandler != null) {
                        endHandler.handle(null);
                    }
                });
    }

    private void release(Throwable cause) {
        if (done) {
            return;
        }
        done = true;
        // Rows still buffered in the row stream are dropped by handleRow.
        rowStream.pause();
        transaction.rollback().eventually(v -> connection.close());
        if (cause != null) {
            fail(cause);
        }
    }
}
