/*
 * Base for singleton repositories that run SQL through Vert.x Mutiny SQL clients. Each execution
 * uses the given persistence context, or the injected default when none is given, and asks the
 * SqlCommand for the SQL of that context. SqlCommandHelper then rewrites that SQL with the query
 * properties, and it runs as a prepared query, either returned as a Uni or awaited on the calling
 * thread. queryPreparedAndAwait first runs count queries to fill a QueryResult's totals. After
 * injection, config lets SchemaContributor create or migrate this repository's schema; errors
 * there and during execution are logged and rethrown as GenesisException.
 */
package org.cyreto.genesis.vertx.mutiny.sql.impl;

import io.smallrye.mutiny.Uni;
import io.vertx.mutiny.sqlclient.Row;
import io.vertx.mutiny.sqlclient.RowSet;
import io.vertx.mutiny.sqlclient.SqlClient;
import io.vertx.mutiny.sqlclient.Tuple;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.cyreto.common.exception.GenesisException;
import org.cyreto.genesis.vertx.mutiny.sql.QueryProperties;
import org.cyreto.common.query.QueryResult;
import org.cyreto.genesis.vertx.mutiny.sql.IdGenerator;
import org.cyreto.genesis.vertx.mutiny.sql.PersistenceContext;
import org.cyreto.genesis.vertx.mutiny.sql.Repository;
import org.cyreto.genesis.vertx.mutiny.sql.SchemaContributor;
import org.cyreto.genesis.vertx.mutiny.sql.SqlCommand;
import org.cyreto.genesis.vertx.mutiny.sql.helper.SqlCommandHelper;
import org.cyreto.genesis.vertx.mutiny.sql.helper.SqlMappingHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public abstract class AbstractRepository implements Repository {

    // ================================================================================================================
    // Members
    // ================================================================================================================

    private static final Logger log = LoggerFactory.getLogger(AbstractRepository.class);

    // ------------------------------ //

    @Inject
    PersistenceContext defaultPersistenceContext;

    @Inject
    SqlCommandHelper sqlCommandHelper;

    @Inject
    SqlMappingHelper sqlMappingHelper;

    @Inject
    IdGenerator idGenerator;

    /**
     * Consulted only in config, to decide whether this repository takes part in schema creation
     * and, if so, to create or migrate it.
     */
    @Inject
    SchemaContributor schemaContributor;

    // ================================================================================================================
    // Protected API
    // ================================================================================================================

    protected SqlClient getClient() {

        // Passing null makes the two-argument overload use the default persistence context's
        // client.
        return getClient(null);
    }

    // ------------------------------ //

    protected SqlClient getClient(PersistenceContext persistenceContext) {

        // A null context falls back to the client of getDefaultPersistenceContext().
        if (persistenceContext != null) {
            return persistenceContext.getClient();
        } else {
            return getDefaultPersistenceContext().getClient();
        }
    }

    // ------------------------------ //

    protected SqlCommand command(String... sql) {

        // Wraps the given SQL strings in a new SqlCommand; per-context SQL is later obtained from
        // it through sqlForContext.
        return new SqlCommand(sql);
    }

    // ------------------------------ //

    protected PersistenceContext getDefaultPersistenceContext() {

        // The execute and query methods read the field directly rather than calling this getter.
        // Overriding it therefore changes getClient() and config, but not which context those
        // methods fall back to.
        return defaultPersistenceContext;
    }

    // ------------------------------ //

    @PostConstruct
    protected void config() {

        // Runs once after injection, so any schema work happens before the repository is used. Any
        // exception, including one from the contribution check, is logged and propagates out of
        // the @PostConstruct callback as GenesisException.
        try {
            if (schemaContributor.repositoryContributsToSchema(this)) {
                schemaContributor.createOrMigrate(getDefaultPersistenceContext(), this);
            }
        } catch (Exception ex) {
            log.error("Failed to configure '{}'", getClass().getCanonicalName(), ex);
            throw new GenesisException("Failed to configure '" + getClass().getCanonicalName() + "'", ex);
        }
    }

    // ------------------------------ //

    protected <T> T generateId(Class<T> keyClass) {

        // The requested key class decides the type of the generated id.
        return idGenerator.generateId(keyClass);
    }

    // ------------------------------ //

    protected Uni<RowSet<Row>> executePrepared(SqlCommand sqlCommand, Object... parameters) {

        // The cast is needed because a bare null would match both the QueryProperties and the
        // PersistenceContext overloads.
        return executePrepared(sqlCommand, (PersistenceContext) null, parameters);
    }

    // ------------------------------ //

    protected Uni<RowSet<Row>> executePrepared(SqlCommand sqlCommand, QueryProperties queryProperties, Object... parameters) {

        // Empty varargs become a null tuple, which the full overload replaces with an empty one.
        return executePrepared(sqlCommand, null, queryProperties, parameters.length > 0 ? Tuple.from(parameters) : null);
    }

    // ------------------------------ //

    protected Uni<RowSet<Row>> executePrepared(SqlCommand sqlCommand, Tuple parameterTuple) {

        return executePrepared(sqlCommand, null, null, parameterTuple);
    }

    // ------------------------------ //

    protected Uni<RowSet<Row>> executePrepared(SqlCommand sqlCommand, QueryProperties queryProperties, Tuple parameterTuple) {

        return executePrepared(sqlCommand, null, queryProperties, parameterTuple);
    }

    // ------------------------------ //

    protected Uni<RowSet<Row>> executePrepared(SqlCommand sqlCommand, PersistenceContext pCtx, Object... parameters) {

        Tuple parameterTuple = parameters.length > 0 ? Tuple.from(parameters) : null;

        return executePrepared(sqlCommand, pCtx, parameterTuple);
    }

    // ------------------------------ //

    protected Uni<RowSet<Row>> executePrepared(SqlCommand sqlCommand, PersistenceContext pCtx, Tuple parameterTuple) {

        return executePrepared(sqlCommand, pCtx, null, parameterTuple);
    }

    // ------------------------------ //

    protected Uni<RowSet<Row>> executePrepared(SqlCommand sqlCommand, PersistenceContext pCtx, QueryProperties queryProperties, Tuple parameterTuple) {

        // The SQL is generated for the context actually used, so a command can differ between
        // contexts.
        PersistenceContext actualPersistenceContext = pCtx != null ? pCtx : defaultPersistenceContext;
        SqlClient client = getClient(actualPersistenceContext);

        String sql = sqlCommand.sqlForContext(actualPersistenceContext);

        // An empty tuple is substituted so that applyQueryProperties always receives a tuple.
        if (parameterTuple == null) {
            parameterTuple = Tuple.tuple();
        }
        sql = sqlCommandHelper.applyQueryProperties(sqlCommand, sql, queryProperties, parameterTuple);

        // Only exceptions thrown while building the Uni are caught here. Database failures arrive
        // later as a failed Uni and are not wrapped in GenesisException.
        try {
            // A tuple that is still empty after the query properties are applied runs through
            // execute() with no arguments.
            if (parameterTuple.size() > 0) {
                return client.preparedQuery(sql).execute(parameterTuple);
            } else {
                return client.preparedQuery(sql).execute();
            }
        } catch (Exception ex) {
            log.error("Failed to execute query: {}", sql, ex);
            throw new GenesisException("Failed to execute query", ex);
        }
    }

    // ------------------------------ //

    protected RowSet<Row> executePreparedAndAwait(SqlCommand sqlCommand, Object... parameters) {

        // The cast selects the PersistenceContext varargs overload; without it the call would be
        // ambiguous with the QueryProperties one.
        return executePreparedAndAwait(sqlCommand, (PersistenceContext) null, parameters);
    }

    // ------------------------------ //

    protected RowSet<Row>[] executePreparedAndAwait(SqlCommand sqlCommand, Tuple[] parameterTuples) {

        // The cast selects the PersistenceContext array overload over the QueryProperties
        // variants.
        return executePreparedAndAwait(sqlCommand, (PersistenceContext) null, parameterTuples);
    }

    // ------------------------------ //

    protected RowSet<Row> executePreparedAndAwait(SqlCommand sqlCommand, QueryProperties queryProperties) {

        // The (Tuple) cast picks the single-tuple overload over the Tuple[] and varargs ones.
        return executePreparedAndAwait(sqlCommand, null, queryProperties, (Tuple) null);
    }

    // ------------------------------ //

    protected RowSet<Row> executePreparedAndAwait(SqlCommand sqlCommand, QueryProperties queryProperties, Object... parameters) {

        return executePreparedAndAwait(sqlCommand, null, queryProperties, parameters.length > 0 ? Tuple.from(parameters) : null);
    }

    // ------------------------------ //

    protected RowSet<Row> executePreparedAndAwait(SqlCommand sqlCommand, Tuple parameterTuple) {

        return executePreparedAndAwait(sqlCommand, (PersistenceContext) null, parameterTuple);
    }

    // ------------------------------ //

    protected RowSet<Row> executePreparedAndAwait(SqlCommand sqlCommand, QueryProperties queryProperties, Tuple parameterTuple) {

        return executePreparedAndAwait(sqlCommand, null, queryProperties, parameterTuple);
    }

    // ------------------------------ //

    protected RowSet<Row> executePreparedAndAwait(SqlCommand sqlCommand, PersistenceContext pCtx, Object... parameters) {

        Tuple parameterTuple = parameters.length > 0 ? Tuple.from(parameters) : null;

        return executePreparedAndAwait(sqlCommand, pCtx, parameterTuple);
    }

    // ------------------------------ //

    protected RowSet<Row>[] executePreparedAndAwait(SqlCommand sqlCommand, PersistenceContext pCtx, Tuple[] parameterTuples) {

        return executePreparedAndAwait(sqlCommand, pCtx, null, parameterTuples);
    }

    // ------------------------------ //

    protected RowSet<Row> executePreparedAndAwait(SqlCommand sqlCommand, PersistenceContext pCtx, Tuple parameterTuple) {

        return executePreparedAndAwait(sqlCommand, pCtx, null, parameterTuple);
    }

    // ------------------------------ //

    protected RowSet<Row> executePreparedAndAwait(SqlCommand sqlCommand, PersistenceContext pCtx, QueryProperties queryProperties) {

        return executePreparedAndAwait(sqlCommand, pCtx, queryProperties, (Tuple) null);
    }

    // ------------------------------ //

    protected RowSet<Row> executePreparedAndAwait(SqlCommand sqlCommand, PersistenceContext pCtx, QueryProperties queryProperties, Tuple parameterTuple) {

        // Same steps as the asynchronous full overload, but it blocks the calling thread with
        // await().indefinitely(), which has no timeout. Because await rethrows failures, database
        // errors are also caught and wrapped in GenesisException here.
        PersistenceContext actualPersistenceContext = pCtx != null ? pCtx : defaultPersistenceContext;
        SqlClient client = getClient(actualPersistenceContext);

        String sql = sqlCommand.sqlForContext(actualPersistenceContext);

        if (parameterTuple == null) {
            parameterTuple = Tuple.tuple();
        }
        sql = sqlCommandHelper.applyQueryProperties(sqlCommand, sql, queryProperties, parameterTuple);

        try {
            if ((parameterTuple != null) && (parameterTuple.size() > 0)) {
                return client.preparedQuery(sql).execute(parameterTuple).await().indefinitely();
            } else {
                return client.preparedQuery(sql).execute().await().indefinitely();
            }
        } catch (Exception ex) {
            log.error("Failed to execute query: {}", sql, ex);
            throw new GenesisException("Failed to execute query", ex);
        }
    }

    // ------------------------------ //

    protected <T> QueryResult<T> queryPreparedAndAwait(SqlCommand sqlCommand, PersistenceContext pCtx, QueryProperties queryProperties, Function<? super Row, T> mapper) {

        // Runs the query without parameters.
        return queryPreparedAndAwait(sqlCommand, pCtx, queryProperties, null, mapper);
    }

    // ------------------------------ //

    protected <T> QueryResult<T> queryPreparedAndAwait(SqlCommand sqlCommand, PersistenceContext pCtx, QueryProperties queryProperties, Tuple parameterTuple, Function<? super Row, T> mapper) {

        PersistenceContext actualPersistenceContext = pCtx != null ? pCtx : defaultPersistenceContext;
        SqlClient client = getClient(actualPersistenceContext);

        String sql = sqlCommand.sqlForContext(actualPersistenceContext);
        // The query is analyzed in its unmodified, context-specific form, before paging or
        // filtering is applied.
        sqlCommandHelper.analyzeQuery(sqlCommand, sql);

        QueryResult<T> queryResult = sqlCommandHelper.createQueryResult(queryProperties);

        if (parameterTuple == null) {
            parameterTuple = Tuple.tuple();
        }
        // Counts are taken on the SQL before applyQueryProperties rewrites it, so they cover all
        // matching rows rather than one page.
        determineNumberOfItems(client, queryResult, sqlCommand, sql, queryProperties, parameterTuple);

        sql = sqlCommandHelper.applyQueryProperties(sqlCommand, sql, queryProperties, parameterTuple);

        // Uses the client already resolved for this context instead of resolving it again.
        RowSet<Row> rows = executePreparedAndAwait(client, sql, parameterTuple);
        queryResult.setItems(mapRows(rows, mapper));

        // Counts only the rows actually returned, for example one page.
        Integer itemsCount = rows.size();

        // A total that is still null after the count step falls back to the returned row count.
        // For example, if both totals are null and 7 rows come back, both totals become 7.
        if (queryResult.getTotalNumberOfFilteredItems() == null) {
            queryResult.setTotalNumberOfFilteredItems(itemsCount);
        }
        if (queryResult.getTotalNumberOfItems() == null) {
            queryResult.setTotalNumberOfItems(itemsCount);
        }

        return queryResult;
    }

    // ------------------------------ //

    protected <T> void determineNumberOfItems(SqlClient client, QueryResult<T> queryResult, SqlCommand sqlCommand, String sql, QueryProperties queryProperties, Tuple parameterTuple) {

        // Null properties skip all count queries, leaving the totals to the fallback in
        // queryPreparedAndAwait.
        if (queryProperties != null) {
            if (queryProperties.isPaged() || queryProperties.isFiltered()) {
                // Paged and filtered queries both need the overall total. It comes from the first
                // column of a single result row.
                String totalCountSql = sqlCommandHelper.getOrComposeTotalCountSql(sqlCommand, sql);

                try {
                    // mapRow yields null for no rows and throws for several rows; that exception
                    // is caught below and rethrown as GenesisException.
                    Integer totalCount = mapRow(client.preparedQuery(totalCountSql).execute(parameterTuple).await().indefinitely(), row -> row.getInteger(0));
                    queryResult.setTotalNumberOfItems(totalCount);
                } catch (Exception ex) {
                    log.error("Failed to execute query: {}", totalCountSql, ex);
                    throw new GenesisException("Failed to execute query", ex);
                }
            }

            if (queryProperties.isFiltered()) {
                // The count composition gets its own copy of the parameters, so any values it adds
                // land in the copy and not in parameterTuple, which is still used for the main
                // query.
                Tuple parameterTupleWithFilterValues = Tuple.tuple();
                for (int i = 0; i < parameterTuple.size(); i++) {
                    parameterTupleWithFilterValues.addValue(parameterTuple.getValue(i));
                }

                String totalCountFilteredSql = sqlCommandHelper.getOrComposeTotalCountFilteredSql(sqlCommand, sql, queryProperties, parameterTupleWithFilterValues);
                try {
                    Integer totalCountFiltered = mapRow(client.preparedQuery(totalCountFilteredSql).execute(parameterTupleWithFilterValues).await().indefinitely(), row -> row.getInteger(0));
                    queryResult.setTotalNumberOfFilteredItems(totalCountFiltered);
                } catch (Exception ex) {
                    log.error("Failed to execute query: {}", totalCountFilteredSql, ex);
                    throw new GenesisException("Failed to execute query", ex);
                }
            } else if (queryProperties.isPaged()) {
                // Paged but unfiltered queries reuse the overall total as the filtered total; for
                // example, 120 items give 120 filtered items.
                queryResult.setTotalNumberOfFilteredItems(queryResult.getTotalNumberOfItems());
            }
        }
    }

    // ------------------------------ //

    protected RowSet<Row> executePreparedAndAwait(SqlClient client, String sql, Tuple parameterTuple) {

        // Runs SQL that is already final, with no context lookup or query-property rewriting. A
        // null or empty tuple runs without arguments.
        try {
            if ((parameterTuple != null) && (parameterTuple.size() > 0)) {
                return client.preparedQuery(sql).execute(parameterTuple).await().indefinitely();
            } else {
                return client.preparedQuery(sql).execute().await().indefinitely();
            }
        } catch (Exception ex) {
            log.error("Failed to execute query: {}", sql, ex);
            throw new GenesisException("Failed to execute query", ex);
        }
    }

    // ------------------------------ //

    protected RowSet<Row>[] executePreparedAndAwait(SqlCommand sqlCommand, PersistenceContext pCtx, QueryProperties queryProperties, Tuple[] parameterTuples) {

        PersistenceContext actualPersistenceContext = pCtx != null ? pCtx : defaultPersistenceContext;
        SqlClient client = getClient(actualPersistenceContext);

        // Each combined command runs as its own statement, with its own parameter tuple.
        int numberOfCombinedCommands = sqlCommand.numberOfCommands();

        if (parameterTuples == null) {
            throw new IllegalArgumentException("Parameter tuples are not defined");
        }

        // Exactly one tuple is required per command; for example, 3 commands need 3 tuples, and a
        // mismatch fails before anything runs.
        if (numberOfCombinedCommands != parameterTuples.length) {
            throw new IllegalArgumentException("Number of commands does not match number of parameter tuples (number of commands = " + numberOfCombinedCommands //
                                               + ", number of parameter tuples = " + parameterTuples.length);
        }

        // Java forbids creating an array of a generic type, so a raw array is cast unchecked.
        @SuppressWarnings("unchecked") RowSet<Row>[] rowSets = (RowSet<Row>[]) new RowSet[numberOfCombinedCommands];

        for (int i = 0; i < numberOfCombinedCommands; i++) {
            // Fetches the SQL of command i for the chosen context.
            String sql = sqlCommand.sqlForContext(i, actualPersistenceContext);

            try {
                Tuple parameterTuple = parameterTuples[i];
                // Query properties are applied to every command separately, each with its own
                // tuple.
                sql = sqlCommandHelper.applyQueryProperties(sqlCommand, sql, queryProperties, parameterTuple);

                // Unlike the single-tuple overloads, null elements are not replaced with empty
                // tuples, so a null element ends in a GenesisException. Commands run one after
                // another, each awaited before the next starts, and a failure stops the loop.
                if (parameterTuple.size() > 0) {
                    rowSets[i] = client.preparedQuery(sql).execute(parameterTuple).await().indefinitely();
                } else {
                    rowSets[i] = client.preparedQuery(sql).execute().await().indefinitely();
                }
            } catch (Exception ex) {
                log.error("Failed to execute query: {}", sql, ex);
                throw new GenesisException("Failed to execute query", ex);
            }
        }

        return rowSets;
    }

    // ------------------------------ //

    protected Tuple tupleOf(Object... objects) {

        // A convenience for subclasses that build tuples for the Tuple overloads.
        return Tuple.from(objects);
    }

    // ------------------------------ //

    protected <T> List<T> mapRows(RowSet<Row> rows, Function<? super Row, T> mapper) {

        // An empty list for a null or empty row set, and otherwise one mapped element per row.
        return sqlMappingHelper.mapRows(rows, mapper);
    }

    // ------------------------------ //

    protected <T> T mapRow(RowSet<Row> rows, Function<? super Row, T> mapper) {

        // Null for no rows, and IllegalStateException for more than one.
        return sqlMappingHelper.mapRow(rows, mapper);
    }

    // ================================================================================================================
    // 'Repository' interface
    // ================================================================================================================

    @Override
    public Set<String> getSchemaContributionIds() {

        // By default the repository contributes no schema ids; subclasses that own tables are
        // expected to override this.
        return Collections.emptySet();
    }

}
