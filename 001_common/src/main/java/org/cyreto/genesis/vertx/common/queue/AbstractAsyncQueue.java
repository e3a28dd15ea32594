/*
 * Runs items through the subclass's processAsync, with at most maxParallelCount in flight, and
 * retries a failed item by putting it back in the queue. Each item can also be given a timeout.
 * add and setFinished call continueProcessing, which runs checkQueue; each check starts at most
 * one item through retrieveNextItem and handleNextItem. Each finished item calls itemFinished,
 * which checks again, so completions keep pulling work. The done() future succeeds once
 * setFinished was called, the queue is empty and nothing is in flight. The first exhausted item or
 * exception fails it, and after that no new item starts.
 */
package org.cyreto.genesis.vertx.common.queue;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for generic parallell execution of list of items
 */
public abstract class AbstractAsyncQueue<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractAsyncQueue.class);

    /**
     * Default per-item timeout in milliseconds (30000 ms is 30 s); a value of zero or less given
     * to the other constructor turns the timer off.
     */
    private static final Long DEFAULT_PROCESSING_TIMEOUT = 30000L;

    private final Vertx vertx;
    private final int maxParallelCount;
    private final int maxRetries;
    private final long processingTimeout;

    /**
     * totalCount counts calls to add, not retries; finishedCount counts successes; both only feed
     * log messages.
     */
    private final AtomicInteger totalCount = new AtomicInteger();
    private final AtomicInteger finishedCount = new AtomicInteger();
    /**
     * Number of items taken from the queue whose handling has not completed; raised in
     * retrieveNextItem and lowered in itemFinished, and it is the count held under
     * maxParallelCount.
     */
    private final AtomicInteger processingCount = new AtomicInteger();
    private boolean failed = false;
    private boolean finished = false;

    private final Promise<Void> promise = Promise.promise();
    private final Queue<T> queue = new ConcurrentLinkedQueue<>();
    /**
     * Failure count per item, keyed by the item's equals/hashCode, so equal items share one count;
     * entries are never removed.
     */
    private final Map<T, Integer> retryMap = new HashMap<>();

    protected AbstractAsyncQueue(Vertx vertx, int maxParallelCount, int maxRetries) {
        this(vertx, maxParallelCount, maxRetries, DEFAULT_PROCESSING_TIMEOUT);
    }

    protected AbstractAsyncQueue(Vertx vertx, int maxParallelCount, int maxRetries, long processingTimeout) {
        this.maxParallelCount = maxParallelCount;
        this.maxRetries = maxRetries;
        this.vertx = vertx;
        this.processingTimeout = processingTimeout;
    }

    /**
     * Marks that no more items will come and runs a check at once, so done() can complete even if
     * nothing is in flight.
     */
    public void setFinished() {
        this.finished = true;
        continueProcessing();
    }

    public Future<Void> done(){
        return promise.future();
    }

    /**
     * add item to queue and check
     */
    public void add(T data) {
        // After a failure, new items are dropped and not counted.
        if (!failed) {
            totalCount.incrementAndGet();
            addItem(data);
            continueProcessing();
        }
    }

    protected void addItem(T item) {
        queue.add(item);
    }

    protected void handleNextItem(T item) {
        if (item != null) {
            try{
                // Needed in order to time out the processing
                Promise<Void> handlingPromise = Promise.promise();

                // Timeout timer to asynchronously end processing if it takes too long
                long timerId = createProcessingTimeoutTimer(handlingPromise);

                // If processAsync throws before returning a future, the catch below treats the
                // item as a failed attempt, so it goes down the retry path.
                processAsync(item).transform( res -> {
                    if (timerId > -1) {
                        // If the timeout timer has not been trigered yet, cancel it.
                        vertx.cancelTimer(timerId);
                    }
                    // If the timeout timer has already ended the handling promise, we don't do anything.
                    if (res.succeeded()) {
                        handlingPromise.tryComplete(res.result());
                    } else {
                        handlingPromise.tryFail(res.cause());
                    }
                    // The future returned by transform is discarded; the outcome reaches
                    // itemFinished only through handlingPromise.
                    return Future.succeededFuture();
                });
                // handlingPromise completes once, whether by result, failure or timeout, so
                // itemFinished runs once per started attempt.
                handlingPromise.future().onComplete(
                        res -> itemFinished(item, res)
                );
            }
            catch (Exception ex){
                log.error("Exception occured during async processing: {}", ex.getMessage(), ex);
                itemFinished(item, Future.failedFuture(ex));
            }
        }
    }

    /**
     * Timeout processing of a single item if it takes too long
     */
    protected long createProcessingTimeoutTimer(Promise<Void> handlingPromise) {
        if (processingTimeout > 0) {
            return vertx.setTimer(processingTimeout,
                    id -> handlingPromise.tryFail("Item processing timed out"));
        } else {
            // -1 tells handleNextItem there is no timer to cancel.
            return -1;
        }
    }

    protected T retrieveNextItem() {
        try{
            if (failed) {
                return null;
            }
            T item = queue.poll();
            if (item != null) {
                // Only a real item counts as in flight; a null poll leaves the count unchanged.
                processingCount.incrementAndGet();
            }
            return item;
        }
        catch (Exception ex) {
           failQueue(ex);
           return null;
        }
    }

    protected void itemFinished(T item, AsyncResult<Void> res) {
        try {
            processingCount.decrementAndGet();
            // The counter is still lowered above, so items finishing after a failure only release
            // their slot.
            if (failed) {
                return; // nothing more to do -> fail already set in queue
            }
            if (res.failed()) {
                log.error("Item failed", res.cause());
                // Failure count is raised before the check; with maxRetries 3, the first two
                // failures re-queue the item and the third fails the queue, while 0 or 1 fails it
                // on the first failure.
                if (failedFinallyAfterRetries(item)) {
                    log.info("Failed to process item, after {} retries", maxRetries, res.cause());
                    failQueue(res.cause());
                } else {
                    log.info("Add to queue for retry");
                    addItem(item);
                    continueProcessing();
                }
            } else {
                finishedCount.incrementAndGet();
                continueProcessing();
            }
        } catch (Exception ex) {
            log.error("Failed to finish async item processing", ex);
        }
    }

    /**
     * Continue to process the next item, if possible (exceptions will fail the queue)
     */
    protected void continueProcessing() {
        try {
            checkQueue();
        } catch (Exception ex) {
            failQueue(ex);
        }
    }

    /**
     * Check if another element of the queue is ready to start
     */
    public void checkQueue() {
        if (failed) {
            log.debug("Skip queue-check because already failed");
        } else {
            int currentlyProcessingCount = processingCount.get();
            boolean readyForNextItem = currentlyProcessingCount < maxParallelCount;
            // All three conditions are needed: without setFinished the promise never completes,
            // even when the queue drains.
            if (finished && currentlyProcessingCount <= 0 && queue.isEmpty()) {
                log.debug("Item finished successfully.");
                promise.tryComplete();
            } else {
                // One item is started per check, so parallelism builds up over successive add
                // calls and completions.
                if (readyForNextItem) {
                    T item = retrieveNextItem();
                    if (item != null) {
                        if (log.isDebugEnabled()) {
                            log.debug("Start processing {} of {} (currently processing: {})",
                                    (finishedCount.get() + currentlyProcessingCount + 1), totalCount.get(), currentlyProcessingCount);
                        }
                        handleNextItem(item);
                    } else {
                        // A free slot with an empty queue only means waiting for more adds or for
                        // in-flight items to finish.
                        log.info("Ready for next item and queue is empty: finished={}, processingCount={}, totalCount={}, queueSize={}, finishedCount={}, retryCount={}",
                                finished, currentlyProcessingCount, totalCount, queue.size(), finishedCount, retryMap.size());
                    }
                }
            }
        }
    }

    /**
     * The flag stops further starts, and tryFail lets only the first cause reach the done()
     * future.
     */
    protected void failQueue(Throwable cause) {
        failed = true;
        log.info("Failed to process item, after {} retries", maxRetries, cause);
        if (promise.tryFail(cause)) {
            log.error("Queue done with fail", cause);
        }
    }

    protected boolean failedFinallyAfterRetries(T item) {
        // Reads and writes of the count happen under one lock, so two failures of equal items
        // cannot lose an increment.
        synchronized (retryMap) {
            Integer passedRetries = retryMap.get(item);
            if (passedRetries == null) {
                passedRetries = 0;
            }
            passedRetries = passedRetries + 1;
            retryMap.put(item, passedRetries);
            return passedRetries >= maxRetries;
        }
    }

    protected abstract Future<Void> processAsync(T item);
}
