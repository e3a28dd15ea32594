/*
 * Unchecked exception carrying only a message, raised where access is refused.
 */
package org.cyreto.genesis.vertx.common.exception;

public class ForbiddenException extends RuntimeException {

    private static final long serialVersionUID = -7220147896350992911L;

    public ForbiddenException(String msg) {
        super(msg);
    }
}
