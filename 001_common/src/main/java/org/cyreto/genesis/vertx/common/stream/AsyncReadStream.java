package org.cyreto.genesis.vertx.common.stream;

import io.vertx.core.Handler;
import io.vertx.core.streams.ReadStream;

/**
 * A read stream that can be handed out before its source exists. It keeps the handlers and the
 * demand until the subclass has rows to emit, and holds back a failure until an exception handler
 * is set.
 */
public abstract class AsyncReadStream<T> implements ReadStream<T> {

    protected Handler<T> dataHandler;
    protected Handler<Void> endHandler;
    protected long demand = Long.MAX_VALUE;
    private Handler<Throwable> exceptionHandler;
    private Throwable failure;

    @Override
    public ReadStream<T> exceptionHandler(Handler<Throwable> handler) {
        exceptionHandler = handler;
        if (handler != null && failure != null) {
            Throwable pending = failure;
            failure = null;
            handler.handle(pending);
        }
        return this;
    }

    @Override
    public ReadStream<T> handler(Handler<T> handler) {
        dataHandler = handler;
        flow();
        return this;
    }

    @Override
    public ReadStream<T> endHandler(Handler<Void> handler) {
        endHandler = handler;
        flow();
        return this;
    }

    @Override
    public ReadStream<T> pause() {
        demand = 0;
        return this;
    }

    @Override
    public ReadStream<T> resume() {
        return fetch(Long.MAX_VALUE);
    }

    @Override
    public ReadStream<T> fetch(long amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Invalid fetch amount " + amount);
        }
        demand += amount;
        if (demand < 0) {
            // overflow: unbounded demand
            demand = Long.MAX_VALUE;
        }
        flow();
        return this;
    }

    /**
     * Reports the failure to the exception handler, or keeps it until one is set.
     */
    public void fail(Throwable cause) {
        if (exceptionHandler != null) {
            exceptionHandler.handle(cause);
        } else if (failure == null) {
            failure = cause;
        }
    }

    /**
     * Called whenever a handler is set or demand is added, so the subclass can emit.
     */
    protected abstract void flow();
}
