/*
 * Builds Vert.x routes from a loaded OpenAPI contract and a set of controllers. The constructor
 * indexes every contract operation by operationId. addRoutesTo matches each controller operation
 * to a contract operation by id and groups the matches by converted path. It then sorts those
 * paths and registers an HTTP route and an event bus consumer for each. Controller operations
 * whose id is missing from the contract are logged and get no route. With a contract endpoint set,
 * the contract and a static UI under it are served too.
 */
package org.cyreto.genesis.vertx.common.router;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.StaticHandler;
import io.vertx.ext.web.openapi.OpenAPIHolder;
import io.vertx.ext.web.openapi.impl.ContractEndpointHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.cyreto.genesis.vertx.common.controller.RESTController;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RESTRouterBuilderImpl implements RESTRouterBuilder {

    private static final Logger log = LoggerFactory.getLogger(RESTRouterBuilderImpl.class);

    private final Vertx vertx;
    private final String contractEndPoint;
    private final GenesisOpenAPIHolderImpl openapi;
    /**
     * operationId to contract operation, in contract order; a repeated id keeps the later
     * operation, and an operation without operationId is stored under a null key.
     */
    private Map<String, GenesisOperationImpl> operations;
    /**
     * A controller added twice counts once; iteration order is not fixed, but it only affects
     * order among operations sharing one path.
     */
    private Set<RESTController> restControllers = new HashSet<>();

    public RESTRouterBuilderImpl(Vertx vertx, GenesisOpenAPIHolderImpl openapi, String contractEndPoint) {
        this.vertx = vertx;
        this.contractEndPoint = contractEndPoint;
        this.openapi = openapi;
        initializeOperations();
    }

    protected void initializeOperations() {

        // The null check makes repeated calls no-ops, so the index is built once per builder.
        if (this.operations == null) {
            this.operations = new LinkedHashMap<>();

            openapi.solveIfNeeded(openapi.getOpenAPI().getJsonObject("paths"))
                    .forEach(pathEntry -> {
                        if (pathEntry.getKey().startsWith("x-")) {
                            return; // specification extensions are not paths
                        }
                        JsonObject pathModel = openapi.solveIfNeeded((JsonObject) pathEntry.getValue());

                        // Only these eight keys are treated as operations; other path item keys
                        // such as "parameters" are ignored.
                        Stream.of("get", "put", "post", "delete", "options", "head", "patch", "trace")
                                .filter(pathModel::containsKey)
                                .forEach(verb -> {
                                    JsonObject operationModel = openapi.solveIfNeeded(pathModel.getJsonObject(verb));
                                    String operationId = operationModel.getString("operationId");
                                    this.operations.put(
                                            operationId,
                                            new GenesisOperationImpl(operationId, HttpMethod.valueOf(verb.toUpperCase()), pathEntry.getKey(), operationModel,
                                                    pathModel, openapi.getGenesisInitialScope(), openapi)
                                    );
                                });
                    });
        }
    }

    @Override
    public OpenAPIHolder getOpenAPI() {
        return openapi;
    }

    @Override
    public void addRESTController(RESTController controller) {
        restControllers.add(controller);
    }

    @Override
    public Router addRoutesTo(Router router) {
        // The paths of all controllers are sorted together, so a literal path comes before a
        // parameter path whichever controller owns it.
        Map<String, List<OperationMapping>> operationsMap = new LinkedHashMap<>();
        // Contract operations no controller asks for are simply never routed.
        for (RESTController controller : restControllers) {
            for (RESTOperation controllerOperation : controller.getRESTOperations()) {
                GenesisOperationImpl operation = operations.get(controllerOperation.getOperationId());
                if (operation != null) {
                    addOperationMapping(operationsMap, operation, controllerOperation);
                } else {
                    log.error("REST Operation with id '{}' not routed", controllerOperation.getOperationId());
                }
            }
        }
        List<String> operationPaths = new ArrayList<>(operationsMap.keySet());
        sortPaths(operationPaths);
        addSortedPaths(router, operationPaths, operationsMap);
        if (this.contractEndPoint != null) {
            // With contractEndPoint "/openapi.json" the UI matches "/openapi.json/ui*" and files
            // come from the web root "openapi.json/ui", with the leading slash dropped by
            // substring.
            String swaggerUiEndpoint = this.contractEndPoint + "/ui";
            router.get(swaggerUiEndpoint + "*").handler(StaticHandler.create(swaggerUiEndpoint.substring(1)));
            router.get(this.contractEndPoint).handler(ContractEndpointHandler.create(openapi));
        }

        return router;
    }

    protected void addOperationMapping(Map<String, List<OperationMapping>> operationsMap, GenesisOperationImpl operation, RESTOperation controllerOperation) {
        OperationMapping operationMapping = new OperationMapping();
        operationMapping.setGenesisOperation(operation);
        operationMapping.setRestOperation(controllerOperation);
        String vertxPath = composeVertxPath(operation);
        // Operations on the same path with different methods share one list, so they stay together
        // after sorting.
        List<OperationMapping> genesisOperations = operationsMap.computeIfAbsent(vertxPath, p -> new ArrayList<>());
        genesisOperations.add(operationMapping);
    }

    protected void sortPaths(List<String> operationPaths) {
        // Sort reverse lexicographically.
        // This guarantees that "/orders/invoice" comes before "/orders/{id}".
        // It does the same across segments, e.g. "/{pathSegment}/literal" comes before "/{pathSegment}/{id}".
        operationPaths.sort((s1, s2) -> s2.compareTo(s1));
    }

    protected void addSortedPaths(Router router, List<String> operationPaths, Map<String, List<OperationMapping>> operationsMap) {
        for (String vertxPath : operationPaths) {
            List<OperationMapping> operationMappings = operationsMap.get(vertxPath);
            for (OperationMapping operationMapping : operationMappings) {
                GenesisOperationImpl operation = operationMapping.getGenesisOperation();
                RESTOperation controllerOperation = operationMapping.getRestOperation();
                addHttpRoute(router, vertxPath, operation, controllerOperation);
                // The consumer listens on the operationId as address, independent of the path; one
                // operation mapped by two controllers gets two consumers on one address.
                addEventBusRoute(vertxPath, operation, controllerOperation);
                log.info("Route added for '{}': method={}, path={}", controllerOperation.getOperationId(), operation.getHttpMethod(), vertxPath);
            }
        }
    }

    /**
     * For example "/orders/{id}/items" becomes "/orders/:id/items".
     */
    protected String composeVertxPath(GenesisOperationImpl operation) {
        // Transform OpenAPI path style into Vert.x web path style
        return operation.getOpenAPIPath()
                .replace('{', ':')
                .replace("}", ""); // this trick even works for complex path paths
    }

    protected void addHttpRoute(Router router, String vertxPath, GenesisOperationImpl operation, RESTOperation controllerOperation) {
        router
                .route(operation.getHttpMethod(), vertxPath)
                .handler(controllerOperation.getHttpHandler());
    }

    protected void addEventBusRoute(String vertxPath, GenesisOperationImpl operation, RESTOperation controllerOperation) {
        vertx.eventBus().consumer(operation.getOperationId())
                .handler(controllerOperation.getEventBusHandler());
    }
}
