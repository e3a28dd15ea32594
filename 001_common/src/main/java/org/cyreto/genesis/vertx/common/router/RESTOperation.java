package org.cyreto.genesis.vertx.common.router;

import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.ext.web.RoutingContext;

/**
 * A controller operation with its handlers for HTTP and for the event bus.
 */
public class RESTOperation {

    private final String operationId;
    private final Handler<RoutingContext> httpHandler;
    private final Handler<Message<Buffer>> eventBusHandler;

    public RESTOperation(String operationId, Handler<RoutingContext> httpHandler, Handler<Message<Buffer>> eventBusHandler) {
        this.operationId = operationId;
        this.httpHandler = httpHandler;
        this.eventBusHandler = eventBusHandler;
    }

    public String getOperationId() {
        return operationId;
    }

    public Handler<RoutingContext> getHttpHandler() {
        return httpHandler;
    }

    /**
     * Typed to fit the consumer it is registered on; the handler expects Buffer bodies.
     */
    @SuppressWarnings("unchecked")
    public <B> Handler<Message<B>> getEventBusHandler() {
        return (Handler<Message<B>>) (Handler<?>) eventBusHandler;
    }
}
