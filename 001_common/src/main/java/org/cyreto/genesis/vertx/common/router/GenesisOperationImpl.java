package org.cyreto.genesis.vertx.common.router;

import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.pointer.JsonPointer;
import io.vertx.ext.web.openapi.OpenAPIHolder;
import io.vertx.ext.web.openapi.impl.OperationImpl;

import java.net.URI;
import java.util.Map;

/**
 * Constructible subclass of OperationImpl for the router. The parameters map is keyed by each
 * parameter's JsonPointer.
 */
public class GenesisOperationImpl extends OperationImpl {

    /**
     * Create an operation
     *
     * @param operationId  operation Id
     * @param method       http method
     * @param path         path inside openapi.json
     * @param operation    operation JSON from openapi.json
     * @param pathItem     JSON path item from openapi.json
     * @param initialScope initial JSON scope to resolve resolvable components
     * @param holder       the openapi holder
     */
    public GenesisOperationImpl(String operationId, HttpMethod method, String path, JsonObject operation, JsonObject pathItem, URI initialScope, OpenAPIHolder holder) {
        super(operationId, method, path, operation, pathItem, initialScope, holder);
    }

    /**
     * Delegates unchanged; declared public here so router code can read the parameters.
     */
    @Override
    public Map<JsonPointer, JsonObject> getParameters() {
        return super.getParameters();
    }
}
