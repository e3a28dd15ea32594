/*
 * Implements the transaction stack of a CommandContext with an ArrayDeque used as a stack, where
 * push puts the newest transaction on top. peek reads the innermost transaction and poll removes
 * it, and each returns null when the stack is empty. The class also keeps the ContextHelper it was
 * built with.
 */
package org.cyreto.genesis.vertx.common.context.impl;

import java.util.ArrayDeque;
import java.util.Deque;

import org.cyreto.genesis.vertx.common.context.CommandContext;
import org.cyreto.genesis.vertx.common.context.TransactionContext;
import org.cyreto.genesis.vertx.common.helper.ContextHelper;

public class CommandContextImpl implements CommandContext {

    private final ContextHelper contextHelper;

    /**
     * ArrayDeque rejects null elements, so pushing null throws NullPointerException; it is also
     * not synchronized.
     */
    private final Deque<TransactionContext> transactions = new ArrayDeque<>();

    public CommandContextImpl(ContextHelper contextHelper) {
        this.contextHelper = contextHelper;
    }

    public ContextHelper getContextHelper() {
        return contextHelper;
    }

    @Override
    public TransactionContext getTransactionContext() {
        return transactions.peek();
    }

    @Override
    public void pushTransaction(TransactionContext transactionContext) {
        transactions.push(transactionContext);
    }

    @Override
    public TransactionContext popTransaction() {
        // poll, unlike pop, returns null on an empty stack instead of throwing, which is the null
        // result the interface promises.
        return transactions.poll();
    }
}
