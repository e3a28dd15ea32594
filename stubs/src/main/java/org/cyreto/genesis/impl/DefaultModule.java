/*
 * Stand-in for the dependency injection container's default module, which cannot be had: a Guice
 * module whose configure() is public, so that modules extending it call super.configure().
 */
package org.cyreto.genesis.impl;

import com.google.inject.AbstractModule;

public class DefaultModule extends AbstractModule {

    @Override
    public void configure() {
    }
}
