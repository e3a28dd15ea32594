/*
 * Carries filter SQL text being built, together with the next $n placeholder number. The number
 * starts at the given offset and goes up by one per bound value.
 */
package org.cyreto.genesis.vertx.mutiny.sql.helper;

public class FilterExpression {
    private final StringBuilder buffer;
    private int parameterIndex;
    
    public FilterExpression(int parameterIndexOffset) { 
        buffer = new StringBuilder();
        parameterIndex = parameterIndexOffset;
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
