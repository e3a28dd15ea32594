package org.cyreto.genesis.vertx.maven;

import io.vertx.core.json.JsonObject;

import java.net.URLClassLoader;

/**
 * What the deployments of one Maven artifact share: its class loader, main verticle and the
 * deployment options of its service descriptor, with the number of live deployments using them.
 */
public class MavenServiceOptions {

   private final byte[] checksum;
   private final String mainVerticleName;
   private final URLClassLoader urlClassLoader;
   private final JsonObject deploymentOptions;
   private int usage;

   public MavenServiceOptions(byte[] checksum, String mainVerticleName, URLClassLoader urlClassLoader, JsonObject deploymentOptions) {
      this.checksum = checksum;
      this.mainVerticleName = mainVerticleName;
      this.urlClassLoader = urlClassLoader;
      this.deploymentOptions = deploymentOptions;
   }

   public byte[] getChecksum() {
      return checksum;
   }

   public String getMainVerticleName() {
      return mainVerticleName;
   }

   public URLClassLoader getUrlClassLoader() {
      return urlClassLoader;
   }

   public JsonObject getDeploymentOptions() {
      return deploymentOptions;
   }

   /**
    * Called under the factory's lock on its options map, as is decrementAndGetUsage.
    */
   public void incrementUsage() {
      usage++;
   }

   public int decrementAndGetUsage() {
      return --usage;
   }
}
