/*
 * Collects paging, a sort string, alias mappings and per-field filter expressions, and turns them
 * into a QueryProperties when build is called. Each filter expression goes through createFilter,
 * which either keeps it as one free-text part or splits it on commas. createFilterPart then splits
 * each part into operator and value, resolves the FilterOperator, parses and categorises the value
 * and wraps it in a FilterCriteria. All field filters are ANDed together, and aliases registered
 * with map apply to both filter and sort field names.
 */
package org.cyreto.genesis.vertx.mutiny.sql.builder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.cyreto.common.exception.GenesisException;
import org.cyreto.genesis.vertx.mutiny.sql.QueryProperties;
import org.cyreto.common.query.converter.FieldConverter;
import org.cyreto.common.query.filter.BooleanOperator;
import org.cyreto.common.query.filter.Filter;
import org.cyreto.common.query.filter.FilterCombination;
import org.cyreto.common.query.filter.FilterCriteria;
import org.cyreto.common.query.filter.FilterOperator;
import org.cyreto.common.query.filter.FilterValueCategory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryPropertiesBuilder
{
    private static final Logger log = LoggerFactory.getLogger(QueryPropertiesBuilder.class);

    private BigDecimal page;

    private BigDecimal pageSize;

    private String sort;

    /**
     * Maps alias to real field name, so map takes its arguments in the opposite order to how they
     * are stored; unknown aliases pass through unchanged.
     */
    private final Map<String, String> aliasMapping = new HashMap<>();

    /**
     * Copied into the result only when a sort string is set.
     */
    private final Map<String, FieldConverter> sortConverters = new HashMap<>();

    /**
     * One expression per field name, and a later filter call for the same name replaces the
     * earlier one; HashMap iteration means the order of the ANDed criteria is not fixed.
     */
    private final Map<String, FieldFilterExpression<?>> filters = new HashMap<>();

    public QueryPropertiesBuilder paging(Integer page, Integer pageSize)
    {
        BigDecimal pageBigDecimal = page != null ? BigDecimal.valueOf(page.intValue()) : null;
        BigDecimal pageSizeBigDecimal = pageSize != null ? BigDecimal.valueOf(pageSize.intValue()) : null;
        paging(pageBigDecimal, pageSizeBigDecimal);
        return this;
    }

    public QueryPropertiesBuilder paging(BigDecimal page, BigDecimal pageSize)
    {
        this.page = page;
        this.pageSize = pageSize;
        return this;
    }

    public QueryPropertiesBuilder sort(String sort)
    {
        this.sort = sort;
        return this;
    }

    public QueryPropertiesBuilder sortConverter(String name, FieldConverter fieldConverter)
    {
        this.sortConverters.put(name, fieldConverter);
        return this;
    }

    public QueryPropertiesBuilder map(String name, String alias)
    {
        this.aliasMapping.put(alias, name);
        return this;
    }

    public QueryPropertiesBuilder filter(String name, String value)
    {
        return filter(name, value, null);
    }

    public <T> QueryPropertiesBuilder filter(String name, String value, Function<String, T> valueParser)
    {
        // Null or empty values add nothing, so any earlier filter for the same name is kept.
        if (value != null && !value.isEmpty())
        {
            FieldFilterExpression<T> filterValue = new FieldFilterExpression<>(value, valueParser);
            filters.put(name, filterValue);
        }
        return this;
    }

    public QueryProperties build()
    {
        QueryProperties queryProperties = createQueryProperties(page, pageSize);
        if (!filters.isEmpty())
        {
            FilterCombination filterCombination = new FilterCombination(BooleanOperator.AND);
            for (Map.Entry<String, FieldFilterExpression<?>> fieldFilter : filters.entrySet())
            {
                String fieldName = mapFieldName(fieldFilter.getKey());
                FieldFilterExpression<?> filterValue = fieldFilter.getValue();

                Filter filter = createFilter(fieldName, filterValue);
                // createFilter returns null only when the expression splits into no comma parts,
                // such as ",", and that field is then left out.
                if (filter != null)
                {
                    filterCombination.add(filter);
                }
            }
            queryProperties.setFilter(filterCombination);
        }
        setSorting(queryProperties, this.sort);
        return queryProperties;
    }

    protected String mapFieldName(String alias)
    {
        return aliasMapping.getOrDefault(alias, alias);
    }

    /**
     * BigDecimal.intValue drops any fraction, e.g. 2.7 becomes page 2.
     */
    protected QueryProperties createQueryProperties(BigDecimal page, BigDecimal pageSize)
    {
        QueryProperties queryProperties = new QueryProperties();
        if (page != null)
        {
            queryProperties.setPage(page.intValue());
        }
        if (pageSize != null)
        {
            queryProperties.setPageSize(pageSize.intValue());
        }
        return queryProperties;
    }

    protected QueryProperties setSorting(QueryProperties queryProperties, String sort)
    {
        if (sort != null )
        {
            // Expected form is direction:field pairs separated by commas, e.g. "desc:name,
            // asc:age" gives name descending, then age ascending.
            String[] sortParts = sort.trim().split(",");

            for (String sortPart : sortParts)
            {
               String[] sortExpressionParts = sortPart.trim().split(":");

               // A pair without a colon, or with an extra one such as desc:a:b, fails the whole
               // build.
               if (sortExpressionParts.length != 2)
               {
                   throw new IllegalStateException("Sort expression does not consist of 2 parts: '" + sortPart + "'");
               }
               // Any direction other than DESC, in any case, sorts ascending.
               Boolean descending = "DESC".equalsIgnoreCase(sortExpressionParts[0].trim());
               String fieldName = mapFieldName(sortExpressionParts[1]);

               queryProperties.addSortBy(fieldName, descending);
            }
            for (Map.Entry<String, FieldConverter>entry : sortConverters.entrySet())
            {
                queryProperties.addSortConverter(entry.getKey(), entry.getValue());
            }
        }
        return queryProperties;
    }

    protected Filter createFilter(String fieldName, FieldFilterExpression<?> filterValue)
    {
        String expression = filterValue.getExpression();

        String trimmedExpression = expression.trim();
        String trimmedExpressionUpper = trimmedExpression.toUpperCase();

        // Expressions starting with one of these operators keep their value text whole, so commas
        // inside it are not read as separate conditions; the untrimmed expression is passed on.
        if (canBeAnyText(trimmedExpressionUpper))
        {
            log.debug("Filter expression can be free text", expression);
            return createFilterPart(fieldName, filterValue, expression, true);
        }

        // Other expressions may combine conditions, e.g. "gt:5,lt:10" becomes gt 5 AND lt 10 on
        // the same field.
        String[] filterParts = trimmedExpression.split(",");

        if (filterParts.length == 0)
        {
            return null;
        }
        else if (filterParts.length == 1)
        {
            return createFilterPart(fieldName, filterValue, filterParts[0], false);
        }
        else
        {
            FilterCombination filterPartCombination = new FilterCombination(BooleanOperator.AND);

            for (String filterPart : filterParts)
            {
                filterPartCombination.add(createFilterPart(fieldName, filterValue, filterPart, false));
            }
            return filterPartCombination;
        }
    }

    protected boolean canBeAnyText(String trimmedExpressionUpper)
    {
        // Checked on the uppercased text, so like:, Like: and LIKE: all qualify; forms with an
        // underscore such as not_like do not match these prefixes and take the comma-splitting
        // path.
        return  trimmedExpressionUpper.startsWith("LIKE") ||
                trimmedExpressionUpper.startsWith("NOTLIKE") ||
                trimmedExpressionUpper.startsWith("EQ") ||
                trimmedExpressionUpper.startsWith("NE") ||
                trimmedExpressionUpper.startsWith("IN") ||
                trimmedExpressionUpper.startsWith("NOTIN");
    }

    protected Filter createFilterPart(String fieldName, FieldFilterExpression<?> filterValue, String filterPart, boolean canBeFreeText)
    {
        String[] expressionParts = splitExpressionIntoParts(filterPart, canBeFreeText);

        // Free-text splitting yields at most two parts, while the plain split cuts at every colon,
        // so a value containing colons arrives as several parts.
        if (expressionParts.length >= 2)
        {
            FilterOperator operator = filterOperator(expressionParts[0].trim());
            String expressionValue;
            if (expressionParts.length == 2)
            {
                expressionValue = canBeFreeText ? expressionParts[1] : expressionParts[1].trim();
            }
            else
            {
                // Parts after the operator are joined again with colons, e.g. eq:10:30 gives the
                // value 10:30.
                expressionValue = join(expressionParts, 1, ':');
            }
            Object parsedValue = parseStringValue(filterValue.getValueParser(), operator, expressionValue);
            // The category follows the Java type of the parsed value, so the parser decides
            // between number, boolean and text; without a parser every value is text.
            FilterValueCategory filterValueCategory = determineFilterValueCategorie(parsedValue);
            // The category is fixed before this call, so a number used with LIKE stays NUMBER
            // although the value becomes a %-wrapped String.
            Object value = processParsedValue(operator, parsedValue);
            return new FilterCriteria(fieldName, operator, value, filterValueCategory, isCaseInsensitive(operator, filterValueCategory));
        }
        else if (expressionParts.length == 1)
        {
            // A lone operator with no colon yields a criterion whose value and category are null,
            // and which is never case-insensitive.
            FilterOperator operator = filterOperator(expressionParts[0].trim());
            return new FilterCriteria(fieldName, operator, null, null, isCaseInsensitive(operator, null));
        }
        else
        {
            throw new GenesisException("Filter expression does not have 2 or more parts: '" + filterPart + "'");
        }
    }

    protected boolean isCaseInsensitive(FilterOperator operator, FilterValueCategory filterValueCategory)
    {
        // Only text compared with LIKE or NOTLIKE is flagged case-insensitive; numbers, booleans
        // and every other operator are not.
        return filterValueCategory == FilterValueCategory.TEXT &&
               (operator == FilterOperator.LIKE || operator == FilterOperator.NOTLIKE);
    }

    protected String[] splitExpressionIntoParts(String filterPart, boolean canBeFreeText)
    {
        if (canBeFreeText)
        {
            int firstColonIndex = filterPart.indexOf(':');
            // Without a colon after at least one character, the whole part is returned as the only
            // element.
            if (firstColonIndex > 0)
            {
                String firstPart = filterPart.substring(0, firstColonIndex);
                String secondPart = filterPart.substring(firstColonIndex + 1);

                String operatorString = firstPart.trim().toLowerCase();

                // Any operator ending in in, such as in, notin or not_in, gets list handling.
                boolean isInExpression = operatorString.endsWith("in");
                if (isInExpression)
                {
                    String[] inParts = secondPart.split(",");

                    String[] processedInParts = new String[inParts.length];

                    for (int i = 0; i < inParts.length; i++)
                    {
                        processedInParts[i] = cleanUpInPart(inParts[i], operatorString);
                    }

                	// If every item parses as a double the list stays unquoted, e.g. in:1, 2
                	// becomes 1,2; otherwise each item is quoted, so in: a, b becomes 'a','b'. An
                	// empty item is null and therefore makes the whole list quoted.
                	boolean numericParts = areNumeric(processedInParts);

                    StringBuilder buffer = new StringBuilder();
                    boolean first = true;

                    for (String processedInPart : processedInParts)
                    {
                        if (processedInPart != null)
                        {
	                        if (first)
	                        {
	                            first = false;
	                        }
	                        else
	                        {
	                            buffer.append(',');
	                        }
	                        if (!numericParts)
	                        {
	                            buffer.append('\'');
	                        }
	                        buffer.append(processedInPart);
	                        if (!numericParts)
	                        {
	                            buffer.append('\'');
	                        }
                        }
                    }
                    return  new String[]{ firstPart, buffer.toString() };
                }
                else
                {
                	// Other free-text operators keep everything after the first colon, commas and
                	// further colons included.
                	return new String[]{ firstPart, secondPart };
                }
            }
            else
            {
                return new String[]{ filterPart };
            }
        }
        else
        {
            // Trimming happens before splitting, so spaces before the operator are dropped; each
            // colon starts a new part.
            return filterPart.trim().split(":");
        }
    }

    protected boolean areNumeric(String[] candidates)
    {
        if (candidates != null)
        {
        	for (String candidate : candidates)
        	{
        		if (!isNumeric(candidate))
        		{
        			return false;
        		}
        	}
        	return true;
        }
        return false;
    }

    protected boolean isNumeric(String candidate)
    {
        if (candidate ==  null)
        {
            return false;
        }
        try
        {
            Double.parseDouble(candidate);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    protected String cleanUpInPart(String string, String operatorString)
    {
        // Strips a repeated operator prefix from an item, so in:a,in:b yields a and b; an item
        // starting with the operator text but with no colon after it, like india for in, is kept
        // whole.
        if (string.length() > 0)
        {
            String trimmedString = string.trim();

            if (trimmedString.toLowerCase().startsWith(operatorString))
            {
                String partAfterOperator = trimmedString.substring(operatorString.length());

                int colonIndex = partAfterOperator.indexOf(':');

                if (colonIndex >= 0)
                {
                    return partAfterOperator.substring(colonIndex + 1);
                }
            }
            return trimmedString;
        }
        else
        {
            // An empty item becomes null and is skipped by the caller, while an item of only
            // spaces becomes an empty string instead.
            return null;
        }
    }

    protected FilterValueCategory determineFilterValueCategorie(Object parsedValue)
    {
        if (parsedValue != null)
        {
            // Any Number subtype, e.g. Integer or BigDecimal, counts as NUMBER; any other non-null
            // object that is not a Boolean counts as TEXT.
            if (parsedValue instanceof Number)
            {
                return FilterValueCategory.NUMBER;
            }
            else if(parsedValue instanceof Boolean)
            {
                return FilterValueCategory.BOOLEAN;
            }
            else
            {
                return FilterValueCategory.TEXT;
            }
        }
        else
        {
            return null;
        }
    }

    protected String join(String[] parts, int fromIndex, char separator)
    {
        StringBuilder buffer = new StringBuilder();

        for (int i = fromIndex; i < parts.length; i++)
        {
            if (i > fromIndex)
            {
                buffer.append(separator);
            }
            buffer.append(parts[i]);
        }

        return buffer.toString();
    }

    protected FilterOperator filterOperator(String operatorString)
    {
        if (operatorString == null)
        {
            throw new IllegalStateException("Operator is not defined");
        }

        // Underscores are removed and case is ignored, so not_like, NotLike and NOTLIKE all map to
        // NOTLIKE; an unknown name makes valueOf throw IllegalArgumentException.
        String normalizedOperatorString = operatorString.replace("_", "").toUpperCase();

        return FilterOperator.valueOf(normalizedOperatorString);
    }

    protected Object parseStringValue(Function<String, ?> valueParser, FilterOperator operator, String stringValue)
    {
        // Without a parser, or for an operator that needs no value, the raw string is returned
        // unchanged.
        if (valueParser != null && !operator.needsNoValue())
        {
            return valueParser.apply(stringValue);
        }
        else
        {
            return stringValue;
        }
    }

    protected Object processParsedValue(FilterOperator operator, Object parsedValue)
    {
        // Wraps the value in %, e.g. abc becomes %abc%, so the pattern matches any text containing
        // it.
        if (FilterOperator.LIKE == operator || FilterOperator.NOTLIKE == operator)
        {
            return "%" + parsedValue + "%";
        }
        else
        {
            return parsedValue;
        }
    }
}
