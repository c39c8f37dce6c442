/*
 * Checks several Spring Framework 7 migration recipes, one per group of tests. Each test passes
 * its recipe through the spec lambda given to rewriteRun. The defaults method supplies only the
 * shared Java parser, which a few tests replace. A java() call with two texts expects that
 * rewrite, and a call with one text expects no change. The groups cover suffix pattern matching,
 * folding setObjectMapper into a constructor, the handleError signature, nullable optional web
 * parameters, empty path-match configuration, setPathMatcher calls, and replacing @Controller with
 * @RestController.
 */
package io.moderne.java.spring.framework;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.kotlin.KotlinParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.java.Assertions.srcTestJava;
import static org.openrewrite.kotlin.Assertions.kotlin;

class SpringFrameworkTest implements RewriteTest {

    /**
     * Applies to every test before its own spec lambda, so a test that calls parser(...) there
     * overrides this parser for that run only.
     */
    @Override
    public void defaults(RecipeSpec spec) {
        // The dependsOn stub compiles a bare ObjectMapper class in the package Jackson uses, so
        // the sources' ObjectMapper references resolve without Jackson on the classpath. The
        // Spring types come from the named classpath resources.
        spec.parser(JavaParser.fromJavaVersion()
          .classpathFromResources(new InMemoryExecutionContext(), "spring-web-6", "spring-webmvc-6", "spring-context-6", "spring-core-6")
          .dependsOn("package com.fasterxml.jackson.databind; public class ObjectMapper {}"));
    }

    @DocumentExample
    @Test
    void flagSuffixPatternMatch() {
        rewriteRun(
          spec -> spec.recipe(new FlagSuffixPatternMatchUsage()),
          java(
            """
              import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;

              class WebConfig {
                  void configurePathMatch(PathMatchConfigurer configurer) {
                      configurer.setUseSuffixPatternMatch(true);
                      configurer.setUseRegisteredSuffixPatternMatch(false);
                  }
              }
              """,
            """
              import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;

              class WebConfig {
                  void configurePathMatch(PathMatchConfigurer configurer) {
                      // TODO: Suffix pattern matching has been removed in Spring Framework 7.0. If your application relies on URL extensions like /users.json or /users.xml, migrate to content negotiation via Accept headers or use favorParameter(true) with a query parameter. See https://github.com/spring-projects/spring-framework/wiki/Spring-Framework-7.0-Release-Notes
                      /*~~(Suffix pattern matching has been removed in Spring Framework 7.0. This configuration requires manual migration.)~~>*/configurer.setUseSuffixPatternMatch(true);
                  }
              }
              """
          )
        );
    }

    /**
     * Marks the documented example for MigrateConverterSetObjectMapper.
     */
    @DocumentExample
    @Test
    void foldSetObjectMapperIntoConstructor() {
        // A no-argument construction followed by setObjectMapper on the same variable, then a
        // return of that variable, collapses into one statement: return new
        // MappingJackson2HttpMessageConverter(mapper).
        rewriteRun(
          spec -> spec.recipe(new MigrateConverterSetObjectMapper()),
          java(
            """
              import com.fasterxml.jackson.databind.ObjectMapper;
              import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

              class Config {
                  MappingJackson2HttpMessageConverter converter(ObjectMapper mapper) {
                      MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
                      converter.setObjectMapper(mapper);
                      return converter;
                  }
              }
              """,
            """
              import com.fasterxml.jackson.databind.ObjectMapper;
              import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

              class Config {
                  MappingJackson2HttpMessageConverter converter(ObjectMapper mapper) {
                      return new MappingJackson2HttpMessageConverter(mapper);
                  }
              }
              """
          )
        );
    }

    /**
     * Covers two converters built in the same method.
     */
    @Test
    void twoConvertersInOneMethodBothFolded() {
        // Both setter calls fold into their own declarations. Each converter keeps its constructor
        // argument, jsonMapper for first and otherMapper for second. The variables stay declared
        // because List.of uses them, rather than being returned directly as in the previous test.
        rewriteRun(
          spec -> spec.recipe(new MigrateConverterSetObjectMapper()),
          java(
            """
              import com.fasterxml.jackson.databind.ObjectMapper;
              import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
              import java.util.List;

              class Config {
                  List<MappingJackson2HttpMessageConverter> converters(ObjectMapper jsonMapper, ObjectMapper otherMapper) {
                      MappingJackson2HttpMessageConverter first = new MappingJackson2HttpMessageConverter();
                      first.setObjectMapper(jsonMapper);
                      MappingJackson2HttpMessageConverter second = new MappingJackson2HttpMessageConverter();
                      second.setObjectMapper(otherMapper);
                      return List.of(first, second);
                  }
              }
              """,
            """
              import com.fasterxml.jackson.databind.ObjectMapper;
              import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
              import java.util.List;

              class Config {
                  List<MappingJackson2HttpMessageConverter> converters(ObjectMapper jsonMapper, ObjectMapper otherMapper) {
                      MappingJackson2HttpMessageConverter first = new MappingJackson2HttpMessageConverter(jsonMapper);
                      MappingJackson2HttpMessageConverter second = new MappingJackson2HttpMessageConverter(otherMapper);
                      return List.of(first, second);
                  }
              }
              """
          )
        );
    }

    /**
     * Covers a setObjectMapper call on a converter the method did not construct.
     */
    @Test
    void setObjectMapperOnParameterGetsTodo() {
        rewriteRun(
          spec -> spec.recipe(new MigrateConverterSetObjectMapper()),
          java(
            """
              import com.fasterxml.jackson.databind.ObjectMapper;
              import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

              class Config {
                  void configure(MappingJackson2HttpMessageConverter converter) {
                      converter.setObjectMapper(new ObjectMapper());
                  }
              }
              """,
            """
              import com.fasterxml.jackson.databind.ObjectMapper;
              import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

              class Config {
                  void configure(MappingJackson2HttpMessageConverter converter) {
                      // TODO: setObjectMapper was removed in Spring Framework 7. Use constructor injection: new JacksonJsonHttpMessageConverter(new ObjectMapper())
                      converter.setObjectMapper(new ObjectMapper());
                  }
              }
              """
          )
        );
    }

    /**
     * Covers a setter argument that reads a variable declared after the converter.
     */
    @Test
    void setterArgumentCallOnLaterVariableGetsTodo() {
        rewriteRun(
          spec -> spec.recipe(new MigrateConverterSetObjectMapper()),
          java(
            """
              import com.fasterxml.jackson.databind.ObjectMapper;
              import java.util.function.Supplier;
              import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

              class Config {
                  Object converter() {
                      MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
                      Supplier<ObjectMapper> mappers = ObjectMapper::new;
                      converter.setObjectMapper(mappers.get());
                      return converter;
                  }
              }
              """,
            """
              import com.fasterxml.jackson.databind.ObjectMapper;
              import java.util.function.Supplier;
              import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

              class Config {
                  Object converter() {
                      MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
                      Supplier<ObjectMapper> mappers = ObjectMapper::new;
                      // TODO: setObjectMapper was removed in Spring Framework 7. Use constructor injection: new JacksonJsonHttpMessageConverter(mappers.get())
                      converter.setObjectMapper(mappers.get());
                      return converter;
                  }
              }
              """
          )
        );
    }

    /**
     * Marks the documented example for MigrateHandleErrorMethodInvocations.
     */
    @DocumentExample
    @Test
    void handleErrorInMainSourceGetsNullsAndTodo() {
        rewriteRun(
          spec -> spec.recipe(new MigrateHandleErrorMethodInvocations()),
          java(
            """
              import org.springframework.http.client.ClientHttpResponse;
              import org.springframework.web.client.DefaultResponseErrorHandler;

              class Handler extends DefaultResponseErrorHandler {
                  void check(DefaultResponseErrorHandler other, ClientHttpResponse response) throws Exception {
                      other.handleError(response);
                      handleError(response);
                  }
              }
              """,
            """
              import org.springframework.http.HttpMethod;
              import org.springframework.http.client.ClientHttpResponse;
              import org.springframework.web.client.DefaultResponseErrorHandler;

              import java.net.URI;

              class Handler extends DefaultResponseErrorHandler {
                  void check(DefaultResponseErrorHandler other, ClientHttpResponse response) throws Exception {
                      // TODO: Replace (URI) null and (HttpMethod) null with actual values
                      other.handleError((URI) null, (HttpMethod) null, response);
                      // TODO: Replace (URI) null and (HttpMethod) null with actual values
                      handleError((URI) null, (HttpMethod) null, response);
                  }
              }
              """
          )
        );
    }

    /**
     * Covers an unqualified handleError call inside test sources.
     */
    @Test
    void handleErrorWithoutSelectInTestSource() {
        rewriteRun(
          spec -> spec.recipe(new MigrateHandleErrorMethodInvocations()),
          srcTestJava(
            java(
              """
                import org.springframework.http.client.ClientHttpResponse;
                import org.springframework.web.client.DefaultResponseErrorHandler;

                class HandlerTest extends DefaultResponseErrorHandler {
                    void check(ClientHttpResponse response) throws Exception {
                        handleError(response);
                    }
                }
                """,
              """
                import org.springframework.http.HttpMethod;
                import org.springframework.http.client.ClientHttpResponse;
                import org.springframework.web.client.DefaultResponseErrorHandler;

                import java.net.URI;

                class HandlerTest extends DefaultResponseErrorHandler {
                    void check(ClientHttpResponse response) throws Exception {
                        handleError(URI.create("http://example.com"), HttpMethod.GET, response);
                    }
                }
                """
            )
          )
        );
    }

    /**
     * Marks the documented example for NullableSpringWebParameters.
     */
    @DocumentExample
    @Test
    void nullableOptionalWebParameters() {
        // For the String parameters id and q, required = false is removed and @Nullable from
        // JSpecify is placed before the web annotation. Other attributes such as name = "q"
        // remain. The primitive int page keeps required = false and gets no @Nullable, since an
        // int cannot hold null.
        rewriteRun(
          spec -> spec.recipe(new NullableSpringWebParameters()),
          java(
            """
              import org.springframework.web.bind.annotation.PathVariable;
              import org.springframework.web.bind.annotation.RequestParam;

              class Api {
                  String get(@PathVariable(required = false) String id, @RequestParam(name = "q", required = false) String q,
                             @RequestParam(required = false) int page) {
                      return id;
                  }
              }
              """,
            """
              import org.jspecify.annotations.Nullable;
              import org.springframework.web.bind.annotation.PathVariable;
              import org.springframework.web.bind.annotation.RequestParam;

              class Api {
                  String get(@Nullable @PathVariable String id, @Nullable @RequestParam(name = "q") String q,
                             @RequestParam(required = false) int page) {
                      return id;
                  }
              }
              """
          )
        );
    }

    /**
     * Covers the same recipe applied to Kotlin source.
     */
    @Test
    void nullableLeavesKotlinAlone() {
        // This run replaces the Java parser with a Kotlin parser on the spring-web-6 classpath.
        // The Kotlin function, whose parameter type String? is already nullable, must come out
        // unchanged.
        rewriteRun(
          spec -> spec.recipe(new NullableSpringWebParameters())
            .parser(KotlinParser.builder().classpathFromResources(new InMemoryExecutionContext(), "spring-web-6")),
          kotlin(
            """
              import org.springframework.web.bind.annotation.RequestParam

              class Api {
                  fun get(@RequestParam(required = false) q: String?): String? = q
              }
              """
          )
        );
    }

    /**
     * Marks the documented example for RemoveEmptyPathMatchConfiguration.
     */
    @DocumentExample
    @Test
    void removeEmptyConfigurePathMatch() {
        // The empty configurePathMatch override is deleted together with its @Override annotation.
        // The expected output still keeps the now-unused PathMatchConfigurer import.
        rewriteRun(
          spec -> spec.recipe(new RemoveEmptyPathMatchConfiguration()),
          java(
            """
              import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
              import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

              class WebConfig implements WebMvcConfigurer {
                  @Override
                  public void configurePathMatch(PathMatchConfigurer configurer) {
                  }
              }
              """,
            """
              import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
              import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

              class WebConfig implements WebMvcConfigurer {
              }
              """
          )
        );
    }

    /**
     * Covers the reactive configurer, where only the empty method should go.
     */
    @Test
    void removeEmptyWebFluxConfigurePathMatchingOnly() {
        // The parser is replaced by one holding only a stub of the reactive PathMatchConfigurer.
        // The empty configurePathMatching in FluxConfig is removed even though that class
        // implements no interface. OtherFluxConfig's method, which makes a call, must stay.
        rewriteRun(
          spec -> spec.recipe(new RemoveEmptyPathMatchConfiguration())
            .parser(JavaParser.fromJavaVersion().dependsOn(
              "package org.springframework.web.reactive.config; public class PathMatchConfigurer { public void setUseCaseSensitiveMatch(Boolean b) {} }")),
          java(
            """
              import org.springframework.web.reactive.config.PathMatchConfigurer;

              class FluxConfig {
                  public void configurePathMatching(PathMatchConfigurer configurer) {
                  }
              }
              class OtherFluxConfig {
                  public void configurePathMatching(PathMatchConfigurer configurer) {
                      configurer.setUseCaseSensitiveMatch(true);
                  }
              }
              """,
            """
              import org.springframework.web.reactive.config.PathMatchConfigurer;

              class FluxConfig {
              }
              class OtherFluxConfig {
                  public void configurePathMatching(PathMatchConfigurer configurer) {
                      configurer.setUseCaseSensitiveMatch(true);
                  }
              }
              """
          )
        );
    }

    /**
     * Covers a body that contains an empty statement as well as a real call.
     */
    @Test
    void pathMatchWithLeadingEmptyStatementStays() {
        // The body holds an empty statement followed by a real configurer call, so it does not
        // count as empty and the source must stay unchanged.
        rewriteRun(
          spec -> spec.recipe(new RemoveEmptyPathMatchConfiguration()),
          java(
            """
              import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;

              class WebConfig {
                  public void configurePathMatch(PathMatchConfigurer configurer) {
                      ;
                      configurer.setUseTrailingSlashMatch(true);
                  }
              }
              """
          )
        );
    }

    /**
     * Marks the documented example for RemoveSetPathMatcherCall.
     */
    @DocumentExample
    @Test
    void removeSetPathMatcherStatement() {
        // The standalone call with a no-argument AntPathMatcher is deleted. The chained call
        // passing "." to AntPathMatcher stays, so the AntPathMatcher import is kept because it is
        // still referenced.
        rewriteRun(
          spec -> spec.recipe(new RemoveSetPathMatcherCall()),
          java(
            """
              import org.springframework.util.AntPathMatcher;
              import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;

              class WebConfig {
                  void configurePathMatch(PathMatchConfigurer configurer) {
                      configurer.setPathMatcher(new AntPathMatcher());
                      configurer.setPathMatcher(new AntPathMatcher(".")).setUseTrailingSlashMatch(true);
                  }
              }
              """,
            """
              import org.springframework.util.AntPathMatcher;
              import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;

              class WebConfig {
                  void configurePathMatch(PathMatchConfigurer configurer) {
                      configurer.setPathMatcher(new AntPathMatcher(".")).setUseTrailingSlashMatch(true);
                  }
              }
              """
          )
        );
    }

    /**
     * Covers a no-argument setPathMatcher call at the head of a chain.
     */
    @Test
    void removeSetPathMatcherFromChain() {
        // Only the setPathMatcher link is dropped, and the chain continues directly from
        // configurer with setUseTrailingSlashMatch. With no AntPathMatcher left, its import is
        // removed as well.
        rewriteRun(
          spec -> spec.recipe(new RemoveSetPathMatcherCall()),
          java(
            """
              import org.springframework.util.AntPathMatcher;
              import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;

              class WebConfig {
                  void configurePathMatch(PathMatchConfigurer configurer) {
                      configurer.setPathMatcher(new AntPathMatcher()).setUseTrailingSlashMatch(true);
                  }
              }
              """,
            """
              import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;

              class WebConfig {
                  void configurePathMatch(PathMatchConfigurer configurer) {
                      configurer.setUseTrailingSlashMatch(true);
                  }
              }
              """
          )
        );
    }

    /**
     * Marks the documented example for ReplaceControllerWithRestController.
     */
    @DocumentExample
    @Test
    void restControllerWhenAllHandlersHaveResponseBody() {
        // Every handler carries @ResponseBody, so @Controller becomes @RestController and the
        // method-level @ResponseBody is removed. Imports switch from Controller and ResponseBody
        // to RestController.
        rewriteRun(
          spec -> spec.recipe(new ReplaceControllerWithRestController()),
          java(
            """
              import org.springframework.stereotype.Controller;
              import org.springframework.web.bind.annotation.GetMapping;
              import org.springframework.web.bind.annotation.ResponseBody;

              @Controller
              class Api {
                  @GetMapping("/a")
                  @ResponseBody
                  String a() {
                      return "a";
                  }
              }
              """,
            """
              import org.springframework.web.bind.annotation.GetMapping;
              import org.springframework.web.bind.annotation.RestController;

              @RestController
              class Api {
                  @GetMapping("/a")
                  String a() {
                      return "a";
                  }
              }
              """
          )
        );
    }

    @Test
    void restControllerFromClassLevelResponseBody() {
        // A class-level @ResponseBody beside @Controller is merged into @RestController, even
        // though the class has no handler methods.
        rewriteRun(
          spec -> spec.recipe(new ReplaceControllerWithRestController()),
          java(
            """
              import org.springframework.stereotype.Controller;
              import org.springframework.web.bind.annotation.ResponseBody;

              @Controller
              @ResponseBody
              class Api {
              }
              """,
            """
              import org.springframework.web.bind.annotation.RestController;

              @RestController
              class Api {
              }
              """
          )
        );
    }

    /**
     * Covers a controller that mixes body handlers with a view handler.
     */
    @Test
    void controllerWithViewHandlerStays() {
        // index() has no @ResponseBody, so the class keeps @Controller and a() keeps its own
        // @ResponseBody. The whole source is expected to stay unchanged.
        rewriteRun(
          spec -> spec.recipe(new ReplaceControllerWithRestController()),
          java(
            """
              import org.springframework.stereotype.Controller;
              import org.springframework.web.bind.annotation.GetMapping;
              import org.springframework.web.bind.annotation.ResponseBody;

              @Controller
              class Pages {
                  @GetMapping("/a")
                  @ResponseBody
                  String a() {
                      return "a";
                  }

                  @GetMapping("/")
                  String index() {
                      return "index";
                  }
              }
              """
          )
        );
    }
}
