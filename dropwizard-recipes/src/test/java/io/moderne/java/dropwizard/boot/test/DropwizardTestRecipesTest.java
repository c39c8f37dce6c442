/*
 * Tests two recipes that replace calls on a Dropwizard test extension with reads of an injected
 * Spring field. Each test gives a before source and, where a change is expected, an after source.
 * When only the before source is given, the test asserts that nothing changes. The shared parser
 * setup in defaults supplies the types every test resolves against, and individual tests swap in
 * the recipe they exercise.
 */
package io.moderne.java.dropwizard.boot.test;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class DropwizardTestRecipesTest implements RewriteTest {

    /**
     * Applies to every test in the class; each rewriteRun only adds its own recipe on top of this
     * parser.
     */
    @Override
    public void defaults(RecipeSpec spec) {
        // The Spring beans and Spring Boot test jars come from classpath resources, and two
        // in-memory stubs provide the extension class and a config type. The extension stub has
        // the three methods the tests call, and the config type has getName. With them, calls such
        // as APP.getConfiguration() and the type argument AppConfig carry type attribution that a
        // method pattern can match.
        spec.parser(JavaParser.fromJavaVersion()
          .classpathFromResources(new InMemoryExecutionContext(), "spring-beans-6", "spring-boot-test-3")
          .dependsOn("""
            package io.dropwizard.testing.junit5;
            public class DropwizardAppExtension<C> {
                public C getConfiguration() { return null; }
                public int getLocalPort() { return 0; }
                public Object client() { return null; }
            }
            """, "package com.acme; public class AppConfig { public String getName() { return null; } }"));
    }

    @DocumentExample
    @Test
    void configurationBecomesAutowiredField() {
        // The new field is declared first in the class and typed from the extension's type
        // argument, AppConfig. It is named configuration and gets an Autowired import. The chained
        // call APP.getConfiguration().getName() shrinks to configuration.getName(), and the static
        // APP field stays as it was.
        rewriteRun(
          spec -> spec.recipe(new ReplaceDropwizardConfigurationWithAutowired()),
          java(
            """
              import com.acme.AppConfig;
              import io.dropwizard.testing.junit5.DropwizardAppExtension;

              class AppTest {
                  static DropwizardAppExtension<AppConfig> APP = new DropwizardAppExtension<>();

                  String name() {
                      return APP.getConfiguration().getName();
                  }
              }
              """,
            """
              import com.acme.AppConfig;
              import io.dropwizard.testing.junit5.DropwizardAppExtension;
              import org.springframework.beans.factory.annotation.Autowired;

              class AppTest {
                  @Autowired
                  AppConfig configuration;
                  static DropwizardAppExtension<AppConfig> APP = new DropwizardAppExtension<>();

                  String name() {
                      return configuration.getName();
                  }
              }
              """
          )
        );
    }

    @Test
    void primitiveField() {
        // The constructor arguments are, in order: a method pattern, the field type, the
        // annotation type, the preferred field name, and classpath resource names. The type "int"
        // is primitive, so only the LocalServerPort import is added. The field port can sit beside
        // the method port() because Java keeps field and method names apart.
        rewriteRun(
          spec -> spec.recipe(new ReplaceMethodInvocationWithAnnotatedField(
            "io.dropwizard.testing.junit5.DropwizardAppExtension getLocalPort()", "int",
            "org.springframework.boot.test.web.server.LocalServerPort", "port", List.of("spring-boot-test-3"))),
          java(
            """
              import io.dropwizard.testing.junit5.DropwizardAppExtension;

              class AppTest {
                  DropwizardAppExtension<?> app;

                  int port() {
                      return app.getLocalPort();
                  }
              }
              """,
            """
              import io.dropwizard.testing.junit5.DropwizardAppExtension;
              import org.springframework.boot.test.web.server.LocalServerPort;

              class AppTest {
                  @LocalServerPort
                  int port;
                  DropwizardAppExtension<?> app;

                  int port() {
                      return port;
                  }
              }
              """
          )
        );
    }

    @Test
    void existingAnnotatedFieldIsReused() {
        // The class already has an Autowired AppConfig field named cfg. The expected result only
        // swaps the call for cfg, with no second field and no new import.
        rewriteRun(
          spec -> spec.recipe(new ReplaceDropwizardConfigurationWithAutowired()),
          java(
            """
              import com.acme.AppConfig;
              import io.dropwizard.testing.junit5.DropwizardAppExtension;
              import org.springframework.beans.factory.annotation.Autowired;

              class AppTest {
                  @Autowired
                  AppConfig cfg;
                  DropwizardAppExtension<AppConfig> app;

                  String name() {
                      return app.getConfiguration().getName();
                  }
              }
              """,
            """
              import com.acme.AppConfig;
              import io.dropwizard.testing.junit5.DropwizardAppExtension;
              import org.springframework.beans.factory.annotation.Autowired;

              class AppTest {
                  @Autowired
                  AppConfig cfg;
                  DropwizardAppExtension<AppConfig> app;

                  String name() {
                      return cfg.getName();
                  }
              }
              """
          )
        );
    }

    @Test
    void wildcardConfigurationTypeIsLeftAlone() {
        // With the wildcard DropwizardAppExtension<?>, no concrete configuration type is known.
        // Giving only one source asserts the file stays unchanged.
        rewriteRun(
          spec -> spec.recipe(new ReplaceDropwizardConfigurationWithAutowired()),
          java(
            """
              import io.dropwizard.testing.junit5.DropwizardAppExtension;

              class AppTest {
                  DropwizardAppExtension<?> app;

                  Object config() {
                      return app.getConfiguration();
                  }
              }
              """
          )
        );
    }

    @Test
    void classTypeField() {
        // The name rest is already taken by an Object field, so the expected new field is rest1.
        // Two resource names are passed because TestRestTemplate and Autowired live in different
        // jars. Both imports are added in sorted order.
        rewriteRun(
          spec -> spec.recipe(new ReplaceMethodInvocationWithAnnotatedField(
            "io.dropwizard.testing.junit5.DropwizardAppExtension client()",
            "org.springframework.boot.test.web.client.TestRestTemplate",
            "org.springframework.beans.factory.annotation.Autowired", "rest",
            List.of("spring-boot-test-3", "spring-beans-6"))),
          java(
            """
              import io.dropwizard.testing.junit5.DropwizardAppExtension;

              class AppTest {
                  DropwizardAppExtension<?> app;
                  Object rest;

                  Object client() {
                      return app.client();
                  }
              }
              """,
            """
              import io.dropwizard.testing.junit5.DropwizardAppExtension;
              import org.springframework.beans.factory.annotation.Autowired;
              import org.springframework.boot.test.web.client.TestRestTemplate;

              class AppTest {
                  @Autowired
                  TestRestTemplate rest1;
                  DropwizardAppExtension<?> app;
                  Object rest;

                  Object client() {
                      return rest1;
                  }
              }
              """
          )
        );
    }
}
