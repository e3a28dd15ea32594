/*
 * Subclass of the Vert.x OpenAPI holder that only adds a public accessor for its initial scope.
 * The router builder passes that scope into every operation it creates from the loaded contract.
 */
package org.cyreto.genesis.vertx.common.router;

import io.vertx.core.Vertx;
import io.vertx.core.file.FileSystem;
import io.vertx.core.http.HttpClient;
import io.vertx.ext.web.openapi.OpenAPILoaderOptions;
import io.vertx.ext.web.openapi.impl.OpenAPIHolderImpl;

import java.net.URI;

public class GenesisOpenAPIHolderImpl extends OpenAPIHolderImpl {

    public GenesisOpenAPIHolderImpl(Vertx vertx, HttpClient client, FileSystem fs, OpenAPILoaderOptions options) {
        super(vertx, client, fs, options);
    }

    // Exposes the initial scope, which is not accessible outside the holder implementation
    public URI getGenesisInitialScope(){
        return getInitialScope();
    }
}
