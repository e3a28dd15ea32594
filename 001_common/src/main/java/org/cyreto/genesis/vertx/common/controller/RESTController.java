/*
 * Contract for anything that can report its list of REST operations.
 */
package org.cyreto.genesis.vertx.common.controller;

import java.util.List;

import org.cyreto.genesis.vertx.common.router.RESTOperation;

public interface RESTController {

    List<RESTOperation> getRESTOperations();
}
