/*
 * Pairs a controller's REST operation with the contract operation of the same id, so the router
 * builder can group both under one Vert.x path before sorting and registering routes.
 */
package org.cyreto.genesis.vertx.common.router;

public class OperationMapping {

    private RESTOperation restOperation;
    private GenesisOperationImpl genesisOperation;

    public RESTOperation getRestOperation() {
        return restOperation;
    }

    public void setRestOperation(RESTOperation restOperation) {
        this.restOperation = restOperation;
    }

    public GenesisOperationImpl getGenesisOperation() {
        return genesisOperation;
    }

    public void setGenesisOperation(GenesisOperationImpl genesisOperation) {
        this.genesisOperation = genesisOperation;
    }
}
