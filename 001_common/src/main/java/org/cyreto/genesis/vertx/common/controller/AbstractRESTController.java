/*
 * Lets a subclass declare its operations once and serves each one through both an HTTP handler and
 * an event-bus handler. On the first getRESTOperations call the list is created, and
 * addControllerOperations fills it through addControllerOperation or
 * addStreamingControllerOperation; later calls return that same list. Each registration wraps one
 * request processor twice. The subclass supplies the four handle methods that run the processor
 * for a routing context or an event-bus message, either as a single future or as an async read
 * stream.
 */
package org.cyreto.genesis.vertx.common.controller;

import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.inject.Inject;

import org.cyreto.genesis.vertx.common.context.RESTContext;
import org.cyreto.genesis.vertx.common.router.RESTOperation;
import org.cyreto.genesis.vertx.common.stream.AsyncReadStream;

public abstract class AbstractRESTController implements RESTController {

    @Inject
    private Vertx vertx;

    private List<RESTOperation> controllerOperations;

    @Override
    public List<RESTOperation> getRESTOperations() {

        // The list is created before addControllerOperations runs because the add methods append
        // to it. After the first call the same list is returned and the callback never runs again.
        if (controllerOperations == null) {

            controllerOperations = new ArrayList<>();

            addControllerOperations();

        }

        return controllerOperations;

    }

    protected Vertx getVertx() {
        return vertx;
    }

    protected abstract void addControllerOperations();

    protected <T> void addControllerOperation(String operationId, Function<RESTContext, Future<T>> requestProcessor,
            String defaultErrorMessage) {

        // Both lambdas capture the same processor and default error message, so one operation id
        // answers over HTTP and over the event bus with the same logic. Nothing runs until one of
        // the handlers fires.
        RESTOperation controllerOperation = createControllerOperation(operationId,
                ctx -> handleHttpRequest(ctx, requestProcessor, defaultErrorMessage),
                message -> handleEventBusRequest(message, requestProcessor, defaultErrorMessage));

        controllerOperations.add(controllerOperation);

    }

    protected abstract <T> void handleHttpRequest(RoutingContext ctx,
            Function<RESTContext, Future<T>> requestProcessor, String defaultErrorMessage);

    protected abstract <T> void handleEventBusRequest(Message<Buffer> message,
            Function<RESTContext, Future<T>> requestProcessor, String defaultErrorMessage);

    protected <T> void addStreamingControllerOperation(String operationId,
            Function<RESTContext, AsyncReadStream<T>> requestProcessor, String defaultErrorMessage) {

        RESTOperation controllerOperation = createControllerOperation(operationId,
                ctx -> handleStreamingHttpRequest(ctx, requestProcessor, defaultErrorMessage),
                message -> handleStreamingEventBusRequest(message, requestProcessor, defaultErrorMessage));

        controllerOperations.add(controllerOperation);

    }

    protected RESTOperation createControllerOperation(String operationId, Handler<RoutingContext> httpHandler,
            Handler<Message<Buffer>> eventBusHandler) {
        return new RESTOperation(operationId, httpHandler, eventBusHandler);
    }

    protected abstract <T> void handleStreamingHttpRequest(RoutingContext ctx,
            Function<RESTContext, AsyncReadStream<T>> requestProcessor, String defaultErrorMessage);

    protected abstract <T> void handleStreamingEventBusRequest(Message<Buffer> message,
            Function<RESTContext, AsyncReadStream<T>> requestProcessor, String defaultErrorMessage);

}
