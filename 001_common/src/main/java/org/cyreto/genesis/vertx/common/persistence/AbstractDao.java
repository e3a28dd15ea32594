/*
 * Provides a base data-access class for one entity type, running SQL through Vert.x SQL clients
 * and returning futures. It obtains clients, pools, transactions and persistence contexts from the
 * injected ContextHelper, and gets context-specific SQL text from SqlCommand objects. Single-row
 * reads end in mapSingle, list reads collect driver-mapped rows, and streamed reads pick between a
 * one-shot iterable stream and a row stream opened inside a transaction. Writes run either as
 * sequential prepared commands or as batches inside one transaction. The injected fields must be
 * populated before any method that uses them runs.
 */
package org.cyreto.genesis.vertx.common.persistence;

import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.sqlclient.Pool;
import io.vertx.sqlclient.PreparedQuery;
import io.vertx.sqlclient.Row;
import io.vertx.sqlclient.RowSet;
import io.vertx.sqlclient.SqlClient;
import io.vertx.sqlclient.SqlConnection;
import io.vertx.sqlclient.Tuple;
import io.vertx.sqlclient.impl.ArrayTuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.inject.Inject;

import org.cyreto.genesis.vertx.mutiny.sql.QueryProperties;
import org.cyreto.genesis.vertx.common.context.CommandContext;
import org.cyreto.genesis.vertx.common.context.TransactionContext;
import org.cyreto.genesis.vertx.common.exception.NotFoundException;
import org.cyreto.genesis.vertx.common.factory.AbstractFactory;
import org.cyreto.genesis.vertx.common.helper.ContextHelper;
import org.cyreto.genesis.vertx.common.helper.SqlCommandHelper;
import org.cyreto.genesis.vertx.common.stream.AsyncReadStream;
import org.cyreto.genesis.vertx.common.stream.IterableReadStream;
import org.cyreto.genesis.vertx.common.stream.MappedRowReadStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the entity type, and subclasses pass its class object to the constructor.
 */
public abstract class AbstractDao<T extends GenesisEntity> implements GenesisDao<T> {

    private static final Logger                           log            = LoggerFactory.getLogger ( AbstractDao.class );

    /**
     * Limit for when read once should be used. If the page size is at most this limit, then the read once algorithm is used. Otherwise, the read as stream.
     */
    private static final int                              READ_ONCE_LIMIT = 50;

    /**
     * Used only to read schema contribution files from the file system.
     */
    @Inject
    private Vertx                                         vertx;

    @Inject
    SqlCommandHelper                                      sqlCommandHelper;

    @Inject
    ContextHelper                                         contextHelper;

    /**
     * Set once at construction. When it is null, getEntityPackageName derives the package from the
     * DAO class instead.
     */
    private final Class<T>                                entityClass;

    protected AbstractDao (Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    @Override
    public Future<Buffer> getDefaultSchemaContribution (String dbms, SchemaContributionType type) {
        // The default id may be null, in which case no file name is built and an empty buffer is
        // returned instead of a read.
        String defaultSchemaContributionId = getDefaultSchemaContributionId ( dbms );
        String fileName = getSchemaContributionFileName ( dbms, type, defaultSchemaContributionId );
        if (fileName != null) {
            return vertx.fileSystem ( ).readFile ( fileName );
        } else {
            return Future.succeededFuture ( Buffer.buffer ( ) );
        }
    }

    @Override
    public Future<Buffer> getSchemaContribution (String dbms, SchemaContributionType type, String schemaContributionId) {
        String fileName = getSchemaContributionFileName ( dbms, type, schemaContributionId );
        if (fileName != null) {
            return vertx.fileSystem ( ).readFile ( fileName );
        } else {
            return Future.succeededFuture ( Buffer.buffer ( ) );
        }
    }

    /**
     * Takes the first configured id. A null or empty array yields null, which the callers treat as
     * "no contribution".
     */
    protected String getDefaultSchemaContributionId (String dbms) {
        String schemaContributionIds[] = getSchemaContributionIds ( dbms );
        if (schemaContributionIds != null && schemaContributionIds.length >= 1) {
            return schemaContributionIds[0];
        }
        return null;
    }

    /**
     * Only the id and the type shape the path, for example id "orders" with CREATE gives
     * "database/orders-create.sql". A null id returns null before the type is examined.
     */
    protected String getSchemaContributionFileName (String dbms, SchemaContributionType type, String schemaContributionId) {
        final String commonPartOfFileName;
        if (schemaContributionId != null) {
            commonPartOfFileName = "database/" + schemaContributionId;
        } else {
            return null;
        }
        switch (type) {
            case CREATE:
                return commonPartOfFileName + "-create.sql";
            case DROP:
                return commonPartOfFileName + "-drop.sql";
            default:
                // Any type other than CREATE and DROP is rejected with an unchecked exception
                // rather than a failed future.
                throw new RuntimeException ( "Type of schema contribution is not supported: " + type );
        }
    }

    /**
     * Returning null here makes getDefaultSchemaContribution yield an empty buffer unless a
     * subclass supplies ids.
     */
    public String[] getSchemaContributionIds (String dbms) {
        return null;
    }

    public Future<TransactionContext> beginTransaction (CommandContext ccx) {
        return contextHelper.createTransaction ( ccx );
    }

    /**
     * This method's own type parameter T hides the class's entity type. Only UUID and String keys
     * are generated, the String form being the random UUID's text, and the casts are unchecked.
     */
    protected <T> T generateId (Class<T> keyClass) {
        if (UUID.class == keyClass) {
            return (T) UUID.randomUUID ( );
        } else if (String.class == keyClass) {
            return (T) UUID.randomUUID ( ).toString ( );
        } else {
            throw new RuntimeException ( "Generation of class " + keyClass.getCanonicalName ( ) + " not implemented" );
        }
    }

    public Future<Pool> getPool () {
        return getPool ( null );
    }

    public Future<Pool> getPool (CommandContext ctx) {
        return contextHelper.poolFor ( ctx );
    }

    public Future<SqlClient> getClient () {
        return getClient ( null );
    }

    public Future<SqlClient> getClient (CommandContext ctx) {
        // The client is looked up synchronously and wrapped, so an exception from the lookup is
        // thrown to the caller rather than returned as a failed future. The try blocks in
        // executePreparedQuery catch it.
        return Future.succeededFuture ( contextHelper.sqlClientFor ( ctx ) );
    }

    public Class<T> getEntityClass () {
        return entityClass;
    }

    public AbstractFactory getFactory () {
        return null;
    }

    /**
     * When no entity class is set, the fallback rewrites every ".dao" in the DAO's package name,
     * for example "a.b.dao" becomes "a.b.entities".
     */
    public String getEntityPackageName () {
        Class<T> entityClassOrNull = getEntityClass ( );
        if (entityClassOrNull != null) {
            return entityClassOrNull.getPackage ( ).getName ( );
        }
        String daoPackageName = getClass ( ).getPackage ( ).getName ( );
        return daoPackageName.replace ( ".dao", ".entities" );
    }

    /**
     * The try block turns synchronous exceptions, such as one from the client lookup, into a
     * failed future. This overload executes without parameters.
     */
    protected Future<RowSet<Row>> executePreparedQuery (CommandContext ccx, String sqlCommand) {
        try {
            return getClient ( ccx ).compose ( c -> c.preparedQuery ( sqlCommand ).execute ( ) );
        } catch (Exception ex) {
            return Future.failedFuture ( ex );
        }
    }

    protected Future<RowSet<Row>> executePreparedQuery (CommandContext ccx, String sqlCommand, Tuple parameters) {
        try {
            // Failures are logged with the SQL text before they propagate to the caller.
            return getClient ( ccx ).compose ( c -> c.preparedQuery ( sqlCommand ).execute ( parameters ) )
                                     .onFailure ( ex -> log.error ( "Failed to execute prepared query: " + sqlCommand, ex ) );
        } catch (Exception ex) {
            return Future.failedFuture ( ex );
        }
    }

    /**
     * All tuples run inside one transaction. transform hands the batch outcome to
     * commitOrRollback, so a failed batch is rolled back and a successful one committed.
     */
    protected Future<Integer> prepareAndExecuteBatch (CommandContext ccx, String sql, List<Tuple> parameters, int maxBatchSize) {
        return beginTransaction ( ccx ).compose ( tcx -> {
            try {
                PreparedQuery<RowSet<Row>> preparedQuery = tcx.getConnection ( ).preparedQuery ( sql );
                return executeBatches ( preparedQuery, parameters, maxBatchSize ).transform ( tcx::commitOrRollback )
                                                                                 .onFailure ( ex -> log.error ( "Failed to execute batch: {}", sql ) );
            } catch (Exception ex) {
                log.error ( "Failed to prepare and execute batch: {}", sql );
                // If preparing throws, the transaction is closed first so its connection is
                // released, and then the original exception is returned.
                return tcx.close ( ).compose ( v -> Future.failedFuture ( ex ) );
            }
        } );
    }

    /**
     * Splits the tuples into slices of at most batchSize and submits every slice without waiting
     * for earlier ones. For 7 tuples with batchSize 3, batchCount is 2 plus 1 for the remainder,
     * giving index ranges 0-2, 3-5 and 6-6. The result is the number of input tuples, not a count
     * reported by the driver.
     */
    public Future<Integer> executeBatches (PreparedQuery<RowSet<Row>> preparedQuery, List<Tuple> tuples, int batchSize) {
        if (tuples.size ( ) > batchSize) {
            int batchCount = tuples.size ( ) / batchSize;
            int remainder = tuples.size ( ) % batchSize;
            if (remainder > 0) {
                batchCount++;
            }

            List<Future> futures = new ArrayList<> ( );
            for (int i = 0; i < batchCount; i++) {
                int beginIndex = i * batchSize;
                // endIndex is inclusive and clamped to the last index, which is why the copy loop
                // uses <=.
                int endIndex = Math.min ( beginIndex + batchSize - 1, tuples.size ( ) - 1 );

                List<Tuple> batchTuples = new ArrayList<> ( );
                for (int j = beginIndex; j <= endIndex; j++) {
                    batchTuples.add ( tuples.get ( j ) );
                }

                futures.add ( preparedQuery.executeBatch ( batchTuples ) );
            }

            // CompositeFuture.all fails as soon as any slice fails, and succeeds only when all
            // slices succeed.
            return CompositeFuture.all ( futures ).map ( res -> {
                return tuples.size ( );
            } );
        } else {
            // A list no larger than batchSize is sent as a single batch.
            return preparedQuery.executeBatch ( tuples ).map ( res -> tuples.size ( ) );
        }
    }

    /**
     * Runs each statement of a combined SqlCommand with the parameter tuple at the same index,
     * strictly one after another, and sums their row counts.
     */
    protected Future<Integer> executePreparedCommand (CommandContext ccx, SqlCommand sqlCommand, Tuple[] parameters) {
        PersistenceContext pcx = contextHelper.persistenceContextFor ( ccx );
        return getClient ( ccx ).compose ( clientForContext -> {
            int numberOfCombinedCommands = sqlCommand.numberOfCommands ( );
            // The check happens inside the compose, so a count mismatch surfaces as a failed
            // future after the client has been obtained.
            if (numberOfCombinedCommands != parameters.length) {
                return Future.failedFuture (
                        "Number of commands does not match number of parameters (number of commands = " + numberOfCombinedCommands + ", number of parameters = "
                                + parameters.length );
            }

            AtomicInteger modificationsCount = new AtomicInteger ( );
            Future<Integer> future = Future.succeededFuture ( 0 );
            for (int i = 0; i < numberOfCombinedCommands; i++) {
                String sqlForClient = getSqlForClient ( i, pcx, sqlCommand );
                // The loop index is copied into an effectively final variable so the lambda can
                // capture it.
                int parameterIndex = i;
                // Each step is chained onto the previous future, so a statement starts only after
                // the one before it succeeds, and the first failure skips the rest. The -1 that
                // stands for an absent row set is added to the total like any other count.
                future = future.compose ( x -> executePreparedCommand ( pcx, sqlForClient, parameters[parameterIndex] ) ).map ( c -> {
                    if (c != null) {
                        modificationsCount.addAndGet ( c );
                    }
                    return c;
                } );
            }

            return future.map ( r -> modificationsCount.get ( ) );
        } );
    }

    /**
     * Returns the largest non-null Integer result, or null when none is zero or more. For example,
     * results [null, 2, 5] give 5 and all-null results give null. The futures must already be
     * complete, since result() is read directly.
     */
    protected Integer determineNumberOfModifications (List<Future> futures) {
        int numberOfModifications = -1;
        for (int i = 0; i < futures.size ( ); i++) {
            Integer number = (Integer) futures.get ( i ).result ( );
            if (number != null) {
                if (number > numberOfModifications) {
                    numberOfModifications = number;
                }
            }
        }
        return (numberOfModifications >= 0 ? numberOfModifications : null);
    }

    /**
     * Resolves the SQL of the first command for the caller's persistence context, then executes it
     * with the given tuple.
     */
    protected Future<Integer> executePreparedCommand (CommandContext ccx, SqlCommand sqlCommand, Tuple parameters) {
        PersistenceContext pcx = contextHelper.persistenceContextFor ( ccx );
        return getSqlForClient ( pcx, sqlCommand ).compose ( sql -> executePreparedCommand ( pcx, sql, parameters ) );
    }

    protected Future<String> getSqlForClient (PersistenceContext ccx, SqlCommand sqlCommand) {
        // The PersistenceContext is passed where a CommandContext is expected. The client lookup
        // only gates the call, so a failed lookup fails the future, and the client itself is not
        // used.
        return getClient ( ccx ).map ( clientForContext -> getSqlForClient ( 0, ccx, sqlCommand ) );
    }

    protected String getSqlForClient (int commandIndex, PersistenceContext ccx, SqlCommand sqlCommand) {
        return sqlCommand.sqlForContext ( commandIndex, ccx );
    }

    /**
     * The result is the driver's row count, or -1 for a null row set. Zero or less is logged as a
     * warning but still returned.
     */
    protected Future<Integer> executePreparedCommand (PersistenceContext ccx, String sqlCommand, Tuple parameters) {
        return executePreparedQuery ( ccx, sqlCommand, parameters ).map ( rowSet -> {
                                                                       int created = (rowSet != null ? rowSet.rowCount ( ) : -1);
                                                                       if (created <= 0) {
                                                                           log.warn ( "Returned {} rows are created by command: '{}'", created, sqlCommand );
                                                                       }
                                                                       return created;
                                                                   } )
                                   .onFailure ( ex -> log.error ( "Failed to execute command " + sqlCommand, ex ) );
    }

    /**
     * querySpecification must be non-null because it is dereferenced for paging. A paged query
     * with page size 20 is read in one shot, while page size 100 or an unpaged query uses the
     * transactional stream.
     */
    protected <T> AsyncReadStream<T> readAsStream (CommandContext ccx, SqlCommand sqlCommand, Tuple parameters, QueryProperties querySpecification, Function<Row, T> mapping) {
        // Ensures there is a tuple the helper can append filter parameters to when properties are
        // present.
        Tuple checkedParameters = ensureParametersCanBeAddedWhenNeeded ( parameters, querySpecification );
        PersistenceContext pcx = contextHelper.persistenceContextFor ( ccx );
        String sql = sqlCommand.sqlForContext ( pcx );
        sql = sqlCommandHelper.applyQueryProperties ( sqlCommand, sql, querySpecification, checkedParameters, true, true, true );
        if (querySpecification.isPaged ( ) && querySpecification.getPageSize ( ) <= READ_ONCE_LIMIT) {
            return readOnceAsStream ( ccx, sql, checkedParameters, mapping );
        } else {
            return readAsStream ( ccx, sql, checkedParameters, mapping );
        }
    }

    protected Future<Long> countFiltered (CommandContext ccx, SqlCommand sqlCommand, Tuple parameters, QueryProperties querySpecification) {
        Tuple checkedParameters = ensureParametersCanBeAddedWhenNeeded ( parameters, querySpecification );
        PersistenceContext pcx = contextHelper.persistenceContextFor ( ccx );
        String sql = sqlCommand.sqlForContext ( pcx );
        sql = sqlCommandHelper.applyQueryProperties ( sqlCommand, sql, querySpecification, checkedParameters, false, false, true );
        // The SQL produced by the helper is wrapped as a subquery aliased s, so the count covers
        // exactly the filtered rows.
        String countSql = "select count (s.*) from (" + sql + ") s";
        // pcx is passed as the CommandContext, so this resolves to the String-SQL overload, which
        // maps the single count row.
        return findOneAndMap ( pcx, countSql, checkedParameters, row -> row.getLong ( 0 ) );
    }

    protected <T> AsyncReadStream<T> readAsStream (CommandContext ccx, String sqlCommand, Tuple parameters, Function<Row, T> mapping) {
        // A fetch of -1 is passed through unchanged to MappedRowReadStream.
        return readAsStream ( ccx, sqlCommand, parameters, mapping, -1 );
    }

    /**
     * The stream is returned at once and filled later; the shorter overload passes fetch as -1. If
     * beginning the transaction fails, the stream is failed; if preparing fails, the stream is
     * failed and the transaction closed before the error propagates.
     */
    protected <T> AsyncReadStream<T> readAsStream (CommandContext ccx, String sql, Tuple parameters, Function<Row, T> mapping, int fetch) {
        log.debug ( "Read as stream with cursor: {}", sql );
        MappedRowReadStream<T> readStream = new MappedRowReadStream<> ( fetch, parameters, mapping );
        beginTransaction ( ccx ).onFailure ( readStream::fail ).compose ( tcx -> {
                                    SqlConnection c = tcx.getConnection ( );
                                    return c.prepare ( sql )
                                            .map ( pg -> readStream.createRowStream ( tcx.getConnection ( ), pg, tcx.getTransaction ( ) ) )
                                            .transform ( res -> {
                                                if (res.failed ( )) {
                                                    readStream.fail ( res.cause ( ) );
                                                    return tcx.close ( ).compose ( v -> Future.failedFuture ( res.cause ( ) ) );
                                                } else {
                                                    return Future.succeededFuture ( res.result ( ) );
                                                }
                                            } );
                                } )
                .onFailure ( ex -> log.error ( "Failed to create ReadStream", ex ) );
        return readStream;
    }

    /**
     * Executes the query once and hands the whole row set to the stream, which maps rows with the
     * given function. A null row set becomes an empty iterable, and a failure fails the stream.
     * The stream is returned before the query completes.
     */
    protected <T> AsyncReadStream<T> readOnceAsStream (CommandContext ccx, String sql, Tuple parameters, Function<Row, T> mapping) {
        log.debug ( "Read once as stream: {}", sql );
        IterableReadStream<T> asyncReadStream = new IterableReadStream<> ( );
        getClient ( ccx ).compose ( c -> c.preparedQuery ( sql )
                                          .execute ( parameters ) )
                         .map ( rows -> {
                             if (rows != null) {
                                 asyncReadStream.setIterable ( rows, mapping );
                             } else {
                                 asyncReadStream.setIterable ( Collections.emptySet ( ), mapping );
                             }
                             return rows;
                         } )
                         .onFailure ( ex -> {
                             log.error ( "Failed to read once as stream", ex );
                             asyncReadStream.fail ( ex );
                         } );
        return asyncReadStream;
    }

    /**
     * The driver applies the mapping to each row, and the mapped values are copied into a new
     * list. An empty result completes the promise with an empty list.
     */
    protected <T> Future<List<T>> readAsList (PersistenceContext ccx, String sqlCommand, Tuple parameters, Function<Row, T> mapping) {
        log.debug ( "Read as list: {}", sqlCommand );
        Promise<List<T>> promise = Promise.promise ( );
        List<T> list = new ArrayList<> ( );

        getClient ( ccx ).compose ( c -> c.preparedQuery ( sqlCommand )
                                          .mapping ( mapping )
                                          .execute ( parameters ) )
                         .map ( rows -> {
                             for (T t : rows) {
                                 list.add ( t );
                             }
                             promise.complete ( list );
                             return rows;
                         } )
                         .onFailure ( ex -> {
                             log.error ( "Failed to read as list", ex );
                             promise.fail ( ex );
                         } );

        return promise.future ( );
    }

    public Future<Long> count (CommandContext ccx, String sqlCommand) {
        // Null query properties mean the SQL is run as given, with no filters, paging or wrapping
        // applied.
        return count ( ccx, sqlCommand, ArrayTuple.EMPTY, null );
    }

    public Future<Long> count (CommandContext ccx, String sqlCommand, QueryProperties queryProperties) {
        return count ( ccx, sqlCommand, ArrayTuple.EMPTY, queryProperties );
    }

    public Future<Long> count (CommandContext ccx, String sqlCommand, Tuple parameters, QueryProperties queryProperties) {
        log.info ( "Count: " + sqlCommand );

        // The raw SQL is wrapped in a SqlCommand, and wrapSql is false, so the statement is
        // expected to return the count itself in its first column.
        return findOneAndMap ( ccx, createSqlCommand ( sqlCommand ), parameters, row -> row.getLong ( 0 ), queryProperties, false );
    }

    protected <R> Future<R> findOneAndMap (CommandContext ccx, SqlCommand sqlCommand, Tuple parameters, Function<Row, R> mapping) {
        return findOneAndMap ( ccx, sqlCommand, parameters, mapping, null, false );
    }

    /**
     * The query properties are applied only when present. The checked tuple is used both by the
     * helper and for execution, so any parameters the helper appends reach the query.
     */
    protected <R> Future<R> findOneAndMap (CommandContext ccx, SqlCommand sqlCommand, Tuple parameters, Function<Row, R> mapping, QueryProperties queryProperties, boolean wrapSql) {
        PersistenceContext pcx = contextHelper.persistenceContextFor ( ccx );
        Tuple checkedParameters = ensureParametersCanBeAddedWhenNeeded ( parameters, queryProperties );
        return getSqlForClient ( pcx, sqlCommand ).compose ( sql -> {
            if (queryProperties != null) {
                sql = sqlCommandHelper.applyQueryProperties ( sqlCommand, sql, queryProperties, checkedParameters, false, false, wrapSql );
            }
            return findOneAndMap ( pcx, sql, checkedParameters, mapping );
        } );
    }

    /**
     * Parameters are replaced only when properties exist and the tuple is null or empty. A null
     * tuple without properties stays null.
     */
    protected Tuple ensureParametersCanBeAddedWhenNeeded (Tuple parameters, QueryProperties queryProperties) {
        // if a filter must be added and no parameters are transferred
        if (queryProperties != null && (parameters == null || parameters.size ( ) == 0)) {
            // A new tuple per call keeps parameters appended for one query out of any other query.
            parameters = new ArrayTuple ( 0 );
        }
        return parameters;
    }

    protected <R> Future<R> findOneAndMap (CommandContext ccx, String sqlQuery, Tuple parameters, Function<Row, R> mapping) {
        // A null tuple becomes the empty tuple, so queries without placeholders can still execute.
        if (parameters == null) {
            parameters = ArrayTuple.EMPTY;
        }
        // Because acceptNotFound is true, no rows complete the future with null, while more than
        // one row fails it.
        return executePreparedQuery ( ccx, sqlQuery, parameters ).map ( rows -> mapSingle ( rows, mapping, true ) )
                                                                 .onFailure ( ex -> log.error ( "Failed to find one: {}", sqlQuery, ex ) );
    }

    protected <R> Future<R> findExactlyOneAndMap (CommandContext ccx, SqlCommand sqlCommand, Tuple parameters, Function<Row, R> mapping) {
        PersistenceContext pcx = contextHelper.persistenceContextFor ( ccx );

        return getSqlForClient ( pcx, sqlCommand ).compose ( sql -> findExactlyOneAndMap ( pcx, sql, parameters, mapping ) );
    }

    /**
     * Unlike findOneAndMap, this passes the parameters through as they are. Zero rows fail the
     * future with NotFoundException.
     */
    protected <R> Future<R> findExactlyOneAndMap (CommandContext ccx, String sqlQuery, Tuple parameters, Function<Row, R> mapping) {
        return executePreparedQuery ( ccx, sqlQuery, parameters ).map ( rows -> mapSingle ( rows, mapping, false ) )
                                                                 .onFailure ( ex -> log.error ( "Failed to find exactly one: {}", sqlQuery, ex ) );
    }

    /**
     * Rules: a null or empty row set returns null or throws NotFoundException depending on
     * acceptNotFound. Exactly one row is mapped, and more rows throw. Callers invoke this inside
     * map, so any exception becomes a failed future.
     */
    protected <T, R> R mapSingle (RowSet<T> rows, Function<T, R> mapping, boolean acceptNotFound) {
        if (rows == null || rows.size ( ) == 0) {
            if (acceptNotFound) {
                return null;
            } else {
                throw new NotFoundException ( "No rows found" );
            }
        }

        if (rows.size ( ) == 1) {
            T row = rows.iterator ( ).next ( );
            return mapping.apply ( row );
        }

        throw new RuntimeException ( "Found multiple rows" );
    }

    /**
     * Produces a pattern for a LIKE match, for example "abc" becomes "%abc%".
     */
    protected String contains (String substring) {
        return "%" + substring + "%";
    }

    protected SqlCommand createSqlCommand (String sql) {
        return new SqlCommand ( sql );
    }

    /**
     * Several statements are combined into one command, which the Tuple[] overload of
     * executePreparedCommand runs in order with one tuple each.
     */
    protected SqlCommand createSqlCommand (String... sql) {
        return new SqlCommand ( sql );
    }
}
