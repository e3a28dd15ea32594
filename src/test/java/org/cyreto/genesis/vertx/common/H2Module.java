package org.cyreto.genesis.vertx.common;

import com.google.inject.name.Names;
import io.vertx.core.Vertx;
import io.vertx.jdbcclient.JDBCConnectOptions;
import io.vertx.jdbcclient.JDBCPool;
import io.vertx.sqlclient.Pool;
import io.vertx.sqlclient.PoolOptions;

import java.util.concurrent.atomic.AtomicInteger;

import org.cyreto.genesis.impl.DefaultModule;

/**
 * What an application binds for 001_common: Vertx, a core Pool (H2 in PostgreSQL mode, its own
 * database per module) and whether that pool needs '?' markers.
 */
public class H2Module extends DefaultModule {

    private static final AtomicInteger dbNumber = new AtomicInteger();

    public final Vertx vertx = Vertx.vertx();

    public final Pool pool = JDBCPool.pool(vertx,
            new JDBCConnectOptions().setJdbcUrl("jdbc:h2:mem:common" + dbNumber.incrementAndGet()
                    + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1").setUser("sa").setPassword(""),
            new PoolOptions().setMaxSize(4));

    @Override
    public void configure() {
        super.configure();
        bind(Vertx.class).toInstance(vertx);
        bind(Pool.class).toInstance(pool);
        bind(Boolean.class).annotatedWith(Names.named("defaultPoolIsJdbc")).toInstance(false);
    }
}
