/*
 * Accumulates SQL filter text in a mutable buffer, handed out directly for appending, alongside a
 * parameter index that starts at the given offset and rises by one per increment.
 */
package org.cyreto.genesis.vertx.common.helper;

public class FilterExpression {

    private final StringBuilder buffer = new StringBuilder();

    private int parameterIndex;

    public FilterExpression(int parameterIndexOffset) {
        this.parameterIndex = parameterIndexOffset;
    }

    public StringBuilder getBuffer() {
        return buffer;
    }

    public String getSql() {
        return buffer.toString();
    }

    public int getParameterIndex() {
        return parameterIndex;
    }

    public void incrementParameterIndex() {
        parameterIndex++;
    }
}
