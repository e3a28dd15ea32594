/*
 * Declares an aggregator contract: S values are fed in through setNext, and T results are produced
 * by create.
 */
package org.cyreto.genesis.vertx.common.stream.aggregator;

public interface StreamAggregator<S, T> {
    void setNext(S next);

    T create();

    boolean isFinished();

    void startNew();

    boolean isEmpty();

    void collect();
}
