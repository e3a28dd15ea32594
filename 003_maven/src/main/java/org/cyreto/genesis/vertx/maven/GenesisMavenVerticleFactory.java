/*
 * Deploys verticles whose code comes from Maven artifacts, under identifiers with the
 * genesis-maven prefix. In createVerticle, a blocking worker resolves the coordinates and picks
 * the main verticle name from the jar manifest or from a JSON descriptor. Each launch gets a
 * wrapper verticle that deploys the real verticle through an isolated URLClassLoader. Wrappers
 * whose artifact jar has the same content share one MavenServiceOptions entry in a map keyed by
 * the jar's digest, and the entry keeps a usage count. When the count drops to zero on stop or
 * failed start, the entry is removed and its class loader is closed.
 */
package org.cyreto.genesis.vertx.maven;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Promise;
import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.impl.logging.Logger;
import io.vertx.core.impl.logging.LoggerFactory;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;
import io.vertx.core.spi.VerticleFactory;
import io.vertx.maven.MavenCoords;
import io.vertx.maven.MavenVerticleFactory;
import io.vertx.maven.Resolver;
import io.vertx.maven.ResolverOptions;
import io.vertx.maven.resolver.ResolutionOptions;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.eclipse.aether.artifact.Artifact;

/**
 * The {@link GenesisMavenVerticleFactory} is responsible for deploying and
 * undeploying modules from a Maven repository.
 */
public class GenesisMavenVerticleFactory extends MavenVerticleFactory {

   private static final Logger log = LoggerFactory.getLogger(GenesisMavenVerticleFactory.class);

   private static final String PREFIX = "genesis-maven";

   /**
    * Keyed by the artifact jar's MD5 digest wrapped in a ByteBuffer, because byte arrays hash by
    * identity while ByteBuffer compares content. Every read and write holds this map's own
    * monitor.
    */
   private Map<ByteBuffer, MavenServiceOptions> serviceOptionsMap = new HashMap<>();

   /**
    * Set in init, so createVerticle and the wrapper verticles depend on init having run first.
    */
   private Vertx vertx;

   static {
      // Copied into the system property only when the variable is set and not empty, and it runs
      // once when the class loads, before any instance exists.
      String remoteRepositoriesEnv = System.getenv("MAVEN_REMOTE_REPOS");
      if (remoteRepositoriesEnv != null && !remoteRepositoriesEnv.isEmpty()) {
         System.setProperty("vertx.maven.remoteRepos", remoteRepositoriesEnv);
      }
   }

   public GenesisMavenVerticleFactory() { }

   public GenesisMavenVerticleFactory(ResolverOptions options) {
      this(Resolver.create(options));
   }

   public GenesisMavenVerticleFactory(Resolver resolver) {
      super(resolver);
   }

   @Override
   public void init(Vertx vertx) {
      super.init(vertx);
      this.vertx = vertx;
      log.info("Init " + this.getClass().getCanonicalName());
   }

   @Override
   public String prefix() {
      return PREFIX;
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * io.vertx.core.spi.VerticleFactory#createVerticle(java.lang.String,
    * io.vertx.core.DeploymentOptions, java.lang.ClassLoader,
    * io.vertx.core.Promise)
    */
   @Override
   public void createVerticle(String verticleName, DeploymentOptions deploymentOptions, ClassLoader classLoader, Promise<Callable<Verticle>> promise) {
      log.info("Create verticle " + verticleName);
      // Resolution, hashing and jar reading block on I/O, so they run on a worker; passing false
      // lets several deployments run in parallel rather than queued in order.
      vertx.<Callable<Verticle>>executeBlocking(executionPromise -> {
         try {
            String identifierNoPrefix = VerticleFactory.removePrefix(verticleName);
            String coordsString = identifierNoPrefix;
            String serviceName = null;
            // The last "::" splits coordinates from a service name, e.g. "com.acme:svc:1.0::mysvc"
            // gives coordinates "com.acme:svc:1.0" and descriptor "mysvc.json"; without "::" the
            // name is null and the manifest is used.
            int pos = identifierNoPrefix.lastIndexOf("::");
            if (pos != -1) {
               coordsString = identifierNoPrefix.substring(0, pos);
               serviceName = identifierNoPrefix.substring(pos + 2);
            }

            MavenServiceOptions serviceOptions = createServiceOptions(coordsString, identifierNoPrefix, serviceName, classLoader);

            DeploymentOptions effectiveDeploymentOptions = createDeploymentOptionsWithClassLoader(deploymentOptions, serviceOptions);

            AbstractVerticle wrapperVerticle = createWrapperVerticle(serviceOptions.getMainVerticleName(), serviceOptions, effectiveDeploymentOptions);

            executionPromise.complete(() -> wrapperVerticle);

         }
         catch (Exception e) {
            log.error(e);
            // Errors pass through findRootMavenServiceFactoryException so the deployer sees the
            // innermost message in a chain of this exception type.
            Throwable cause = findRootMavenServiceFactoryException(e);
            executionPromise.fail(cause);
         }
      }, false, ar -> {
         if (ar.succeeded()) {
            log.info("Successfully deployed " + prefix() + " verticle" + verticleName);
            promise.complete(ar.result());
         } else {
            log.error("Failed to deploy " + prefix() + " verticle" + verticleName, ar.cause());
            promise.fail(ar.cause());
         }
      });
   }

   /**
    * Only when descriptor options exist are they merged over a copy of the caller's options, with
    * descriptor fields winning; otherwise the caller's own object gets the class loader set on it
    * directly.
    */
   private DeploymentOptions createDeploymentOptionsWithClassLoader(DeploymentOptions deploymentOptions, MavenServiceOptions serviceOptions)
   {
      DeploymentOptions effectiveDeploymentOptions = null;
      if (serviceOptions.getDeploymentOptions() != null) {
         JsonObject mergedDeploymentOptions = deploymentOptions.toJson();
         mergedDeploymentOptions.mergeIn(serviceOptions.getDeploymentOptions());

         effectiveDeploymentOptions = new DeploymentOptions(mergedDeploymentOptions);
      } else {
         effectiveDeploymentOptions = deploymentOptions;
      }

      effectiveDeploymentOptions.setClassLoader(serviceOptions.getUrlClassLoader());
      return effectiveDeploymentOptions;
   }

   /**
    * Descends while the cause is a MavenServiceFactoryException, e.g. "Failed to read x.json"
    * caused by "Cannot find service descriptor file x.json" returns the latter; a top exception
    * whose cause is another type is returned as is.
    */
   protected Throwable findRootMavenServiceFactoryException(Throwable ex) {
      if (ex.getCause() instanceof MavenServiceFactoryException) {
         return findRootMavenServiceFactoryException(ex.getCause());
      }
      return ex;
   }

   protected JsonObject getServiceDescriptor(ClassLoader classLoader, String serviceName) {
      String descriptorFile = serviceName + ".json";

      // The descriptor is looked up through the artifact class loader, so it must sit at the root
      // of a resolved jar or its parent's classpath.
      try (InputStream is = classLoader.getResourceAsStream(descriptorFile);) {

         if (is == null) {
            throw new MavenServiceFactoryException("Cannot find service descriptor file " + descriptorFile + " on classpath");
         }
         return readDescriptor(is, descriptorFile);
      }
      catch (Exception e) {
         // This wraps every failure, including the not-found exception above and the
         // IllegalArgumentExceptions from readDescriptor, which is why the root search matters.
         throw new MavenServiceFactoryException("Failed to read " + descriptorFile, e);
      }
   }

   protected JsonObject readDescriptor(InputStream is, String descriptorFileName) {
      // The "\A" delimiter makes the whole stream a single token; an empty stream has no token, so
      // next throws NoSuchElementException.
      try (Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A")) {
         String conf = scanner.next();
         return new JsonObject(conf);

      }
      catch (NoSuchElementException e) {
         throw new IllegalArgumentException(descriptorFileName + " is empty");
      }
      catch (DecodeException e) {
         throw new IllegalArgumentException(descriptorFileName + " contains invalid json");
      }
   }

   protected MavenServiceOptions createServiceOptions(String coordsString, String identifierNoPrefix, String serviceName, ClassLoader classLoader) {

      MavenCoords coords = new MavenCoords(coordsString);
      // Coordinates without a version are rejected before any resolution is attempted.
      if (coords.version() == null) {
         throw new IllegalArgumentException("Invalid service identifier, missing version: " + coordsString);
      }

      List<Artifact> artifacts = resolveArtifacts(coordsString);

      MavenServiceOptions serviceOptions = null;
      for (Artifact result : artifacts) {
         // The resolved list includes dependencies, so only the artifact whose group and artifact
         // id match the coordinates supplies the jar to hash and inspect; if none matches, the
         // result stays null.
         if (result.getGroupId().equals(coords.owner()) && result.getArtifactId().equals(coords.serviceName())) {
            File file = result.getFile();
            byte[] checksum = checksumOf(file);

            synchronized (serviceOptionsMap) {
               //Ensure that only one Service options object get created for a specific maven artifact. 
               //We don't need to create multiple ServiceOptions objects that reference the same class loader.
               serviceOptions = serviceOptionsMap.computeIfAbsent(ByteBuffer.wrap(checksum), c -> {

                  // The loader is built only on a miss, and it covers all resolved artifacts, not
                  // just the matched jar.
                  URLClassLoader urlClassLoader = createClassLoader(artifacts, classLoader);
                  log.info("Register maven service: " + coordsString);
                  return createServiceOptions(urlClassLoader, file, checksum, identifierNoPrefix, serviceName);
               });

               serviceOptions.incrementUsage();
            }
         }
      }

      return serviceOptions;
   }

   /**
    * With no service name the main class comes from the jar manifest and deployment options stay
    * null; with one, the descriptor's main field is required and options default to an empty
    * object.
    */
   protected MavenServiceOptions createServiceOptions(URLClassLoader urlClassLoader, File file, byte[] checksum, String identifierNoPrefix, String serviceName) {
      JsonObject deploymentOptions = null;

      String mainVerticleClassName;
      if (serviceName == null) {
         mainVerticleClassName = getMainVerticleNameFromManifest(file, identifierNoPrefix);
      } else {
         JsonObject descriptor = getServiceDescriptor(urlClassLoader, serviceName);
         if (descriptor == null) {
            throw new MavenServiceFactoryException("Cannot find service descriptor file " + serviceName + ".json");
         }
         mainVerticleClassName = descriptor.getString("main");
         if (mainVerticleClassName == null) {
            throw new MavenServiceFactoryException(serviceName + ".json does not contain a main field");
         }
         deploymentOptions = descriptor.getJsonObject("options", new JsonObject());

      }
      log.info("Create service options: " + mainVerticleClassName);
      return new MavenServiceOptions(checksum, mainVerticleClassName, urlClassLoader, deploymentOptions);
   }

   protected List<Artifact> resolveArtifacts(String coordsString) {
      try {
         // The resolver's NullPointerException is turned into a message about an unreachable
         // module or repository.
         return getResolver().resolve(coordsString, new ResolutionOptions());
      }
      catch (NullPointerException e) {
         throw new MavenServiceFactoryException("Cannot find module " + coordsString + ". Maybe repository URL is invalid?");
      }
   }

   protected String getMainVerticleNameFromManifest(File file, String identifierNoPrefix) {
      try (JarFile jarFile = new JarFile(file)) {
         String serviceIdentifier = null;
         final Manifest manifest = jarFile.getManifest();
         if (manifest != null) {
            // Both missing-manifest and missing-attribute cases throw IllegalStateException, which
            // the catch below rewraps as "Invalid service identifier".
            serviceIdentifier = (String) manifest.getMainAttributes().get(new Attributes.Name("Main-Verticle"));
            if (serviceIdentifier == null) {
               throw new IllegalStateException("Failed to get name of 'Main-Verticle' in manifest " + identifierNoPrefix);
            }
         } else {
            throw new IllegalStateException("Invalid service identifier, missing 'Main-Verticle' attribute: " + identifierNoPrefix);
         }
         return serviceIdentifier;
      }
      catch (Exception ex) {
         throw new MavenServiceFactoryException("Invalid service identifier", ex);
      }

   }

   /**
    * One file URL per resolved artifact; classes not found there are looked up through the
    * caller's class loader as parent.
    */
   protected URLClassLoader createClassLoader(List<Artifact> artifacts, ClassLoader parentClassLoader) {
      List<String> classpath = artifacts.stream().map(res -> res.getFile().getAbsolutePath()).collect(Collectors.toList());
      URL[] urls = new URL[classpath.size()];
      int index = 0;
      for (String pathElement : classpath) {
         File classpathFile = new File(pathElement);
         try {
            URL url = classpathFile.toURI().toURL();
            urls[index++] = url;
         }
         catch (MalformedURLException e) {
            throw new IllegalStateException(e);
         }
      }
      return new URLClassLoader(urls, parentClassLoader);
   }


   protected byte[] checksumOf(File file) {
      try {
         // The digest is used only as an identity for jar content, so two coordinates pointing to
         // byte-identical jars share one class loader.
         MessageDigest md = MessageDigest.getInstance("MD5");
         computeDigest(file, md);
         return md.digest();
      }
      catch (Exception e) {
         throw new MavenServiceFactoryException("Failed to get checksum of file: " + file.getAbsolutePath(), e);
      }
   }

   protected void computeDigest(File file, MessageDigest md) {
      byte[] buffer = new byte[1024];

      try (InputStream is = Files.newInputStream(file.toPath());
           DigestInputStream dis = new DigestInputStream(is, md)) {
         while(dis.read(buffer) > 0);
      }
      catch (Exception e) {
         throw new MavenServiceFactoryException("Failed to compute digest of file: " + file.getAbsolutePath(), e);
      }
   }

   /**
    * The returned verticle is what Vert.x deploys under the genesis-maven identifier; the real
    * verticle becomes a separate deployment started from it.
    */
   protected AbstractVerticle createWrapperVerticle(String fullQualifiedVerticleName, MavenServiceOptions serviceOptions, DeploymentOptions deploymentOptions) {

      return new AbstractVerticle() {
         @Override
         public void start(Promise<Void> startPromise) {

            // An empty config is needed so the merge below has a target object.
            if (deploymentOptions.getConfig() == null) {
               deploymentOptions.setConfig(new JsonObject());
            }

            //Merge config of wrapper verticle with config of target verticle
            deploymentOptions.getConfig().mergeIn(context.config());

            // Deploying by name with the options' class loader makes Vert.x load the main class
            // from the artifact class loader.
            vertx.deployVerticle(fullQualifiedVerticleName, deploymentOptions)
                  .onSuccess(deploymentId -> {
                     log.info("Successfully deployed verticle: " + serviceOptions.getMainVerticleName());
                  })
                  .<Void>mapEmpty()
                  // A wrapper whose start fails is never stopped, so it gives its usage back here.
                  .onFailure(ex -> removeDeployment())
                  .onComplete(startPromise);
         }

         @Override
         public void stop(Promise<Void> stopPromise) {
            // Stopping the wrapper only gives back its usage; it does not undeploy the inner
            // verticle itself.
            removeDeployment();
            stopPromise.complete();
         }

         protected void removeDeployment() {
            log.info("Successfully undeployed verticle: " + serviceOptions.getMainVerticleName());
            synchronized (serviceOptionsMap) {
               // Only the holder that takes the count to zero removes the map entry and closes the
               // loader; others leave both in place for remaining wrappers.
               if (serviceOptions.decrementAndGetUsage() == 0) {
                  //When there are no deployed verticles left we can safely remove classloader and other resources.
                  serviceOptionsMap.remove(ByteBuffer.wrap(serviceOptions.getChecksum()));
                  try {
                     serviceOptions.getUrlClassLoader().close();
                  } catch (Exception e) {
                     log.error("Failed to close classloader for verticle: " + serviceOptions.getMainVerticleName());
                  e.printStackTrace();
                  }
                  log.info("Unregister verticle: " + serviceOptions.getMainVerticleName());
               }
            }
         }
      };
   }
}
