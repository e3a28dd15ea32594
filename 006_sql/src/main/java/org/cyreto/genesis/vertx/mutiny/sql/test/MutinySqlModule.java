package org.cyreto.genesis.vertx.mutiny.sql.test;

import io.vertx.jdbcclient.JDBCConnectOptions;
import io.vertx.mutiny.core.Vertx;
import io.vertx.mutiny.jdbcclient.JDBCPool;
import io.vertx.mutiny.sqlclient.Pool;
import io.vertx.sqlclient.PoolOptions;

import java.util.concurrent.atomic.AtomicInteger;

import org.cyreto.genesis.impl.DefaultModule;
import org.cyreto.genesis.vertx.mutiny.sql.PersistenceContext;
import org.cyreto.genesis.vertx.mutiny.sql.SchemaContributor;
import org.cyreto.genesis.vertx.mutiny.sql.impl.DefaultSchemaContributor;
import org.cyreto.genesis.vertx.mutiny.sql.jdbc.JdbcPersistenceContext;

/**
 * Module for configuring {@link PersistenceContext} implementations.
 */
public class MutinySqlModule extends DefaultModule
{
    /**
     * Each setting is appended after the database name, separated by semicolons.
     */
    private static final String       DEFAULT_JDBC_PARAMETER = ";" + "MODE=PostgreSQL" + ";"
                                                               + "DATABASE_TO_LOWER=TRUE" + ";" + "DEFAULT_NULL_ORDERING=HIGH";

    private              Vertx                vertx;
    private              String               jdbcUrl;


    /**
     * Consider each embedded database instance as standalone instance, name it with different generated number (key to
     * the database storage). This simulates the way different databases are being interacted.
     */
    private static final AtomicInteger dbInstanceNumber = new AtomicInteger();


    /**
     * Instancing the module.
     */
    public MutinySqlModule()
    {
        // The counter starts at zero, so the first module in the JVM gets
        // "jdbc:h2:mem:testdb1;MODE=PostgreSQL;…" and the second gets testdb2, each a separate
        // in-memory database.
        this.jdbcUrl = "jdbc:h2:mem:testdb" + dbInstanceNumber.incrementAndGet() + DEFAULT_JDBC_PARAMETER;
    }

    /**
     * Instancing the module.
     */
    public MutinySqlModule( final String jdbcUrl )
    {
        // The counter advances here too, so later default-constructed modules still get unused
        // database numbers.
        dbInstanceNumber.incrementAndGet();
        this.jdbcUrl = jdbcUrl;
    }

    @Override
    public void configure()
    {
        super.configure();

        // The Vertx instance must be created and stored before the pool, because
        // createConnectionPool reads it through getVertx().
        this.vertx = createVertx();
        bind( Vertx.class ).toInstance( vertx );

        final Pool pool = createConnectionPool();

        // A subclass returning null leaves Pool unbound.
        if( pool != null )
        {
            bind( Pool.class ).toInstance( pool );
        }

        bind( PersistenceContext.class ).to( JdbcPersistenceContext.class );
        bind( SchemaContributor.class ).to( DefaultSchemaContributor.class );
    }

    /**
     * Override for non-standard vertx instance
     */
    protected Vertx createVertx()
    {
        return Vertx.vertx();
    }

    /**
     * Template method for constructing and configuring the connection pool.
     * An instance of {@link Pool} will be bound when this method returns non null.
     */
    protected Pool createConnectionPool()
    {
        return JDBCPool.pool( getVertx(), createJDBCConnectOptions(), createPoolOptions() );
    }

    /**
     * Template method for customizing the {@link JDBCConnectOptions}.
     */
    protected JDBCConnectOptions createJDBCConnectOptions()
    {
        return new JDBCConnectOptions().setJdbcUrl( getJdbcUrl() ).setUser( "sa" ).setPassword( "" );
    }

    /**
     * Template method for customizing the {@link PoolOptions}.
     */
    protected PoolOptions createPoolOptions()
    {
        return new PoolOptions().setMaxSize( 16 );
    }


    protected String getJdbcUrl()
    {
        return jdbcUrl;
    }

    /**
     * Returns null until configure() has run.
     */
    public Vertx getVertx()
    {
        return vertx;
    }
}
