package org.cyreto.genesis.vertx.common.persistence;

/**
 * The Mutiny side's SqlCommand for this side's PersistenceContext.
 */
public class SqlCommand extends org.cyreto.genesis.vertx.mutiny.sql.SqlCommand {

    /**
     * Built once for all commands on the first request, as in the parent.
     */
    private String[] sql;

    public SqlCommand(String... rawSql) {
        super(rawSql);
    }

    public String sqlForContext(PersistenceContext ctx) {
        return sqlForContext(0, ctx);
    }

    public String sqlForContext(int commandIndex, PersistenceContext ctx) {
        if (numberOfCommands() <= commandIndex) {
            return null;
        }
        if (sql == null) {
            String[] tempSql = new String[numberOfCommands()];
            for (int i = 0; i < tempSql.length; i++) {
                String sqlWithParameters = replaceStatementParameters(replaceVariables(getRawSql(i)));
                tempSql[i] = ctx != null && ctx.isJdbc() ? toQuestionMarkParameters(sqlWithParameters) : sqlWithParameters;
            }
            sql = tempSql;
        }
        return sql[commandIndex];
    }
}
