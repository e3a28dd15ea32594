/*
 * Streams objects as one JSON array over a chunked HTTP response, sending them in batches rather
 * than one write per object. Each write maps the object to text and appends it to the current
 * batch buffer. When the batch reaches its limit, the buffer goes to the response and a fresh one
 * is started; the first batch uses a separate, by default smaller, limit. end writes what remains
 * plus the closing bracket and then ends the response. Queue size, drain and exception handling
 * pass straight through to the response.
 */
package org.cyreto.genesis.vertx.common.controller;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.streams.WriteStream;

import java.util.function.Function;

public class JsonArrayStreamResponse<T> implements WriteStream<T> {

    private static final int INITIAL_MAX_JUNK_OBJECT_COUNT = 10;
    private static final int DEFAULT_MAX_JUNK_OBJECT_COUNT = 100;

    private final HttpServerResponse response;
    private final Function<T, String> mapper;
    private boolean isFirstElement = true;
    private final int initialMaxJunkObjectCount;
    private final int defaultMaxJunkObjectCount;
    private int junkNumber = 0;
    private int maxJunkObjectCount;
    private int junkObjectCount;
    private Buffer junk = Buffer.buffer();

    public JsonArrayStreamResponse(HttpServerResponse response, Function<T, String> mapper) {
        // Passing -1 selects the defaults: 10 objects for the first batch and 100 for each later
        // one.
        this(response, mapper, -1, -1);
    }

    public JsonArrayStreamResponse(HttpServerResponse response, Function<T, String> mapper,
            int initialMaxJunkObjectCount, int defaultMaxJunkObjectCount) {

        this.response = response;
        this.response.setChunked(true);
        this.mapper = mapper;

        if (initialMaxJunkObjectCount > 0) {
            this.initialMaxJunkObjectCount = initialMaxJunkObjectCount;
        }
        else {
            this.initialMaxJunkObjectCount = INITIAL_MAX_JUNK_OBJECT_COUNT;
        }

        if (defaultMaxJunkObjectCount > 0) {
            this.defaultMaxJunkObjectCount = defaultMaxJunkObjectCount;
        }
        else {
            this.defaultMaxJunkObjectCount = DEFAULT_MAX_JUNK_OBJECT_COUNT;
        }

        maxJunkObjectCount = getMaxJunkObjectCount(junkNumber);

    }

    @Override
    public WriteStream<T> exceptionHandler(Handler<Throwable> handler) {
        this.response.exceptionHandler(handler);
        return this;
    }

    @Override
    public Future<Void> write(T data) {

        addToJunk(data);

        // Equality is enough because the count resets to 0 on each flush and rises by one per
        // write. With limits 10 and 100 and 250 objects, flushes happen at the 10th, 110th and
        // 210th object, and end sends the last 40.
        if (junkObjectCount == maxJunkObjectCount) {
            return response.write(takeCurrentJunk());
        }

        // The object is only buffered here, so success means it was accepted, not sent.
        return Future.succeededFuture();

    }

    @Override
    public void write(T data, Handler<AsyncResult<Void>> handler) {

        addToJunk(data);

        if (junkObjectCount == maxJunkObjectCount) {
            response.write(takeCurrentJunk(), handler);
        }
        else if (handler != null) {
            handler.handle(Future.succeededFuture());
        }

    }

    protected Buffer takeCurrentJunk() {

        junkNumber++;

        Buffer currentJunk = junk;

        junkObjectCount = 0;

        // junkNumber was already incremented, so every batch after the first gets the default
        // limit.
        maxJunkObjectCount = getMaxJunkObjectCount(junkNumber);

        junk = Buffer.buffer();

        return currentJunk;

    }

    /**
     * Batch number 0, the first, uses the initial limit; every other number uses the default.
     */
    protected int getMaxJunkObjectCount(int currentJunkNumber) {

        if (currentJunkNumber == 0) {
            return initialMaxJunkObjectCount;
        }

        return defaultMaxJunkObjectCount;

    }

    protected void addToJunk(T data) {

        junkObjectCount++;

        // The first element carries the opening bracket and every later one a leading comma, so
        // elements a and b build "[\n  a,\n  b" before end appends the close.
        if (isFirstElement) {
            isFirstElement = false;
            junk.appendString(startArray() + "\n  " + mapper.apply(data));
        }
        else {
            junk.appendString(",\n  " + mapper.apply(data));
        }

    }

    protected String startArray() {
        return "[";
    }

    protected String endArray() {
        return "]";
    }

    @Override
    public void end(Handler<AsyncResult<Void>> handler) {

        // No element was ever added, so the output is just "[]".
        if (isFirstElement) {
            response.write(startArray() + endArray());
        }
        else {
            // The remaining batch is joined as text with a newline and the closing bracket. It may
            // be empty if the last write had just flushed it.
            response.write(takeCurrentJunk() + "\n" + endArray());
        }

        if (handler != null) {
            response.end(handler);
        }
        else {
            // end needs to be called in any case!
            response.end();
        }

    }

    @Override
    public WriteStream<T> setWriteQueueMaxSize(int maxSize) {
        this.response.setWriteQueueMaxSize(maxSize);
        return this;
    }

    @Override
    public boolean writeQueueFull() {
        return response.writeQueueFull();
    }

    @Override
    public WriteStream<T> drainHandler(Handler<Void> handler) {
        this.response.drainHandler(handler);
        return this;
    }

}
