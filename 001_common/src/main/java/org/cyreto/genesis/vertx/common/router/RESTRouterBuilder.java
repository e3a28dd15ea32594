package org.cyreto.genesis.vertx.common.router;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.openapi.OpenAPIHolder;
import io.vertx.ext.web.openapi.OpenAPILoaderOptions;
import io.vertx.ext.web.openapi.RouterBuilderException;
import io.vertx.json.schema.ValidationException;

import org.cyreto.genesis.vertx.common.controller.RESTController;

public interface RESTRouterBuilder {

    static Future<RESTRouterBuilder> create(Vertx vertx, String url, String contractEndPoint) {
        // Uses default loader options.
        return RESTRouterBuilder.create(vertx, url, contractEndPoint, new OpenAPILoaderOptions());
    }

    /**
     * <p>Create a {@link RESTRouterBuilder} using as contract the OpenAPI descriptor under the URL.</p>
     * <p>Example:</p>
     * <pre>
     * {@code
     * Future<RESTRouterBuilder> future = RESTRouterBuilder.create(vertx, "http://my.classpath/contract.yaml", "/openapi.json");
     * }
     * </pre>
     *
     * @param vertx            vertx instance
     * @param url              the url of the OpenAPI descriptor.
     * @param contractEndPoint the endpoint on the REST server where you'll mount the OpenAPI descriptor. If null, it disables this feature.
     * @param options          options for loading the OpenAPI descriptor
     * @return a future notifying the result
     */
    static Future<RESTRouterBuilder> create(Vertx vertx, String url, String contractEndPoint, OpenAPILoaderOptions options) {
        Promise<RESTRouterBuilder> promise = Promise.promise();

        // A new HTTP client per call, handed to the loader for fetching the contract and closed
        // once it is loaded.
        HttpClient httpClient = vertx.createHttpClient();
        GenesisOpenAPIHolderImpl loader = new GenesisOpenAPIHolderImpl(vertx, httpClient, vertx.fileSystem(), options);

        loader.loadOpenAPI(url)
                .onComplete(ar -> httpClient.close())
                .onFailure(cause -> {
                    // ValidationException means the contract loaded but is invalid; any other
                    // cause is reported as a problem with the file at url.
                    if (cause instanceof ValidationException) {
                        promise.fail(RouterBuilderException.createInvalidSpec(cause));
                    } else {
                        promise.fail(RouterBuilderException.createInvalidSpecFile(url, cause));
                    }
                })
                .map(openapi -> new RESTRouterBuilderImpl(vertx, loader, contractEndPoint))
                .onFailure(cause -> promise.tryFail(RouterBuilderException.createRouterBuilderInstantiationError(cause, url)))
                .onSuccess(promise::complete);

        return promise.future();
    }

    OpenAPIHolder getOpenAPI();

    void addRESTController(RESTController controller);

    Router addRoutesTo(Router router);
}
