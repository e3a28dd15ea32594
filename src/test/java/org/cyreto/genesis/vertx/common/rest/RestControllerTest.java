/*
 * Runs a REST controller against an in-memory H2 table that holds ids 1 to 60. The controller is
 * served over HTTP, through a router built from an OpenAPI contract, and over the event bus. For
 * each request the controller builds a Ctx from the path and query parameters or from the
 * event-bus JSON body, runs the operation, and answers with JSON or with a 500 that carries the
 * error text. Streaming operations pipe into a JsonArrayStreamResponse. setUp creates the table,
 * the DAO, a command context and an HTTP server on a free port that the shared client targets. The
 * tests then check routing order, serving of the contract, streamed arrays, and paged versus
 * unpaged reads.
 */
package org.cyreto.genesis.vertx.common.rest;

import static org.junit.jupiter.api.Assertions.*;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.http.*;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.core.streams.ReadStream;
import io.vertx.ext.web.Route;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import java.util.*;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.*;
import javax.inject.Inject;
import org.cyreto.genesis.Injector;
import org.cyreto.genesis.vertx.common.H2Module;
import org.cyreto.genesis.vertx.common.context.*;
import org.cyreto.genesis.vertx.common.context.impl.CommandContextImpl;
import org.cyreto.genesis.vertx.common.controller.*;
import org.cyreto.genesis.vertx.common.helper.ContextHelper;
import org.cyreto.genesis.vertx.common.persistence.*;
import org.cyreto.genesis.vertx.common.router.RESTRouterBuilder;
import org.cyreto.genesis.vertx.common.stream.AsyncReadStream;
import org.cyreto.genesis.vertx.mutiny.sql.QueryProperties;
import org.junit.jupiter.api.*;

class RestControllerTest {

    static Vertx vertx;
    static HttpClient client;
    static ItemDao dao;
    static CommandContext ccx;

    /**
     * Carries all request parameters as one flat JSON object alongside the command-context state.
     */
    static class Ctx extends CommandContextImpl implements RESTContext {
        final JsonObject params;

        Ctx(ContextHelper helper, JsonObject params) {
            super(helper);
            this.params = params;
        }
    }

    public static class ItemDao extends AbstractDao<GenesisEntity> {
        public ItemDao() {
            // The DAO gets no entity class, because it only reads raw id values through SQL.
            super(null);
        }

        /**
         * Sorts by id ascending and maps the first column to an Integer. Pages start at 1: page 2
         * of size 10 yields 11 to 20. The unpaged test reads all 60 rows with page 0 and size 0.
         */
        AsyncReadStream<Integer> ids(CommandContext c, int page, int size) {
            QueryProperties q = new QueryProperties().addSortBy("id", false);
            q.setPage(page);
            q.setPageSize(size);
            return readAsStream(c, new SqlCommand("select id from rest_item"), null, q, r -> r.getInteger(0));
        }
    }

    public static class ItemController extends AbstractRESTController {
        @Inject ItemDao dao;
        @Inject ContextHelper helper;

        Ctx ctx(JsonObject p) {
            return new Ctx(helper, p);
        }

        Ctx ctx(RoutingContext rc) {
            JsonObject p = new JsonObject();
            rc.pathParams().forEach(p::put);
            // Query parameters are added after path parameters, so a query key that shares a path
            // parameter's name overwrites it.
            rc.queryParams().forEach(p::put);
            return ctx(p);
        }

        @Override
        protected void addControllerOperations() {
            // The test expects no event-bus handler to exist for this operation id.
            addControllerOperation("ghost", c -> Future.succeededFuture(1), "ghost");
            // Echoes the parameters back, so /items/7 answers {"id":"7"}, with the path value kept
            // as a string.
            addControllerOperation("getItem", c -> Future.succeededFuture(((Ctx) c).params), "get");
            addControllerOperation("countItems", c -> dao.count(c, "select count(*) from rest_item").map(n -> new JsonObject().put("count", n)), "count");
            // The n query parameter is the page size on page 1. parseInt throws if n is absent or
            // not a number.
            addStreamingControllerOperation("listItems", c -> dao.ids(c, 1, Integer.parseInt(((Ctx) c).params.getString("n"))), "list");
        }

        @Override
        protected <T> void handleHttpRequest(RoutingContext rc, Function<RESTContext, Future<T>> p, String err) {
            // On failure only err is sent with the 500. The exception itself is dropped.
            p.apply(ctx(rc)).onSuccess(rc::json).onFailure(e -> rc.response().setStatusCode(500).end(err));
        }

        @Override
        protected <T> void handleEventBusRequest(Message<Buffer> m, Function<RESTContext, Future<T>> p, String err) {
            // The reply body is the result encoded as a JSON buffer, and a failure is reported
            // with code 500.
            p.apply(ctx(m.body().toJsonObject())).onSuccess(r -> m.reply(Json.encodeToBuffer(r))).onFailure(e -> m.fail(500, err));
        }

        @Override
        protected <T> void handleStreamingHttpRequest(RoutingContext rc, Function<RESTContext, AsyncReadStream<T>> p, String err) {
            p.apply(ctx(rc)).pipeTo(new JsonArrayStreamResponse<T>(rc.response(), Json::encode, 2, 3));
        }

        @Override
        protected <T> void handleStreamingEventBusRequest(Message<Buffer> m, Function<RESTContext, AsyncReadStream<T>> p, String err) {
            // Streaming over the event bus is refused with code 501.
            m.fail(501, err);
        }
    }

    // a controller of one operation, whose hash orders it among the controllers
    static class OneOperation extends ItemController {
        final String operationId;
        final int hash;

        OneOperation(String operationId, int hash) {
            this.operationId = operationId;
            this.hash = hash;
        }

        @Override
        protected void addControllerOperations() {
            addControllerOperation(operationId, c -> Future.succeededFuture(0), operationId);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        H2Module module = new H2Module();
        Injector injector = new Injector(module);
        vertx = module.vertx;
        // H2's system_range fills the table with ids 1 to 60.
        await(module.pool.query("create table rest_item(id int) as select * from system_range(1, 60)").execute());
        dao = injector.getInstance(ItemDao.class);
        // A command context for calling the DAO directly, outside any request.
        ccx = injector.getInstance(ContextHelper.class).createCommandContext();
        // The third argument is the path that serves the contract, which a later test fetches as
        // JSON.
        RESTRouterBuilder builder = await(RESTRouterBuilder.create(vertx, "src/test/resources/rest-contract.yaml", "/openapi.json"));
        builder.addRESTController(injector.getInstance(ItemController.class));
        // Port 0 takes a free port, and the client defaults to it, so get() needs only a path.
        HttpServer server = await(vertx.createHttpServer().requestHandler(builder.addRoutesTo(Router.router(vertx))).listen(0, "localhost"));
        client = vertx.createHttpClient(new HttpClientOptions().setDefaultHost("localhost").setDefaultPort(server.actualPort()));
    }

    @AfterAll
    static void tearDown() throws Exception {
        await(vertx.close());
    }

    /**
     * Blocks the calling thread for up to ten seconds, so it must not be called on an event loop.
     */
    static <T> T await(Future<T> future) throws Exception {
        return future.toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    static String get(String uri) throws Exception {
        return await(client.request(HttpMethod.GET, uri).compose(r -> r.send().compose(HttpClientResponse::body))).toString();
    }

    static <T> List<T> collect(Supplier<ReadStream<T>> source) throws Exception {
        Promise<List<T>> result = Promise.promise();
        // The stream is created and its handlers attached in one context task, so no item or end
        // event can arrive before they are in place.
        vertx.runOnContext(v -> {
            List<T> items = new ArrayList<>();
            ReadStream<T> s = source.get();
            // tryFail and tryComplete let only the first outcome count.
            s.exceptionHandler(result::tryFail);
            s.handler(items::add);
            s.endHandler(e -> result.tryComplete(items));
        });
        return await(result.future());
    }

    static List<Integer> range(int from, int to) {
        return IntStream.rangeClosed(from, to).boxed().collect(Collectors.toList());
    }

    @Test
    void operationAnswersOverHttpAndEventBus() throws Exception {
        assertEquals(new JsonObject().put("id", "7"), new JsonObject(get("/items/7")));
        Message<Object> reply = await(vertx.eventBus().request("getItem", new JsonObject().put("id", "8").toBuffer()));
        assertEquals(new JsonObject().put("id", "8"), ((Buffer) reply.body()).toJsonObject());
    }

    @Test
    void literalPathWinsContractIsServedAndUnknownIdIsSkipped() throws Exception {
        // /items/count reaches the count operation rather than getItem with id "count", so the
        // literal path takes precedence over the parameter path.
        assertEquals(new JsonObject().put("count", 60), new JsonObject(get("/items/count")));
        assertTrue(new JsonObject(get("/openapi.json?format=json")).getJsonObject("paths").containsKey("/items/{id}"));
        ExecutionException ex = assertThrows(ExecutionException.class, () -> await(vertx.eventBus().request("ghost", Buffer.buffer("{}"))));
        assertEquals(ReplyFailure.NO_HANDLERS, ((ReplyException) ex.getCause()).failureType());

        Vertx other = Vertx.vertx();
        RESTRouterBuilder builder = await(RESTRouterBuilder.create(other, "src/test/resources/rest-contract.yaml", null));
        // the controller of the parameter path comes first in the set
        builder.addRESTController(new OneOperation("getItem", 0));
        builder.addRESTController(new OneOperation("countItems", 1));
        // Routes still come out with the literal path first, even though the getItem controller
        // was added and ordered first.
        assertEquals(List.of("/items/count", "/items/:id"), builder.addRoutesTo(Router.router(other)).getRoutes().stream().map(Route::getPath).toList());
        await(other.close());
    }

    @Test
    void streamsJsonArray() throws Exception {
        // An empty result is written as "[]". Otherwise each item goes on its own line with a
        // two-space indent, which the sizes of 1, 4 and 5 all check.
        assertEquals("[]", get("/items?n=0"));
        assertEquals("[\n  1\n]", get("/items?n=1"));
        assertEquals("[\n  1,\n  2,\n  3,\n  4\n]", get("/items?n=4"));
        assertEquals("[\n  1,\n  2,\n  3,\n  4,\n  5\n]", get("/items?n=5"));
    }

    @Test
    void readsSmallPageAtOnce() throws Exception {
        // Page 2 with a page size of 10 yields ids 11 to 20.
        assertEquals(range(11, 20), collect(() -> dao.ids(ccx, 2, 10)));
    }

    @Test
    void readsUnpagedThroughCursorAndReleasesConnection() throws Exception {
        // The full unpaged read is repeated, so a connection that was not released would build up
        // over the passes rather than go unnoticed after one run.
        for (int i = 0; i < 6; i++) {
            assertEquals(range(1, 60), collect(() -> dao.ids(ccx, 0, 0)));
        }
    }
}
