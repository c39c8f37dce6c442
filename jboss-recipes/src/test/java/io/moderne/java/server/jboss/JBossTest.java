/*
 * Tests the JBoss migration recipes: the planning search and data table, moving web.xml, and two
 * Gradle edits. The Gradle edits are a fat-jar jar task and an application mainClass block, each
 * tested for the Groovy and Kotlin DSLs. Gradle build files get a project marker that says the
 * java plugin is applied. Single-source cases assert that the recipe leaves the file alone.
 */
package io.moderne.java.server.jboss;

import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.gradle.marker.GradlePluginDescriptor;
import org.openrewrite.gradle.marker.GradleProject;
import org.openrewrite.test.RewriteTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.openrewrite.gradle.Assertions.buildGradle;
import static org.openrewrite.gradle.Assertions.buildGradleKts;
import static org.openrewrite.xml.Assertions.xml;

class JBossTest implements RewriteTest {

    /**
     * A Gradle project marker whose only plugin is java. Attaching it to a build file tells the
     * recipes the project applies that plugin.
     */
    static final GradleProject JAVA_PROJECT = GradleProject.builder()
      .plugins(List.of(new GradlePluginDescriptor("org.gradle.api.plugins.JavaPlugin", "java"))).build();

    @DocumentExample
    @Test
    void planJBossMigration() {
        // The expected "<!--~~>-->" prefix is how the test harness prints a search-result marker.
        // Only jboss-web.xml is marked, and the data table must hold exactly one row with that
        // file's path. The plain web.xml is neither marked nor listed.
        rewriteRun(
          spec -> spec.recipe(new PlanJBossMigration())
            .dataTable(PlanJBossMigration.JBossProjects.Row.class, rows -> assertThat(rows)
              .containsExactly(new PlanJBossMigration.JBossProjects.Row("app/src/main/webapp/WEB-INF/jboss-web.xml"))),
          xml("<jboss-web/>", "<!--~~>--><jboss-web/>", spec -> spec.path("app/src/main/webapp/WEB-INF/jboss-web.xml")),
          xml("<web-app/>", spec -> spec.path("app/src/main/webapp/WEB-INF/web.xml"))
        );
    }

    @Test
    void moveWebXml() {
        // The file content does not change, so the move is checked in afterRecipe through the new
        // source path. A web.xml under src/main/webapp should land under
        // src/main/resources/webapp. A web.xml already under src/main/resources stays put.
        rewriteRun(
          spec -> spec.recipe(new MoveWebXml()).expectedCyclesThatMakeChanges(1),
          xml("<web-app/>", spec -> spec.path("app/src/main/webapp/WEB-INF/web.xml").afterRecipe(doc ->
            assertThat(doc.getSourcePath()).isEqualTo(Paths.get("app/src/main/resources/webapp/WEB-INF/web.xml")))),
          xml("<web-app/>", spec -> spec.path("src/main/resources/web.xml"))
        );
    }

    @Test
    void fatJarGroovy() {
        // cycles(1) runs a single cycle, and that cycle must change the file. The expected jar
        // task sets the Main-Class manifest attribute and unpacks every runtime classpath entry
        // into the jar (directories as they are, archives through zipTree). It also excludes
        // duplicate entries.
        rewriteRun(
          spec -> spec.recipe(new ConfigureGradleFatJar("com.acme.Main")).cycles(1).expectedCyclesThatMakeChanges(1),
          buildGradle(
            """
              plugins { id 'java' }
              """,
            """
              plugins { id 'java' }

              tasks.named('jar') {
                  manifest {
                      attributes 'Main-Class': 'com.acme.Main'
                  }
                  from {
                      configurations.runtimeClasspath.collect { it.isDirectory() ? it : zipTree(it) }
                  }
                  duplicatesStrategy = DuplicatesStrategy.EXCLUDE
              }
              """,
            spec -> spec.markers(JAVA_PROJECT)
          )
        );
    }

    @Test
    void fatJarKotlin() {
        // This is the Kotlin DSL form of the same jar task, using the typed tasks.named<Jar> and a
        // from(...) call over the mapped runtime classpath.
        rewriteRun(
          spec -> spec.recipe(new ConfigureGradleFatJar("com.acme.Main")).cycles(1).expectedCyclesThatMakeChanges(1),
          buildGradleKts(
            """
              plugins { java }
              """,
            """
              plugins { java }

              tasks.named<Jar>("jar") {
                  manifest {
                      attributes("Main-Class" to "com.acme.Main")
                  }
                  from(configurations.runtimeClasspath.get().map { if (it.isDirectory) it else zipTree(it) })
                  duplicatesStrategy = DuplicatesStrategy.EXCLUDE
              }
              """,
            spec -> spec.markers(JAVA_PROJECT)
          )
        );
    }

    @Test
    void fatJarNeedsJavaPlugin() {
        // The build applies only the base plugin and its marker lists no plugins, so no jar task
        // may be added.
        rewriteRun(
          spec -> spec.recipe(new ConfigureGradleFatJar("com.acme.Main")),
          buildGradle("plugins { id 'base' }", spec -> spec.markers(GradleProject.builder().build()))
        );
    }

    @Test
    void fatJarAlreadyConfigured() {
        // A jar task already configured through tasks.named counts as present in both DSLs, so
        // neither file changes.
        rewriteRun(
          spec -> spec.recipe(new ConfigureGradleFatJar("com.acme.Main")),
          buildGradle("plugins { id 'java' }\ntasks.named('jar') {\n}\n", spec -> spec.markers(JAVA_PROJECT)),
          buildGradleKts("plugins { java }\ntasks.named<Jar>(\"jar\") {\n}\n", spec -> spec.markers(JAVA_PROJECT))
        );
    }

    @Test
    void applicationPluginGroovy() {
        // There are three cases. With no application block, one is added after plugins. In
        // app/build.gradle, an existing mainClass is replaced by the new value. lib/build.gradle
        // carries no Gradle project marker and must stay unchanged.
        rewriteRun(
          spec -> spec.recipe(new ConfigureGradleApplicationPlugin("com.acme.Main")),
          buildGradle(
            """
              plugins { id 'application' }
              """,
            """
              plugins { id 'application' }

              application {
                  mainClass = 'com.acme.Main'
              }
              """,
            spec -> spec.markers(JAVA_PROJECT)
          ),
          buildGradle(
            """
              application {
                  mainClass = 'com.acme.Old'
              }
              """,
            """
              application {
                  mainClass = 'com.acme.Main'
              }
              """,
            spec -> spec.path("app/build.gradle").markers(JAVA_PROJECT)
          ),
          buildGradle("plugins { id 'application' }", spec -> spec.path("lib/build.gradle"))
        );
    }

    @Test
    void applicationPluginKotlin() {
        // In the Kotlin DSL the main class is set with mainClass.set(...). When the application
        // block already exists, the call is appended after its other settings.
        rewriteRun(
          spec -> spec.recipe(new ConfigureGradleApplicationPlugin("com.acme.Main")),
          buildGradleKts(
            """
              plugins { application }
              """,
            """
              plugins { application }

              application {
                  mainClass.set("com.acme.Main")
              }
              """,
            spec -> spec.markers(JAVA_PROJECT)
          ),
          buildGradleKts(
            """
              application {
                  applicationName = "app"
              }
              """,
            """
              application {
                  applicationName = "app"
                  mainClass.set("com.acme.Main")
              }
              """,
            spec -> spec.path("app/build.gradle.kts").markers(JAVA_PROJECT)
          )
        );
    }
}
