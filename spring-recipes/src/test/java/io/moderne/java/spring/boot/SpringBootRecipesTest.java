/*
 * Exercises recipes that move plain Spring or Java projects onto Spring Boot: creating or
 * annotating an application class, turning field injection into constructor injection, marking
 * projects as likely Boot or not Boot, marking the embedded server provided for war packaging, and
 * adding the Boot BOM or plugin to Framework builds. Each test hands rewriteRun before and after
 * texts; a source with a null before is a file the recipe must create at the given path. Gradle
 * build files carry a GradleProject marker from gradleProject that supplies plugins and one
 * resolved compileClasspath dependency. Where the chosen Boot patch version may vary, withVersion
 * reads it from the actual output and fills it into the expected text.
 */
package io.moderne.java.spring.boot;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Tree;
import org.openrewrite.gradle.marker.GradleBuildscript;
import org.openrewrite.gradle.marker.GradleDependencyConfiguration;
import org.openrewrite.gradle.marker.GradlePluginDescriptor;
import org.openrewrite.gradle.marker.GradleProject;
import org.openrewrite.java.JavaParser;
import org.openrewrite.maven.tree.MavenRepository;
import org.openrewrite.maven.tree.ResolvedDependency;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.openrewrite.gradle.Assertions.buildGradle;
import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.java.Assertions.mavenProject;
import static org.openrewrite.java.Assertions.srcMainJava;
import static org.openrewrite.maven.Assertions.pomXml;

class SpringBootRecipesTest implements RewriteTest {

    /**
     * Expected application class for a war module, extending SpringBootServletInitializer.
     * applicationStaysInPackageHoldingClasses derives the jar form by text replacement of the
     * extends clause and the import line with its trailing newline, so both fragments must stay
     * character-for-character as written here or that test silently compares against the wrong
     * text.
     */
    private static final String WAR_APPLICATION = """
      package com.example;

      import org.springframework.boot.SpringApplication;
      import org.springframework.boot.autoconfigure.SpringBootApplication;
      import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

      @SpringBootApplication
      public class Application extends SpringBootServletInitializer {

          public static void main(String[] args) {
              SpringApplication.run(Application.class, args);
          }

      }
      """;

    @Override
    public void defaults(RecipeSpec spec) {
        // Runs for each test in this class and resolves Spring Boot, spring-beans and
        // jakarta.inject types from jars on the test resources, so annotations such as @Autowired,
        // @Inject and @SpringBootApplication in before and after sources are type-attributed and
        // pass RewriteTest's type validation.
        spec.parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(),
          "spring-boot-3.5", "spring-beans-6", "jakarta.inject-api"));
    }

    /**
     * Builds a minimal Gradle model: the given plugins, a buildscript with only Maven Central and
     * no configurations, and a single compileClasspath configuration with nothing requested and
     * exactly one direct resolved dependency that has no transitive dependencies. For example
     * ("org.springframework", "spring-core", "6.2.19") yields a project whose compile classpath
     * holds spring-core 6.2.19 alone, which is what the Framework-to-Boot tests key their version
     * choice on.
     */
    private static GradleProject gradleProject(List<GradlePluginDescriptor> plugins, String group, String artifact, String version) {
        ResolvedDependency dependency = ResolvedDependency.builder()
          .gav(new ResolvedGroupArtifactVersion(null, group, artifact, version, null))
          .dependencies(List.of()).build();
        // Tree.randomId gives the buildscript marker its own id; the empty map means the
        // buildscript declares no configurations of its own.
        return GradleProject.builder().plugins(plugins)
          .buildscript(new GradleBuildscript(Tree.randomId(), List.of(MavenRepository.MAVEN_CENTRAL), Map.of()))
          .nameToConfiguration(Map.of("compileClasspath", GradleDependencyConfiguration.builder()
            .name("compileClasspath").requested(List.of()).directResolved(List.of(dependency)).build()))
          .build();
    }

    /**
     * Finds the first match of versionPattern anywhere in the recipe's actual output and
     * substitutes it for the single %s in expected; RewriteTest then compares the returned text
     * with the output. For example, with pattern 3\.5\.\d+ and output containing
     * <version>3.5.7</version>, expected is formatted with "3.5.7". Because find takes the first
     * match, the pattern must not match earlier text, and any other percent sign in expected would
     * be read as a format specifier.
     */
    private static String withVersion(String expected, String actual, String versionPattern) {
        Matcher version = Pattern.compile(versionPattern).matcher(actual);
        // Without this check a missing version would surface as an IllegalStateException from
        // group() instead of a clear assertion failure.
        assertThat(version.find()).isTrue();
        return expected.formatted(version.group());
    }

    @DocumentExample
    @Test
    void addsApplicationToMavenWar() {
        // The pom declares war packaging and the module's only class sits in com.example, so the
        // recipe creates Application in that package at the given path and extends
        // SpringBootServletInitializer.
        rewriteRun(
          spec -> spec.recipe(new AddSpringBootApplication(null)),
          mavenProject("app",
            pomXml(
              """
                <project>
                  <groupId>com.example</groupId>
                  <artifactId>app</artifactId>
                  <version>1.0</version>
                  <packaging>war</packaging>
                </project>
                """
            ),
            srcMainJava(java("package com.example;\n\nclass Service {\n}\n"))
          ),
          java(null, WAR_APPLICATION, s -> s.path("app/src/main/java/com/example/Application.java"))
        );
    }

    /**
     * The war decision here comes from the GradlePluginDescriptor for WarPlugin in the marker; the
     * expected output is the same servlet-initializer class as the Maven case.
     */
    @Test
    void addsApplicationToGradleWar() {
        rewriteRun(
          spec -> spec.recipe(new AddSpringBootApplication(null)),
          mavenProject("app",
            buildGradle("plugins {\n    id 'war'\n}\n", s -> s.markers(gradleProject(
              List.of(new GradlePluginDescriptor("org.gradle.api.plugins.WarPlugin", "war")),
              "org.springframework", "spring-core", "6.2.19"))),
            srcMainJava(java("package com.example;\n\nclass Service {\n}\n"))
          ),
          java(null, WAR_APPLICATION, s -> s.path("app/src/main/java/com/example/Application.java"))
        );
    }

    /**
     * With option "web", the class goes into the web module and its sole package com.example.web,
     * not into core; neither module is war, so no servlet initializer is added.
     */
    @Test
    void applicationFolderPicksModule() {
        rewriteRun(
          spec -> spec.recipe(new AddSpringBootApplication("web")),
          mavenProject("core", srcMainJava(java("package com.example.core;\n\nclass Core {\n}\n"))),
          mavenProject("web", srcMainJava(java("package com.example.web;\n\nclass Web {\n}\n"))),
          java(
            null,
            """
              package com.example.web;

              import org.springframework.boot.SpringApplication;
              import org.springframework.boot.autoconfigure.SpringBootApplication;

              @SpringBootApplication
              public class Application {

                  public static void main(String[] args) {
                      SpringApplication.run(Application.class, args);
                  }

              }
              """,
            s -> s.path("web/src/main/java/com/example/web/Application.java")
          )
        );
    }

    @Test
    void existingMainClassIsAnnotated() {
        rewriteRun(
          spec -> spec.recipe(new AddSpringBootApplication(null)),
          java(
            """
              package com.example;

              public class Main {
                  public static void main(String[] args) {
                      System.out.println("start");
                  }
              }
              """,
            """
              package com.example;

              import org.springframework.boot.autoconfigure.SpringBootApplication;

              @SpringBootApplication
              public class Main {
                  public static void main(String[] args) {
                      // TODO: This code should be executed within SpringApplication.run(Main.class, args)
                      System.out.println("start");
                  }
              }
              """
          )
        );
    }

    /**
     * Classes exist in com.example and com.example.web; the application is placed in com.example,
     * which holds Service and encloses the web package, so Boot's component scan of its package
     * and subpackages covers both. No war packaging, so the initializer is stripped from the
     * expected text.
     */
    @Test
    void applicationStaysInPackageHoldingClasses() {
        rewriteRun(
          spec -> spec.recipe(new AddSpringBootApplication(null)),
          mavenProject("app", srcMainJava(
            java("package com.example;\n\nclass Service {\n}\n"),
            java("package com.example.web;\n\nclass Web {\n}\n"))),
          java(null, WAR_APPLICATION.replace(" extends SpringBootServletInitializer", "")
            .replace("import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;\n", ""),
            s -> s.path("app/src/main/java/com/example/Application.java"))
        );
    }

    @DocumentExample
    @Test
    void fieldInjectionBecomesConstructor() {
        rewriteRun(
          spec -> spec.recipe(new FieldToConstructorInjection()),
          java(
            """
              import org.springframework.beans.factory.annotation.Autowired;
              import org.springframework.beans.factory.annotation.Qualifier;

              class Service {
                  @Autowired
                  @Qualifier("main")
                  private Runnable task;
              }
              """,
            """
              import org.springframework.beans.factory.annotation.Autowired;
              import org.springframework.beans.factory.annotation.Qualifier;

              class Service {
                  private Runnable task;

                  public Service() {
                  }

                  @Autowired
                  public Service(@Qualifier("main") Runnable task) {
                      this.task = task;
                  }
              }
              """
          )
        );
    }

    /**
     * The field's full generic type, List<Runnable>, becomes the constructor parameter type with
     * its type argument intact.
     */
    @Test
    void parameterizedFieldBecomesConstructorParameter() {
        rewriteRun(
          spec -> spec.recipe(new FieldToConstructorInjection()),
          java(
            """
              import java.util.List;
              import org.springframework.beans.factory.annotation.Autowired;

              class Registry {
                  @Autowired
                  private List<Runnable> handlers;
              }
              """,
            """
              import java.util.List;
              import org.springframework.beans.factory.annotation.Autowired;

              class Registry {
                  private List<Runnable> handlers;

                  public Registry() {
                  }

                  @Autowired
                  public Registry(List<Runnable> handlers) {
                      this.handlers = handlers;
                  }
              }
              """
          )
        );
    }

    @Test
    void existingConstructorGetsInject() {
        rewriteRun(
          spec -> spec.recipe(new FieldToConstructorInjection()),
          java(
            """
              import jakarta.inject.Inject;
              import jakarta.inject.Named;

              class Service {
                  @Inject
                  @Named("main")
                  private Runnable task;

                  Service(Runnable task) {
                      this.task = task;
                  }
              }
              """,
            """
              import jakarta.inject.Inject;
              import jakarta.inject.Named;

              class Service {
                  private Runnable task;

                  @Inject
                  Service(@Named("main") Runnable task) {
                      this.task = task;
                  }
              }
              """
          )
        );
    }

    /**
     * Only the Java source in the project without Boot gets the empty search marker; the source in
     * the project calling SpringApplication has no after text, so it must stay unchanged.
     */
    @DocumentExample
    @Test
    void marksOnlyProjectsWithoutSpringBoot() {
        rewriteRun(
          spec -> spec.recipe(new IsLikelyNotSpringBoot()),
          mavenProject("plain", srcMainJava(java("class Plain {\n}\n", "/*~~>*/class Plain {\n}\n"))),
          mavenProject("boot", srcMainJava(java(
            """
              import org.springframework.boot.SpringApplication;

              class Boot {
                  void start() {
                      SpringApplication.run(Boot.class);
                  }
              }
              """
          )))
        );
    }

    /**
     * A spring-boot dependency in the pom is enough to leave the project unmarked even though its
     * Java source never references Boot; with no after texts, neither file may change.
     */
    @Test
    void bootDependencyInMavenBuildLeavesProjectUnmarked() {
        rewriteRun(
          spec -> spec.recipe(new IsLikelyNotSpringBoot()),
          mavenProject("boot",
            pomXml(
              """
                <project>
                  <groupId>com.example</groupId>
                  <artifactId>boot</artifactId>
                  <version>1.0</version>
                  <dependencies>
                    <dependency>
                      <groupId>org.springframework.boot</groupId>
                      <artifactId>spring-boot</artifactId>
                      <version>3.5.16</version>
                    </dependency>
                  </dependencies>
                </project>
                """
            ),
            srcMainJava(java("class Plain {\n}\n"))
          )
        );
    }

    /**
     * The build text applies only the java plugin, so the match comes from the marker's
     * compileClasspath holding spring-boot 3.5.16; both the build file and the Java source in that
     * project receive the marker with its message.
     */
    @Test
    void bootDependencyInGradleBuildMarksProject() {
        rewriteRun(
          spec -> spec.recipe(new IsLikelySpringBoot()),
          mavenProject("app",
            buildGradle("plugins {\n    id 'java'\n}\n", "/*~~(Project is likely a Spring Boot project)~~>*/plugins {\n    id 'java'\n}\n",
              s -> s.markers(gradleProject(List.of(), "org.springframework.boot", "spring-boot", "3.5.16"))),
            srcMainJava(java("class Plain {\n}\n", "/*~~(Project is likely a Spring Boot project)~~>*/class Plain {\n}\n")))
        );
    }

    /**
     * War packaging plus spring-boot-starter-web yields a spring-boot-starter-tomcat dependency
     * with provided scope appended after the existing one, with no version since the starter
     * parent manages it.
     */
    @DocumentExample
    @Test
    void warWithWebStarterGetsProvidedTomcat() {
        rewriteRun(
          spec -> spec.recipe(new MarkEmbeddedServerProvidedForWar()),
          pomXml(
            """
              <project>
                <parent>
                  <groupId>org.springframework.boot</groupId>
                  <artifactId>spring-boot-starter-parent</artifactId>
                  <version>3.5.16</version>
                </parent>
                <groupId>com.example</groupId>
                <artifactId>app</artifactId>
                <version>1.0</version>
                <packaging>war</packaging>
                <dependencies>
                  <dependency>
                    <groupId>org.springframework.boot</groupId>
                    <artifactId>spring-boot-starter-web</artifactId>
                  </dependency>
                </dependencies>
              </project>
              """,
            """
              <project>
                <parent>
                  <groupId>org.springframework.boot</groupId>
                  <artifactId>spring-boot-starter-parent</artifactId>
                  <version>3.5.16</version>
                </parent>
                <groupId>com.example</groupId>
                <artifactId>app</artifactId>
                <version>1.0</version>
                <packaging>war</packaging>
                <dependencies>
                  <dependency>
                    <groupId>org.springframework.boot</groupId>
                    <artifactId>spring-boot-starter-web</artifactId>
                  </dependency>
                  <dependency>
                    <groupId>org.springframework.boot</groupId>
                    <artifactId>spring-boot-starter-tomcat</artifactId>
                    <scope>provided</scope>
                  </dependency>
                </dependencies>
              </project>
              """
          )
        );
    }

    /**
     * For spring-core 6.2.19 the recipe imports the spring-boot-dependencies BOM at a 3.5.x
     * version into a new dependencyManagement section and adds spring-boot-maven-plugin in a new
     * build section, leaving the explicit spring-core version as it was.
     */
    @DocumentExample
    @Test
    void frameworkMavenBuildImportsBootBomAndPlugin() {
        rewriteRun(
          spec -> spec.recipe(new MigrateSpringFrameworkDependenciesToSpringBoot()),
          mavenProject("app", pomXml(
            """
              <project>
                <groupId>com.example</groupId>
                <artifactId>app</artifactId>
                <version>1.0</version>
                <dependencies>
                  <dependency>
                    <groupId>org.springframework</groupId>
                    <artifactId>spring-core</artifactId>
                    <version>6.2.19</version>
                  </dependency>
                </dependencies>
              </project>
              """,
            s -> s.after(actual -> withVersion(
              """
                <project>
                  <groupId>com.example</groupId>
                  <artifactId>app</artifactId>
                  <version>1.0</version>
                  <dependencyManagement>
                    <dependencies>
                      <dependency>
                        <groupId>org.springframework.boot</groupId>
                        <artifactId>spring-boot-dependencies</artifactId>
                        <version>%s</version>
                        <type>pom</type>
                        <scope>import</scope>
                      </dependency>
                    </dependencies>
                  </dependencyManagement>
                  <dependencies>
                    <dependency>
                      <groupId>org.springframework</groupId>
                      <artifactId>spring-core</artifactId>
                      <version>6.2.19</version>
                    </dependency>
                  </dependencies>
                  <build>
                    <plugins>
                      <plugin>
                        <groupId>org.springframework.boot</groupId>
                        <artifactId>spring-boot-maven-plugin</artifactId>
                      </plugin>
                    </plugins>
                  </build>
                </project>
                """, actual, "3\\.5\\.\\d+"))
          ))
        );
    }

    /**
     * With spring-core 6.1.21 on the marker's compile classpath, the Boot plugin is appended to
     * the existing plugins block at a 3.3.x version.
     */
    @Test
    void frameworkGradleBuildAppliesBootPlugin() {
        rewriteRun(
          spec -> spec.recipe(new MigrateSpringFrameworkDependenciesToSpringBoot()),
          mavenProject("app", buildGradle(
            "plugins {\n    id 'java'\n}\n",
            s -> s.markers(gradleProject(List.of(), "org.springframework", "spring-core", "6.1.21"))
              .after(actual -> withVersion(
                "plugins {\n    id 'java'\n    id 'org.springframework.boot' version '%s'\n}\n", actual, "3\\.3\\.\\d+"))
          ))
        );
    }

    /**
     * A 5.2 Framework line maps to Boot 2.3; the pattern allows letters and dots after "2.3." so a
     * version carrying a suffix still matches.
     */
    @Test
    void framework52GetsBoot23() {
        rewriteRun(
          spec -> spec.recipe(new MigrateSpringFrameworkDependenciesToSpringBoot()),
          mavenProject("app", buildGradle(
            "plugins {\n    id 'java'\n}\n",
            s -> s.markers(gradleProject(List.of(), "org.springframework", "spring-core", "5.2.25.RELEASE"))
              .after(actual -> withVersion(
                "plugins {\n    id 'java'\n    id 'org.springframework.boot' version '%s'\n}\n", actual, "2\\.3\\.[\\w.]+"))
          ))
        );
    }
}
