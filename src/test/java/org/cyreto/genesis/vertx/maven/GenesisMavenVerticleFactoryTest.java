/*
 * At startup, builds a small Maven repository on disk and points the vertx.maven system properties
 * at it. It compiles two verticle classes and packs them into a jar together with a manifest that
 * names a main verticle and a JSON service descriptor, then writes a POM. The tests deploy
 * verticles by a genesis-maven identifier. The verticle hands back its class and config by storing
 * them in a system property keyed by the config's id, and deploy() removes that entry and returns
 * it with the deployment id.
 */
package org.cyreto.genesis.vertx.maven;

import static org.junit.jupiter.api.Assertions.*;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.jar.*;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class GenesisMavenVerticleFactoryTest {
   /**
    * After the prefix come group, artifact and version.
    */
   static final String ID = "genesis-maven:maventest:app:1.0";
   static Vertx vertx;

   @BeforeAll
   static void setUp(@TempDir Path dir) throws Exception {
      Path src = Files.createDirectories(dir.resolve("maventest")), repo = dir.resolve("repo"), art = Files.createDirectories(repo.resolve("maventest/app/1.0"));
      // The class is loaded by another class loader, so A reports its class and config through a
      // global system property keyed by its configured id.
      Files.writeString(src.resolve("A.java"), "package maventest; public class A extends io.vertx.core.AbstractVerticle { public void start() { System.getProperties().put(config().getString(\"id\"), new Object[]{getClass(), config()}); } }");
      Files.writeString(src.resolve("B.java"), "package maventest; public class B extends A {}");
      String cp = Path.of(Vertx.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
      // Without -d, javac writes the class files next to the sources under dir/maventest, and the
      // jar loop reads them from there.
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, src + "/A.java", src + "/B.java"));
      Manifest mf = new Manifest();
      mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      mf.getMainAttributes().putValue("Main-Verticle", "maventest.A");
      try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(art.resolve("app-1.0.jar")), mf)) {
         for (String n : new String[] {"maventest/A.class", "maventest/B.class", "svc.json"}) {
            jar.putNextEntry(new JarEntry(n));
            // The descriptor names B as its main and carries the config x: 1.
            jar.write(n.endsWith("json") ? "{\"main\":\"maventest.B\",\"options\":{\"config\":{\"x\":1}}}".getBytes() : Files.readAllBytes(dir.resolve(n)));
         }
      }
      Files.writeString(art.resolve("app-1.0.pom"), "<project><modelVersion>4.0.0</modelVersion><groupId>maventest</groupId><artifactId>app</artifactId><version>1.0</version></project>");
      System.setProperty("vertx.maven.localRepo", repo.toString());
      // The remote repository list points to an empty local directory.
      System.setProperty("vertx.maven.remoteRepos", Files.createDirectories(dir.resolve("remote")).toUri().toString());
      vertx = Vertx.vertx();
   }

   @AfterAll
   static void tearDown() throws Exception {
      // The properties are cleared so that later tests in the same JVM do not see them.
      System.clearProperty("vertx.maven.localRepo");
      System.clearProperty("vertx.maven.remoteRepos");
      await(vertx.close());
   }

   static <T> T await(Future<T> f) throws Exception {
      return f.toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
   }

   static Object[] deploy(String id, String key) throws Exception {
      // Each call uses its own key, and the entry is removed once read, so results from one
      // deployment cannot leak into the next.
      String d = await(vertx.deployVerticle(id, new DeploymentOptions().setConfig(new JsonObject().put("id", key))));
      Object[] r = (Object[]) System.getProperties().remove(key);
      return new Object[] {d, r[0], r[1]};
   }

   @Test
   void manifestVerticleSharesOneLoaderUntilLastUndeploy() throws Exception {
      Object[] a = deploy(ID, "a"), b = deploy(ID, "b");
      Class<?> c = (Class<?>) a[1];
      assertEquals("maventest.A", c.getName());
      // Both deployments got the same Class object, so they share one class loader.
      assertSame(c, b[1]);
      URLClassLoader cl = (URLClassLoader) c.getClassLoader();
      await(vertx.undeploy((String) a[0]));
      // One deployment still remains, so the loader still finds resources.
      assertNotNull(cl.getResource("maventest/B.class"));
      await(vertx.undeploy((String) b[0]));
      // After the last undeploy the loader finds nothing, which is how a closed URLClassLoader
      // behaves.
      assertNull(cl.getResource("maventest/B.class"));
   }

   @Test
   void descriptorMainWithItsOptions() throws Exception {
      // The ::svc suffix selects svc.json, whose main is B.
      Object[] s = deploy(ID + "::svc", "s");
      assertEquals("maventest.B", ((Class<?>) s[1]).getName());
      // The descriptor's config and the deployment's id are merged into one config.
      assertEquals(new JsonObject().put("x", 1).put("id", "s"), s[2]);
      await(vertx.undeploy((String) s[0]));
   }

   @Test
   void refusals() {
      // An identifier without a version is refused, and so is a descriptor name that has no
      // matching file.
      assertTrue(assertThrows(ExecutionException.class, () -> deploy("genesis-maven:maventest:app", "v")).getCause().getMessage().contains("missing version"));
      assertTrue(assertThrows(ExecutionException.class, () -> deploy(ID + "::nosuch", "n")).getCause().getMessage().contains("nosuch.json"));
   }
}
