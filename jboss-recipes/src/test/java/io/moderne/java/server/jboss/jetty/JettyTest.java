/*
 * Tests the Jetty migration recipes, which generate per-module files next to JBoss descriptors.
 * One recipe creates a WEB-INF/jetty-env.xml and another a JettyServer Java source. An xml(null,
 * ...) entry declares a file the recipe is expected to create. A module is skipped when the target
 * file already exists, and generated sources are checked through the changeset paths and printed
 * text.
 */
package io.moderne.java.server.jboss.jetty;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.test.RewriteTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.xml.Assertions.xml;

class JettyTest implements RewriteTest {

    /**
     * Builds the expected jetty-env.xml text, with the context path put into its only %s
     * placeholder. For example, "/shop" gives <Set name="contextPath">/shop</Set>.
     */
    static String jettyEnv(String contextPath) {
        return """
          <?xml version="1.0" encoding="UTF-8"?>
          <!DOCTYPE Configure PUBLIC "-//Jetty//Configure//EN" "https://jetty.org/configure_10_0.dtd">
          <Configure class="org.eclipse.jetty.ee10.webapp.WebAppContext">
              <Set name="contextPath">%s</Set>
          </Configure>
          """.formatted(contextPath);
    }

    @DocumentExample
    @Test
    void createJettyEnvXml() {
        // Finding jboss-web.xml under src/main/webapp should produce a jetty-env.xml under
        // src/main/resources/webapp/WEB-INF, carrying the given context path.
        rewriteRun(
          spec -> spec.recipe(new CreateJettyEnvXml("/shop")),
          xml("<jboss-web/>", spec -> spec.path("src/main/webapp/WEB-INF/jboss-web.xml")),
          xml(null, jettyEnv("/shop"), spec -> spec.path("src/main/resources/webapp/WEB-INF/jetty-env.xml"))
        );
    }

    @Test
    void jettyEnvXmlPerModuleUnlessPresent() {
        // A null context path is expected to give "/". The app module already has a jetty-env.xml,
        // so only the web module gets one. That module is found through
        // jboss-deployment-structure.xml rather than jboss-web.xml.
        rewriteRun(
          spec -> spec.recipe(new CreateJettyEnvXml(null)),
          xml("<jboss-web/>", spec -> spec.path("app/src/main/webapp/WEB-INF/jboss-web.xml")),
          xml("<Configure/>", spec -> spec.path("app/src/main/resources/webapp/WEB-INF/jetty-env.xml")),
          xml("<jboss-deployment-structure/>", spec -> spec.path("web/src/main/webapp/WEB-INF/jboss-deployment-structure.xml")),
          xml(null, jettyEnv("/"), spec -> spec.path("web/src/main/resources/webapp/WEB-INF/jetty-env.xml"))
        );
    }

    @Test
    void createSourceFile() {
        // Exactly one result is expected. Its path follows the package, so com.acme becomes
        // com/acme/JettyServer.java, and its text holds the package line, the port 9090 and the
        // context path "/shop".
        rewriteRun(
          spec -> spec.recipe(new CreateJettySourceFile("com.acme", "/shop", 9090)).expectedCyclesThatMakeChanges(1).afterRecipe(run ->
            assertThat(run.getChangeset().getAllResults()).singleElement().satisfies(r -> {
                assertThat(r.getAfter().getSourcePath()).isEqualTo(Paths.get("src/main/java/com/acme/JettyServer.java"));
                assertThat(r.getAfter().printAll()).contains("package com.acme;", "DEFAULT_PORT = 9090;", "CONTEXT_PATH = \"/shop\";");
            })),
          xml("<jboss-web/>", spec -> spec.path("src/main/webapp/WEB-INF/jboss-web.xml"))
        );
    }

    @Test
    void sourceFilePerModuleUnlessPresent() {
        // With null port and path, the expected defaults are 8080 and "/". The app module already
        // has a JettyServer class, so only the web module gets a new file.
        rewriteRun(
          spec -> spec.recipe(new CreateJettySourceFile("com.acme", null, null)).expectedCyclesThatMakeChanges(1).afterRecipe(run ->
            assertThat(run.getChangeset().getAllResults()).singleElement().satisfies(r -> {
                assertThat(r.getAfter().getSourcePath()).isEqualTo(Paths.get("web/src/main/java/com/acme/JettyServer.java"));
                assertThat(r.getAfter().printAll()).contains("DEFAULT_PORT = 8080;", "CONTEXT_PATH = \"/\";");
            })),
          xml("<jboss-web/>", spec -> spec.path("app/src/main/webapp/WEB-INF/jboss-web.xml")),
          java("package com.acme; class JettyServer {}", spec -> spec.path("app/src/main/java/com/acme/JettyServer.java")),
          xml("<jboss-web/>", spec -> spec.path("web/src/main/webapp/WEB-INF/jboss-web.xml"))
        );
    }

    @Test
    void sourceFileForEachModule() {
        // Each module with a JBoss descriptor gets its own JettyServer file. The order of the
        // results does not matter.
        rewriteRun(
          spec -> spec.recipe(new CreateJettySourceFile("com.acme", null, null)).expectedCyclesThatMakeChanges(1).afterRecipe(run ->
            assertThat(run.getChangeset().getAllResults()).extracting(r -> r.getAfter().getSourcePath()).containsExactlyInAnyOrder(
              Paths.get("shop/src/main/java/com/acme/JettyServer.java"), Paths.get("admin/src/main/java/com/acme/JettyServer.java"))),
          xml("<jboss-web/>", spec -> spec.path("shop/src/main/webapp/WEB-INF/jboss-web.xml")),
          xml("<jboss-web/>", spec -> spec.path("admin/src/main/webapp/WEB-INF/jboss-web.xml"))
        );
    }
}
