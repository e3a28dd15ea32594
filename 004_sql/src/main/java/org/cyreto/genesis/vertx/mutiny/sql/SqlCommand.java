/*
 * Holds one or more raw SQL statements and turns each into the form the client expects. Named
 * variables registered with defineVariable are substituted as plain text first. Every remaining
 * ${...} placeholder then becomes a numbered $n parameter, and for JDBC clients each of those
 * becomes ?. The processed statements are built once, on the first sqlForContext call, and cached.
 * The command also carries optional query analysis info and a name-to-SQL map of derived
 * statements.
 */
package org.cyreto.genesis.vertx.mutiny.sql;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlCommand
{
    /**
     * Matches a placeholder up to the first closing brace, e.g. ${id}; an empty ${} also matches.
     */
    protected static final String VARIABLE_REGEX = "\\$\\{[^\\}]*\\}";

    protected static final Pattern variablePattern = Pattern.compile(VARIABLE_REGEX);

    private final String[] rawSql;

    /**
     * Processed statements, filled all at once by sqlForContext and never rebuilt afterwards, so
     * variables defined later or a different context have no effect on them.
     */
    private String[] sql;

    /**
     * Insertion-ordered so substitutions run in definition order; a value that itself contains
     * ${later} is replaced again when that later variable is applied.
     */
    private Map<String, Supplier<String>> variables;

    private SqlQueryInfo queryInfo;

    private Map<String, String> derivedSqlCommands;

    public SqlCommand(String... rawSql)
    {
        this.rawSql = rawSql;
    }

    public String getRawSql(int commandIndex)
    {
        if (rawSql.length > commandIndex)
        {
            return rawSql[commandIndex];
        }
        else
        {
            return null;
        }
    }

    public int numberOfCommands()
    {
        return rawSql.length;
    }

    public String sqlForContext(PersistenceContext ctx)
    {
        return sqlForContext(0, ctx);
    }

    public String sqlForContext(int commandIndex, PersistenceContext ctx)
    {
        if (rawSql.length > commandIndex)
        {
            // The array is built in a local and assigned only when complete, so a half-filled
            // array is never stored; the context of this first call fixes the form of every
            // statement.
            if (sql == null)
            {
                String[] tempSql = new String[rawSql.length];
                for (int i = 0; i < rawSql.length; i++)
                {
                    tempSql[i] = preProcess(i, ctx);
                }
                sql = tempSql;
            }
            return sql[commandIndex];
        }
        else
        {
            return null;
        }
    }

    public SqlCommand defineVariable(String name, Supplier<String> supplier)
    {
        if (variables == null)
        {
            variables = new LinkedHashMap<>();
        }
        // Defining an existing name again replaces its supplier but keeps its original position in
        // the substitution order.
        variables.put(name, supplier);
        return this;
    }

    /**
     * The map is created lazily, under the command's own lock rather than the map's.
     */
    public String getDerivedSqlCommand(String name)
    {
        if (derivedSqlCommands != null)
        {
            synchronized(derivedSqlCommands)
            {
                return derivedSqlCommands.get(name);
            }
        }
        else
        {
            return null;
        }
    }

    public void putDerivedSqlCommand(String name, String command)
    {
        if (derivedSqlCommands == null)
        {
            createDerivedSqlCommands();
        }
        synchronized(derivedSqlCommands)
        {
            derivedSqlCommands.put(name, command);
        }
    }

    protected synchronized void createDerivedSqlCommands()
    {
        if (derivedSqlCommands == null)
        {
            derivedSqlCommands = new HashMap<>();
        }
    }

    protected String preProcess(int commandIndex, PersistenceContext ctx)
    {
        // Named variables must be substituted before the generic pattern runs, or their
        // placeholders would also be turned into positional parameters.
        String sqlWithReplacedVariables = replaceVariables(getRawSql(commandIndex));
        String sqlWithReplacedStatementParameters = replaceStatementParameters(sqlWithReplacedVariables);
        if (isJdbcClient(ctx))
        {
            return toQuestionMarkParameters(sqlWithReplacedStatementParameters);
        }
        else
        {
            return sqlWithReplacedStatementParameters;
        }
    }

    protected String replaceVariables(String sourceSql)
    {
        if (variables != null)
        {
            String replacedSql = sourceSql;
            for (Map.Entry<String, Supplier<String>> variable : variables.entrySet())
            {
                String name = variable.getKey();
                String value = variable.getValue().get();

                replacedSql = replacedSql.replace("${" + name + "}", value);
            }
            return replacedSql;
        }
        else
        {
            return sourceSql;
        }
    }

    public boolean isQueryAnalyzed()
    {
        return queryInfo != null;
    }

    public void setQueryInfo(SqlQueryInfo queryInfo)
    {
        this.queryInfo = queryInfo;
    }

    public SqlQueryInfo getQueryInfo()
    {
        return queryInfo;
    }

    /**
     * Throws rather than returning null, both when no query info is set and when the field has no
     * entry.
     */
    protected String getColumnDefinition(String fieldName)
    {
        if (queryInfo != null)
        {
            String columnDefinition = queryInfo.getColumnDefinition(fieldName);
            if (columnDefinition != null)
            {
                return columnDefinition;
            }
        }
        throw new IllegalStateException("No column definition found for field '" + fieldName + "'");
    }

    /**
     * Numbering starts at 1, and each occurrence gets its own number even if the name repeats:
     * "a=${x} or b=${x}" becomes "a=$1 or b=$2".
     */
    protected String replaceStatementParameters(String sourceSql)
    {
        Matcher matcher = variablePattern.matcher(sourceSql);
        StringBuilder buffer = new StringBuilder();
        int parameterNumber = 1;
        int currentIndex = 0;

        while (matcher.find())
        {
            int start = matcher.start();
            int end = matcher.end();

            String part = sourceSql.substring(currentIndex, start);

            buffer.append(part);
            buffer.append('$');
            buffer.append(parameterNumber++);

            currentIndex = end;
        }

        String remaining = sourceSql.substring(currentIndex);
        buffer.append(remaining);

        return buffer.toString();
    }

    protected boolean isJdbcClient(PersistenceContext ctx)
    {
        // A null context counts as non-JDBC, so statements keep their $n parameters.
        return ctx != null && ctx.isJdbcClient();
    }

    protected String toQuestionMarkParameters(String sourceSql)
    {
        // Replaces each $ together with the digits after it, e.g. a=$1 and b=$2 becomes a=? and
        // b=?.
        return sourceSql.replaceAll("[$]\\d*", "?");
    }

}
