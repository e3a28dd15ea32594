/*
 * Unchecked exception carrying only a message, raised when something is absent.
 */
package org.cyreto.genesis.vertx.common.exception;

public class NotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String msg) {
        super(msg);
    }
}
