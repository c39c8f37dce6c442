package io.moderne.java.spring.framework7;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.kotlin.KotlinParser;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.kotlin.Assertions.kotlin;

/**
 * Most classpaths are Spring 6 jars, so the types being migrated still exist and resolve. The one
 * exception is migrateAbstractClientHttpResponse, which uses spring-web-5.
 */
class SpringFramework7Test implements RewriteTest {

    /**
     * Builds a Java parser for the running JDK's language level whose classpath is the given
     * resource jar names. Each call gets a fresh InMemoryExecutionContext, so nothing is shared
     * between tests.
     */
    private static JavaParser.Builder<?, ?> parser(String... jars) {
        return JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), jars);
    }

    /**
     * Kotlin counterpart of parser(), used by the tests whose sources are written with kotlin().
     */
    private static KotlinParser.Builder kotlinParser(String... jars) {
        return KotlinParser.builder().classpathFromResources(new InMemoryExecutionContext(), jars);
    }

    @DocumentExample
    @Test
    void addDynamicDestinationResolver() {
        // Needs spring-jms for JmsTemplate, spring-context for @Bean, and spring-beans as a
        // further type dependency.
        rewriteRun(
          spec -> spec.recipe(new AddDynamicDestinationResolverToJmsTemplate()).parser(parser("spring-jms-6", "spring-beans-6", "spring-context-6")),
          java(
            """
              import org.springframework.context.annotation.Bean;
              import org.springframework.jms.core.JmsTemplate;

              class JmsConfig {
                  @Bean
                  JmsTemplate jmsTemplate() {
                      JmsTemplate template = new JmsTemplate();
                      return template;
                  }
              }
              """,
            """
              import org.springframework.context.annotation.Bean;
              import org.springframework.jms.core.JmsTemplate;
              import org.springframework.jms.support.destination.DynamicDestinationResolver;

              class JmsConfig {
                  @Bean
                  JmsTemplate jmsTemplate() {
                      JmsTemplate template = new JmsTemplate();
                      template.setDestinationResolver(new DynamicDestinationResolver());
                      return template;
                  }
              }
              """
          )
        );
    }

    @Test
    void jmsTemplateWithResolverOrWithoutBeanUnchanged() {
        // The single source text asserts no change in either method.
        rewriteRun(
          spec -> spec.recipe(new AddDynamicDestinationResolverToJmsTemplate()).parser(parser("spring-jms-6", "spring-beans-6", "spring-context-6")),
          java(
            """
              import org.springframework.context.annotation.Bean;
              import org.springframework.jms.core.JmsTemplate;
              import org.springframework.jms.support.destination.DestinationResolver;

              class JmsConfig {
                  @Bean
                  JmsTemplate jmsTemplate(DestinationResolver resolver) {
                      JmsTemplate template = new JmsTemplate();
                      template.setDestinationResolver(resolver);
                      return template;
                  }

                  JmsTemplate plain() {
                      JmsTemplate template = new JmsTemplate();
                      return template;
                  }
              }
              """
          )
        );
    }

    /**
     * Each OkHttp3ClientHttpRequestFactory usage gets two search markers with different messages:
     * the import, the declared variable and the constructor call. The later reference in return
     * factory carries no marker.
     */
    @Test
    void findOkHttp3Usage() {
        // Only spring-web is needed, since OkHttp3ClientHttpRequestFactory is in the
        // org.springframework.http.client package.
        rewriteRun(
          spec -> spec.recipe(new FindOkHttp3IntegrationUsage()).parser(parser("spring-web-6")),
          java(
            """
              import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;

              class A {
                  Object f() {
                      OkHttp3ClientHttpRequestFactory factory = new OkHttp3ClientHttpRequestFactory();
                      return factory;
                  }
              }
              """,
            """
              /*~~(OkHttp3 support removed in Spring Framework 7.0)~~>*//*~~(OkHttp3 integration was removed in Spring Framework 7.0. Migrate to JdkClientHttpRequestFactory or HttpComponentsClientHttpRequestFactory.)~~>*/import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;

              class A {
                  Object f() {
                      OkHttp3ClientHttpRequestFactory /*~~(OkHttp3 support removed in Spring Framework 7.0)~~>*//*~~(OkHttp3 integration was removed in Spring Framework 7.0. Migrate to JdkClientHttpRequestFactory or HttpComponentsClientHttpRequestFactory.)~~>*/factory = /*~~(OkHttp3 support removed in Spring Framework 7.0)~~>*//*~~(OkHttp3 integration was removed in Spring Framework 7.0. Migrate to JdkClientHttpRequestFactory or HttpComponentsClientHttpRequestFactory.)~~>*/new OkHttp3ClientHttpRequestFactory();
                      return factory;
                  }
              }
              """
          )
        );
    }

    @Test
    void findServletViewSupportUsage() {
        // Both servlet view imports are flagged, including the unused AbstractPdfStamperView,
        // while java.util.List is not. The extends clause that uses AbstractRssFeedView gets no
        // comment.
        rewriteRun(
          spec -> spec.recipe(new FindServletViewSupportUsage()).parser(parser("spring-webmvc-6")),
          java(
            """
              import org.springframework.web.servlet.view.document.AbstractPdfStamperView;
              import org.springframework.web.servlet.view.feed.AbstractRssFeedView;
              import java.util.List;

              abstract class A extends AbstractRssFeedView {
              }
              """,
            """
              // TODO: Servlet view support was removed in Spring Framework 7.0. Use the underlying libraries (Apache POI, OpenPDF/iText, ROME) directly in web handlers.
              import org.springframework.web.servlet.view.document.AbstractPdfStamperView;
              // TODO: Servlet view support was removed in Spring Framework 7.0. Use the underlying libraries (Apache POI, OpenPDF/iText, ROME) directly in web handlers.
              import org.springframework.web.servlet.view.feed.AbstractRssFeedView;
              import java.util.List;

              abstract class A extends AbstractRssFeedView {
              }
              """
          )
        );
    }

    /**
     * Theme types are flagged both through an import and through a fully qualified field type that
     * has no import. Each place gets the same pair of markers.
     */
    @Test
    void findThemeSupportUsage() {
        // spring-context is added next to spring-webmvc because theme support types are also found
        // outside the webmvc module.
        rewriteRun(
          spec -> spec.recipe(new FindThemeSupportUsage()).parser(parser("spring-webmvc-6", "spring-context-6")),
          java(
            """
              import org.springframework.web.servlet.theme.ThemeChangeInterceptor;

              class A {
                  org.springframework.web.servlet.ThemeResolver resolver;
              }
              """,
            """
              /*~~(Theme support removed in Spring Framework 7.0)~~>*//*~~(Theme support was removed in Spring Framework 7.0. Use CSS for theming instead.)~~>*/import org.springframework.web.servlet.theme.ThemeChangeInterceptor;

              class A {
                  /*~~(Theme support removed in Spring Framework 7.0)~~>*//*~~(Theme support was removed in Spring Framework 7.0. Use CSS for theming instead.)~~>*/org.springframework.web.servlet.ThemeResolver resolver;
              }
              """
          )
        );
    }

    /**
     * Uses spring-web-5 because AbstractClientHttpResponse must still resolve in the input.
     */
    @Test
    void migrateAbstractClientHttpResponse() {
        rewriteRun(
          spec -> spec.recipe(new MigrateAbstractClientHttpResponse()).parser(parser("spring-web-5")),
          java(
            """
              import org.springframework.http.HttpStatus;
              import org.springframework.http.client.AbstractClientHttpResponse;

              import java.io.Serializable;

              abstract class MyResponse extends AbstractClientHttpResponse implements Serializable {
                  HttpStatus status() throws Exception {
                      super.getStatusCode();
                      return HttpStatus.OK;
                  }
              }
              """,
            """
              import org.springframework.http.HttpStatus;
              import org.springframework.http.client.ClientHttpResponse;

              import java.io.Serializable;

              abstract class MyResponse implements Serializable, ClientHttpResponse {
                  HttpStatus status() throws Exception {
                      // TODO: super call to AbstractClientHttpResponse no longer compiles — AbstractClientHttpResponse was removed in Spring Framework 6.0; implement this directly.
                      super.getStatusCode();
                      return HttpStatus.OK;
                  }
              }
              """
          ),
          java(
            """
              import org.springframework.http.client.AbstractClientHttpResponse;

              class User {
                  AbstractClientHttpResponse response;
              }
              """,
            """
              import org.springframework.http.client.ClientHttpResponse;

              class User {
                  ClientHttpResponse response;
              }
              """
          )
        );
    }

    /**
     * An int number of seconds passed to setCookieMaxAge is wrapped as Duration.ofSeconds(n), so
     * 3600 becomes Duration.ofSeconds(3600), and java.time.Duration is imported. Class B checks
     * that an unqualified call inherited from a CookieLocaleResolver subclass is converted too.
     */
    @Test
    void migrateCookieMaxAge() {
        // The expected output keeps the argument as a seconds count, so the number itself never
        // changes, only its type.
        rewriteRun(
          spec -> spec.recipe(new MigrateCookieLocaleResolverCookieMaxAge()).parser(parser("spring-webmvc-6", "spring-web-6", "spring-context-6")),
          java(
            """
              import org.springframework.web.servlet.i18n.CookieLocaleResolver;

              class A {
                  void f(CookieLocaleResolver resolver) {
                      resolver.setCookieMaxAge(3600);
                  }
              }
              """,
            """
              import org.springframework.web.servlet.i18n.CookieLocaleResolver;

              import java.time.Duration;

              class A {
                  void f(CookieLocaleResolver resolver) {
                      resolver.setCookieMaxAge(Duration.ofSeconds(3600));
                  }
              }
              """
          ),
          java(
            """
              import org.springframework.web.servlet.i18n.CookieLocaleResolver;

              class B extends CookieLocaleResolver {
                  void f() {
                      setCookieMaxAge(60);
                  }
              }
              """,
            """
              import org.springframework.web.servlet.i18n.CookieLocaleResolver;

              import java.time.Duration;

              class B extends CookieLocaleResolver {
                  void f() {
                      setCookieMaxAge(Duration.ofSeconds(60));
                  }
              }
              """
          )
        );
    }

    /**
     * A setCookieName call placed right after the resolver is constructed is removed, and its
     * argument becomes the constructor argument: new CookieLocaleResolver("lang").
     */
    @Test
    void migrateCookieName() {
        // The local variable and the return statement stay as they are; only the constructor and
        // the setter line change.
        rewriteRun(
          spec -> spec.recipe(new MigrateCookieLocaleResolverCookieName()).parser(parser("spring-webmvc-6", "spring-web-6", "spring-context-6")),
          java(
            """
              import org.springframework.web.servlet.i18n.CookieLocaleResolver;

              class A {
                  CookieLocaleResolver f() {
                      CookieLocaleResolver resolver = new CookieLocaleResolver();
                      resolver.setCookieName("lang");
                      return resolver;
                  }
              }
              """,
            """
              import org.springframework.web.servlet.i18n.CookieLocaleResolver;

              class A {
                  CookieLocaleResolver f() {
                      CookieLocaleResolver resolver = new CookieLocaleResolver("lang");
                      return resolver;
                  }
              }
              """
          )
        );
    }

    /**
     * Both methods must stay unchanged. In declaredBetween, moving name into the constructor would
     * use it before its declaration on the next line. In setTwice, the resolver's name is set by
     * two setter calls.
     */
    @Test
    void cookieNameNotInlinedWhenUnsafe() {
        // The single-text source means any change to either method fails the test.
        rewriteRun(
          spec -> spec.recipe(new MigrateCookieLocaleResolverCookieName()).parser(parser("spring-webmvc-6", "spring-web-6", "spring-context-6")),
          java(
            """
              import org.springframework.web.servlet.i18n.CookieLocaleResolver;

              class A {
                  void declaredBetween() {
                      CookieLocaleResolver resolver = new CookieLocaleResolver();
                      String name = "lang";
                      resolver.setCookieName(name);
                  }

                  void setTwice() {
                      CookieLocaleResolver resolver = new CookieLocaleResolver();
                      resolver.setCookieName("a");
                      resolver.setCookieName("b");
                  }
              }
              """
          )
        );
    }

    /**
     * The parameter type ListenableFuture<String> becomes CompletableFuture<String>, and the
     * import is swapped. addCallback(success, failure) becomes one whenComplete((s, t) -> ...)
     * lambda. It runs the success body when t is null and the failure body otherwise, reusing each
     * original lambda's parameter name.
     */
    @Test
    void migrateListenableFuture() {
        // Only spring-core is needed, since ListenableFuture is in
        // org.springframework.util.concurrent.
        rewriteRun(
          spec -> spec.recipe(new MigrateListenableFuture()).parser(parser("spring-core-6")),
          java(
            """
              import org.springframework.util.concurrent.ListenableFuture;

              class A {
                  void f(ListenableFuture<String> future) {
                      future.addCallback(s -> System.out.println(s), t -> t.printStackTrace());
                  }
              }
              """,
            """
              import java.util.concurrent.CompletableFuture;

              class A {
                  void f(CompletableFuture<String> future) {
                      future.whenComplete((s, t) -> {
                          if (t == null) {
                              System.out.println(s);
                          } else {
                              t.printStackTrace();
                          }
                      });
                  }
              }
              """
          )
        );
    }

    /**
     * getStatusCodeValue() becomes getStatusCode().value(). Both give the int code, so the
     * method's int return type still holds.
     */
    @Test
    void migrateGetStatusCodeValue() {
        // spring-core is added for the status code type that getStatusCode() returns.
        rewriteRun(
          spec -> spec.recipe(new MigrateResponseEntityGetStatusCodeValueMethod()).parser(parser("spring-web-6", "spring-core-6")),
          java(
            """
              import org.springframework.http.ResponseEntity;

              class A {
                  int f(ResponseEntity<String> response) {
                      return response.getStatusCodeValue();
                  }
              }
              """,
            """
              import org.springframework.http.ResponseEntity;

              class A {
                  int f(ResponseEntity<String> response) {
                      return response.getStatusCode().value();
                  }
              }
              """
          )
        );
    }

    /**
     * In Kotlin, a nullable type argument of ResponseEntity loses its ?, both in the return type
     * and in the explicit ok<String?> call. List<String?> keeps it because List is not a Spring
     * HTTP entity type.
     */
    @Test
    void removeNullabilityFromHttpEntityTypeArguments() {
        // Uses the Kotlin parser helper so that the Spring types resolve inside .kt sources.
        rewriteRun(
          spec -> spec.recipe(new RemoveNullabilityFromSpringHttpEntityTypeArguments()).parser(kotlinParser("spring-web-6", "spring-core-6")),
          kotlin(
            """
              import org.springframework.http.ResponseEntity

              fun f(): ResponseEntity<String?> = ResponseEntity.ok<String?>("x")
              fun g(): List<String?> = listOf()
              """,
            """
              import org.springframework.http.ResponseEntity

              fun f(): ResponseEntity<String> = ResponseEntity.ok<String>("x")
              fun g(): List<String?> = listOf()
              """
          )
        );
    }

    /**
     * In A, the DECLARED_FIELDS and PUBLIC_CLASSES arguments are both removed, leaving
     * registerType(String.class), and the MemberCategory import goes with them. In B, the static
     * imports show that only DECLARED_FIELDS is dropped while INVOKE_PUBLIC_METHODS stays. The
     * wildcard static import is kept because INVOKE_PUBLIC_METHODS still uses it.
     */
    @Test
    void simplifyReflectionHintRegistration() {
        // The two sources cover qualified enum constants and constants reached through a static
        // wildcard import.
        rewriteRun(
          spec -> spec.recipe(new SimplifyReflectionHintRegistration()).parser(parser("spring-core-6")),
          java(
            """
              import org.springframework.aot.hint.MemberCategory;
              import org.springframework.aot.hint.RuntimeHints;

              class A {
                  void f(RuntimeHints hints) {
                      hints.reflection().registerType(String.class, MemberCategory.DECLARED_FIELDS, MemberCategory.PUBLIC_CLASSES);
                  }
              }
              """,
            """
              import org.springframework.aot.hint.RuntimeHints;

              class A {
                  void f(RuntimeHints hints) {
                      hints.reflection().registerType(String.class);
                  }
              }
              """
          ),
          java(
            """
              import org.springframework.aot.hint.RuntimeHints;

              import static org.springframework.aot.hint.MemberCategory.*;

              class B {
                  void f(RuntimeHints hints) {
                      hints.reflection().registerType(Integer.class, DECLARED_FIELDS, INVOKE_PUBLIC_METHODS);
                  }
              }
              """,
            """
              import org.springframework.aot.hint.RuntimeHints;

              import static org.springframework.aot.hint.MemberCategory.*;

              class B {
                  void f(RuntimeHints hints) {
                      hints.reflection().registerType(Integer.class, INVOKE_PUBLIC_METHODS);
                  }
              }
              """
          )
        );
    }

    /**
     * A registration whose only category is UNSAFE_ALLOCATED must be left as it is.
     */
    @Test
    void simplifyReflectionHintRegistrationKeepsUnsafeAllocated() {
        // No after text is given, so dropping this constant or its import would fail the test.
        rewriteRun(
          spec -> spec.recipe(new SimplifyReflectionHintRegistration()).parser(parser("spring-core-6")),
          java(
            """
              import org.springframework.aot.hint.MemberCategory;
              import org.springframework.aot.hint.RuntimeHints;

              class A {
                  void f(RuntimeHints hints) {
                      hints.reflection().registerType(String.class, MemberCategory.UNSAFE_ALLOCATED);
                  }
              }
              """
          )
        );
    }

    /**
     * In Kotlin, a Map argument to GenericMessage is wrapped in MessageHeaders(...), whether it is
     * a HashMap built inline (f) or a Map parameter (k). An argument already typed MessageHeaders
     * (g) is left unwrapped.
     */
    @Test
    void wrapGenericMessageMapInMessageHeaders() {
        // The existing MessageHeaders import is enough for the wrapped output, so no import change
        // is expected.
        rewriteRun(
          spec -> spec.recipe(new WrapGenericMessageMapInMessageHeaders()).parser(kotlinParser("spring-messaging-6")),
          kotlin(
            """
              import org.springframework.messaging.MessageHeaders
              import org.springframework.messaging.support.GenericMessage

              fun f() = GenericMessage("payload", HashMap<String, Any>())
              fun k(m: Map<String, Any>) = GenericMessage("payload", m)
              fun g(h: MessageHeaders) = GenericMessage("payload", h)
              """,
            """
              import org.springframework.messaging.MessageHeaders
              import org.springframework.messaging.support.GenericMessage

              fun f() = GenericMessage("payload", MessageHeaders(HashMap<String, Any>()))
              fun k(m: Map<String, Any>) = GenericMessage("payload", MessageHeaders(m))
              fun g(h: MessageHeaders) = GenericMessage("payload", h)
              """
          )
        );
    }
}
