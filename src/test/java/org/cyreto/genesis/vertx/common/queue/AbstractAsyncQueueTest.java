/*
 * Tests a queue that hands each added item to a subclass's asynchronous processing, with a limit
 * on parallel runs, a retry count, a per-item timeout and a done() future. Q adds one to the
 * shared runs map on every processing attempt and then delegates to a work function that each test
 * supplies, so a test can count attempts per item. All queue calls go through on(), which runs
 * them on one shared Vert.x context and blocks the test thread until they have finished, so the
 * assertions that follow see their effects.
 */
package org.cyreto.genesis.vertx.common.queue;

import static org.junit.jupiter.api.Assertions.*;

import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class AbstractAsyncQueueTest {

    static final Vertx vertx = Vertx.vertx();
    static final Context ctx = vertx.getOrCreateContext();
    /**
     * Maps each item to its number of processing attempts. It is a ConcurrentHashMap because the
     * event loop writes it and the test thread reads it.
     */
    final Map<String, Integer> runs = new ConcurrentHashMap<>();

    class Q extends AbstractAsyncQueue<String> {
        final Function<String, Future<Void>> work;

        Q(int parallel, int retries, long timeout, Function<String, Future<Void>> work) {
            super(vertx, parallel, retries, timeout);
            this.work = work;
        }

        @Override
        protected Future<Void> processAsync(String item) {
            // The count is updated before work runs, so an attempt whose work function throws is
            // still counted. The retry test relies on this to count three attempts for "bad".
            runs.merge(item, 1, Integer::sum);
            return work.apply(item);
        }
    }

    @AfterAll
    static void close() {
        vertx.close();
    }

    /**
     * Blocks for up to ten seconds, until r has run on the shared context.
     */
    static void on(Runnable r) throws Exception {
        CompletableFuture<Void> f = new CompletableFuture<>();
        ctx.runOnContext(v -> { r.run(); f.complete(null); });
        f.get(10, TimeUnit.SECONDS);
    }

    /**
     * Expects done() to fail. The get call wraps the queue's failure in an ExecutionException, and
     * the cause's message is returned.
     */
    static String failure(Q q) throws Exception {
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> q.done().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS));
        return e.getCause().getMessage();
    }

    @Test
    void runsItemsAtMostTwoAtATimeAndIsDoneOnceFinishedAndAllProcessed() throws Exception {
        List<Promise<Void>> open = new ArrayList<>();
        // Each started item leaves its promise open, so open.size() is the number of started
        // items, and the test decides when each one finishes.
        Q q = new Q(2, 3, 5000, s -> { Promise<Void> p = Promise.promise(); open.add(p); return p.future(); });
        on(() -> List.of("a", "b", "c").forEach(q::add));
        // With parallel 2, only a and b have started, and c waits.
        assertEquals(2, open.size());
        on(() -> open.get(0).complete());
        // Completing a frees a slot, so c starts.
        assertEquals(3, open.size());
        // d takes a freed slot and is still running when the queue is marked finished.
        on(() -> { open.get(1).complete(); open.get(2).complete(); q.add("d"); q.setFinished(); });
        // Marking the queue finished is not enough while d is still in flight.
        assertFalse(q.done().isComplete());
        on(() -> open.get(3).complete());
        assertTrue(q.done().succeeded());
    }

    @Test
    void retriesFailedOrThrowingItemsAndFailsWhenOneFailedMaxRetriesTimes() throws Exception {
        Q q = new Q(1, 3, 0, s -> {
            if (s.equals("bad")) throw new IllegalStateException("boom");
            // runs already counts the current attempt, so "ok" fails twice and succeeds on its
            // third and last allowed attempt.
            return runs.get(s) == 3 ? Future.succeededFuture() : Future.failedFuture("no");
        });
        on(() -> { q.add("ok"); q.add("bad"); q.add("late"); });
        assertEquals("boom", failure(q));
        // Items run one at a time, so "bad" uses up its three attempts before "late" starts. The
        // queue then fails with bad's exception, and late never starts.
        assertEquals(Map.of("ok", 3, "bad", 3), runs);
    }

    @Test
    void itemOutlivingTheTimeoutCountsAsFailed() throws Exception {
        // The work never completes, so each of the two attempts ends by timing out after 50 ms.
        Q q = new Q(1, 2, 50, s -> Promise.<Void>promise().future());
        on(() -> q.add("slow"));
        assertEquals("Item processing timed out", failure(q));
        assertEquals(2, runs.get("slow"));
    }
}
