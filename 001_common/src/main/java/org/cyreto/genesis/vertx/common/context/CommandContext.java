package org.cyreto.genesis.vertx.common.context;

/**
 * The context a caller hands to DAO calls. It holds the stack of open transactions, the innermost
 * on top.
 */
public interface CommandContext {

    /**
     * The innermost open transaction, or null.
     */
    TransactionContext getTransactionContext();

    void pushTransaction(TransactionContext transactionContext);

    /**
     * Null when no transaction is open.
     */
    TransactionContext popTransaction();
}
