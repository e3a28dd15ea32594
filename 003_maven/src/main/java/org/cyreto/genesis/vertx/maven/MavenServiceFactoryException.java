/*
 * Unchecked exception, since it extends IllegalArgumentException, used to report failures
 * resolving or inspecting Maven-provided services.
 */
package org.cyreto.genesis.vertx.maven;

public class MavenServiceFactoryException extends IllegalArgumentException {

   private static final long serialVersionUID = 4564621722027238481L;

   public MavenServiceFactoryException(String msg) {
      super(msg);
   }

   public MavenServiceFactoryException(Throwable ex) {
      super(ex);
   }

   public MavenServiceFactoryException(String msg, Throwable ex) {
      super(msg, ex);
   }
}
