/*
 * Holds one raw filter expression string with an optional parser that turns its value text into a
 * typed value; QueryPropertiesBuilder stores one per filtered field.
 */
package org.cyreto.genesis.vertx.mutiny.sql.builder;

import java.util.function.Function;

public class FieldFilterExpression<T>
{
    private final String expression;

    private final Function<String, T> valueParser;

    public FieldFilterExpression(String expression, Function<String, T> valueParser)
    {
        this.expression = expression;
        this.valueParser = valueParser;
    }

    public String getExpression()
    {
        return expression;
    }

    public Function<String, T> getValueParser()
    {
        return valueParser;
    }

}
