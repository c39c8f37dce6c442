package io.moderne.java.spring.cloud.contract;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class CloudContractTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The target annotations come from the classpath resource named "wiremock-spring-boot-4".
        // The old annotation is declared inline through dependsOn, so the "before" sources
        // type-check. Its defaults (port 8080, httpsPort -1, stubs and files holding an empty
        // string) are what the recipe reads when an attribute is omitted.
        spec.recipe(new MigrateAutoConfigureWireMock())
          .parser(JavaParser.fromJavaVersion()
            .classpathFromResources(new InMemoryExecutionContext(), "wiremock-spring-boot-4")
            .dependsOn(
              """
                package org.springframework.cloud.contract.wiremock;
                public @interface AutoConfigureWireMock {
                    int port() default 8080;
                    int httpsPort() default -1;
                    String[] stubs() default {""};
                    String[] files() default {""};
                }
                """
            ));
    }

    /**
     * A "classpath:" prefix on stubs becomes filesUnderClasspath with the prefix removed, so
     * "classpath:/stubs" turns into "/stubs". An explicit port = 0 is copied as is.
     */
    @DocumentExample
    @Test
    void portAndClasspathStubs() {
        rewriteRun(
          java(
            """
              import org.springframework.cloud.contract.wiremock.AutoConfigureWireMock;

              @AutoConfigureWireMock(port = 0, stubs = "classpath:/stubs")
              class A {}
              """,
            """
              import org.wiremock.spring.ConfigureWireMock;
              import org.wiremock.spring.EnableWireMock;

              @EnableWireMock(@ConfigureWireMock(port = 0, filesUnderClasspath = "/stubs"))
              class A {}
              """
          )
        );
    }

    /**
     * A bare annotation still gets port = 8080 written out, which keeps the old default port
     * explicit. Class B shows that a stubs value with no prefix, such as "stubs", is treated as a
     * classpath location.
     */
    @Test
    void bareKeepsPort8080AndUnprefixedIsClasspath() {
        rewriteRun(
          java(
            """
              import org.springframework.cloud.contract.wiremock.AutoConfigureWireMock;

              @AutoConfigureWireMock
              class A {}
              """,
            """
              import org.wiremock.spring.ConfigureWireMock;
              import org.wiremock.spring.EnableWireMock;

              @EnableWireMock(@ConfigureWireMock(port = 8080))
              class A {}
              """
          ),
          java(
            """
              import org.springframework.cloud.contract.wiremock.AutoConfigureWireMock;

              @AutoConfigureWireMock(stubs = "stubs")
              class B {}
              """,
            """
              import org.wiremock.spring.ConfigureWireMock;
              import org.wiremock.spring.EnableWireMock;

              @EnableWireMock(@ConfigureWireMock(port = 8080, filesUnderClasspath = "stubs"))
              class B {}
              """
          )
        );
    }

    /**
     * When stubs and files both name the same "file:" location, they merge into a single
     * filesUnderDirectory with the prefix removed, here "src/test/wm". httpsPort 8443 is copied,
     * and the default port 8080 is still added before it.
     */
    @Test
    void httpsPortAndSameFileStubsAndFiles() {
        rewriteRun(
          java(
            """
              import org.springframework.cloud.contract.wiremock.AutoConfigureWireMock;

              @AutoConfigureWireMock(httpsPort = 8443, stubs = "file:src/test/wm", files = "file:src/test/wm")
              class A {}
              """,
            """
              import org.wiremock.spring.ConfigureWireMock;
              import org.wiremock.spring.EnableWireMock;

              @EnableWireMock(@ConfigureWireMock(port = 8080, httpsPort = 8443, filesUnderDirectory = "src/test/wm"))
              class A {}
              """
          )
        );
    }

    /**
     * Four shapes are left unmigrated: more than one stubs entry, stubs and files pointing at
     * different places, files without stubs, and a value that is not a string literal (D.S). The
     * imports stay unchanged because each annotation is kept.
     */
    @Test
    void unmigratableShapesGetTodo() {
        rewriteRun(
          java(
            """
              import org.springframework.cloud.contract.wiremock.AutoConfigureWireMock;

              @AutoConfigureWireMock(stubs = {"classpath:/a", "classpath:/b"})
              class A {}
              @AutoConfigureWireMock(stubs = "classpath:/a", files = "classpath:/b")
              class B {}
              @AutoConfigureWireMock(files = "classpath:/b")
              class C {}
              @AutoConfigureWireMock(stubs = D.S)
              class D { static final String S = "stubs"; }
              """,
            """
              import org.springframework.cloud.contract.wiremock.AutoConfigureWireMock;

              // TODO(migrate-wiremock): Multi-location `stubs`/`files` cannot be auto-migrated. `wiremock-spring-boot` requires one `@ConfigureWireMock` per location, each with a distinct `name` and its own port. See https://wiremock.org/docs/spring-boot/
              @AutoConfigureWireMock(stubs = {"classpath:/a", "classpath:/b"})
              class A {}
              // TODO(migrate-wiremock): `stubs` and `files` point to different locations. `wiremock-spring-boot` derives the response-body root from the mappings root, so this cannot be represented losslessly. Migrate manually.
              @AutoConfigureWireMock(stubs = "classpath:/a", files = "classpath:/b")
              class B {}
              // TODO(migrate-wiremock): `files` set without `stubs` is an unusual configuration; migrate manually.
              @AutoConfigureWireMock(files = "classpath:/b")
              class C {}
              // TODO(migrate-wiremock): Unhandled attribute or expression shape; migrate manually.
              @AutoConfigureWireMock(stubs = D.S)
              class D { static final String S = "stubs"; }
              """
          )
        );
    }
}
