/*
 * Stand-in for the common library's GenesisException, which cannot be had: an unchecked exception.
 */
package org.cyreto.common.exception;

public class GenesisException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GenesisException(String message) {
        super(message);
    }

    public GenesisException(String message, Throwable cause) {
        super(message, cause);
    }
}
