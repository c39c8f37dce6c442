/*
 * Checks, through before-and-after source pairs, that each Spring Boot 4 migration recipe rewrites
 * Java, properties and YAML sources as expected and leaves non-matching sources alone. Every test
 * calls rewriteRun with a spec that installs one recipe and, for Java, a parser, then passes
 * sources built with java, properties or yaml. A source given one text must stay unchanged; a
 * source given two must become the second. The parser helpers cp, sqs, logstash, retry, mvc and
 * docker build classpaths from bundled library jars named by artifact, from inline source
 * declarations of the types a recipe matches, or from both. Tests share no mutable state, and each
 * run gets its own parser builder.
 */
package io.moderne.java.spring.boot4;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.properties.Assertions.properties;
import static org.openrewrite.yaml.Assertions.yaml;

/**
 * Runs under JUnit 5. RewriteTest supplies rewriteRun, which parses each source, applies the
 * spec's recipe and compares the printed result with the expected text. By default it also checks
 * that types in the results are attributed. Tests are grouped by recipe, and each group is
 * introduced by a line comment naming it.
 */
class SpringBoot4Test implements RewriteTest {

    /**
     * Builds a Java parser whose classpath comes from the jars among the test resources that match
     * the given names, such as spring-boot-3 or spring-test-6.2. Recipes that match on fully
     * qualified types then see the library versions a migration starts from. The varargs accept
     * any number of names, and the other helpers build on it.
     */
    private static JavaParser.Builder<?, ?> cp(String... names) {
        // fromJavaVersion picks the parser for the running JDK. The new InMemoryExecutionContext
        // serves only to resolve the resource jars for this one builder, so each call starts
        // without shared context.
        return JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), names);
    }

    // AddAutoConfigureMockMvc

    @DocumentExample
    @Test
    void addAutoConfigureMockMvc() {
        // Expects @AutoConfigureMockMvc, imported from the Boot 3 test autoconfigure web servlet
        // package, to be added above @SpringBootTest on a class that declares a MockMvc field. The
        // new import is sorted into place ahead of the existing ones.
        rewriteRun(
          spec -> spec.recipe(new AddAutoConfigureMockMvc())
            .parser(cp("spring-boot-test-2", "spring-test-6.2", "spring-boot-test-autoconfigure-3")),
          java(
            """
              import org.springframework.boot.test.context.SpringBootTest;
              import org.springframework.test.web.servlet.MockMvc;

              @SpringBootTest
              class WebTest {
                  MockMvc mvc;
              }
              """,
            """
              import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
              import org.springframework.boot.test.context.SpringBootTest;
              import org.springframework.test.web.servlet.MockMvc;

              @AutoConfigureMockMvc
              @SpringBootTest
              class WebTest {
                  MockMvc mvc;
              }
              """
          )
        );
    }

    /**
     * Both sources have only a before text, so the run fails if the recipe changes either of them.
     * One jar differs from the previous test: spring-boot-webmvc-test-4, which provides the
     * annotation in its relocated package.
     */
    @Test
    void addAutoConfigureMockMvcLeavesAnnotatedOrFieldlessClasses() {
        // Covers two skip rules. Class A already carries @AutoConfigureMockMvc from the relocated
        // package. Class B takes MockMvc only as a method parameter, not as a field. Neither may
        // get the annotation.
        rewriteRun(
          spec -> spec.recipe(new AddAutoConfigureMockMvc())
            .parser(cp("spring-boot-test-2", "spring-test-6.2", "spring-boot-webmvc-test-4")),
          java(
            """
              import org.springframework.boot.test.context.SpringBootTest;
              import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
              import org.springframework.test.web.servlet.MockMvc;

              @AutoConfigureMockMvc
              @SpringBootTest
              class A {
                  MockMvc mvc;
              }
              """
          ),
          java(
            """
              import org.springframework.boot.test.context.SpringBootTest;
              import org.springframework.test.web.servlet.MockMvc;

              @SpringBootTest
              class B {
                  void m(MockMvc mvc) {
                  }
              }
              """
          )
        );
    }

    // AddLenientMockitoSettings

    @Test
    void addLenientMockitoSettings() {
        // Expects @MockitoSettings(strictness = Strictness.LENIENT), with imports for both types,
        // when the class is extended with MockitoExtension and declares a @MockitoBean field. The
        // new annotation goes after @ExtendWith. The Mockito and JUnit jars are on the classpath
        // so these annotations resolve to their library types.
        rewriteRun(
          spec -> spec.recipe(new AddLenientMockitoSettings())
            .parser(cp("spring-test-6.2", "mockito-junit-jupiter-5", "mockito-core-5", "junit-jupiter-api-5")),
          java(
            """
              import org.junit.jupiter.api.extension.ExtendWith;
              import org.mockito.junit.jupiter.MockitoExtension;
              import org.springframework.test.context.bean.override.mockito.MockitoBean;

              @ExtendWith(MockitoExtension.class)
              class ServiceTest {
                  @MockitoBean
                  Runnable task;
              }
              """,
            """
              import org.junit.jupiter.api.extension.ExtendWith;
              import org.mockito.junit.jupiter.MockitoExtension;
              import org.mockito.junit.jupiter.MockitoSettings;
              import org.mockito.quality.Strictness;
              import org.springframework.test.context.bean.override.mockito.MockitoBean;

              @ExtendWith(MockitoExtension.class)
              @MockitoSettings(strictness = Strictness.LENIENT)
              class ServiceTest {
                  @MockitoBean
                  Runnable task;
              }
              """
          )
        );
    }

    /**
     * No expected text is given, so this checks that the recipe leaves the class untouched.
     */
    @Test
    void addLenientMockitoSettingsNeedsMockitoExtensionOnClass() {
        // The class has a @MockitoSpyBean field and mentions MockitoExtension.class, but only in a
        // field initializer, not in an @ExtendWith on the class. The expected result is no change,
        // so a bare reference to the extension type must not trigger the annotation.
        rewriteRun(
          spec -> spec.recipe(new AddLenientMockitoSettings())
            .parser(cp("spring-test-6.2", "mockito-junit-jupiter-5", "mockito-core-5", "junit-jupiter-api-5")),
          java(
            """
              import org.mockito.junit.jupiter.MockitoExtension;
              import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

              class ServiceTest {
                  @MockitoSpyBean
                  Runnable task;
                  Class<?> ext = MockitoExtension.class;
              }
              """
          )
        );
    }

    // AddMssqlKerberosJaasConfig

    @Test
    void addMssqlKerberosJaasConfig() {
        // Properties and YAML run together with no parser, since neither needs Java types. Worked
        // through: the first URL has integratedSecurity=true and ends with a semicolon, so
        // useDefaultJaasConfig=true; is appended and the trailing separator is kept. The second
        // URL already states useDefaultJaasConfig=false and stays. The third has no
        // integrated-security or Kerberos setting and stays. In YAML,
        // authenticationScheme=JavaKerberos has no trailing semicolon, so
        // ;useDefaultJaasConfig=true is appended.
        rewriteRun(
          spec -> spec.recipe(new AddMssqlKerberosJaasConfig()),
          properties(
            """
              spring.datasource.url=jdbc:sqlserver://db:1433;databaseName=app;integratedSecurity=true;
              other.url=jdbc:sqlserver://db:1433;integratedSecurity=true;useDefaultJaasConfig=false
              plain.url=jdbc:sqlserver://db:1433;user=sa
              """,
            """
              spring.datasource.url=jdbc:sqlserver://db:1433;databaseName=app;integratedSecurity=true;useDefaultJaasConfig=true;
              other.url=jdbc:sqlserver://db:1433;integratedSecurity=true;useDefaultJaasConfig=false
              plain.url=jdbc:sqlserver://db:1433;user=sa
              """
          ),
          yaml(
            """
              spring:
                datasource:
                  url: jdbc:sqlserver://db:1433;authenticationScheme=JavaKerberos
              """,
            """
              spring:
                datasource:
                  url: jdbc:sqlserver://db:1433;authenticationScheme=JavaKerberos;useDefaultJaasConfig=true
              """
          )
        );
    }

    // AddUserDetailsServiceAutoConfigurationExclusionToAnnotations

    @Test
    void addUserDetailsServiceExclusion() {
        // Worked through: the single exclude value SecurityAutoConfiguration.class becomes a
        // braced array holding it plus UserDetailsServiceAutoConfiguration.class. An import for
        // the added class is placed after the existing security import.
        rewriteRun(
          spec -> spec.recipe(new AddUserDetailsServiceAutoConfigurationExclusionToAnnotations())
            .parser(cp("spring-boot-autoconfigure-3", "spring-boot-3")),
          java(
            """
              import org.springframework.boot.autoconfigure.SpringBootApplication;
              import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;

              @SpringBootApplication(exclude = SecurityAutoConfiguration.class)
              class App {
              }
              """,
            """
              import org.springframework.boot.autoconfigure.SpringBootApplication;
              import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
              import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;

              @SpringBootApplication(exclude = {SecurityAutoConfiguration.class, UserDetailsServiceAutoConfiguration.class})
              class App {
              }
              """
          )
        );
    }

    /**
     * Two sources in one run: one that needs the entry appended and one that already has it.
     */
    @Test
    void addUserDetailsServiceExclusionToArrayAndKeepsCompleteOnes() {
        // The first source appends the missing class to the end of an existing two-element array,
        // and this time on @EnableAutoConfiguration rather than @SpringBootApplication. The
        // second, Done, already lists both classes and must stay as written, so the entry is never
        // added twice.
        rewriteRun(
          spec -> spec.recipe(new AddUserDetailsServiceAutoConfigurationExclusionToAnnotations())
            .parser(cp("spring-boot-autoconfigure-3", "spring-boot-3")),
          java(
            """
              import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
              import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
              import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;

              @EnableAutoConfiguration(exclude = {DataSourceAutoConfiguration.class, SecurityAutoConfiguration.class})
              class App {
              }
              """,
            """
              import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
              import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
              import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
              import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;

              @EnableAutoConfiguration(exclude = {DataSourceAutoConfiguration.class, SecurityAutoConfiguration.class, UserDetailsServiceAutoConfiguration.class})
              class App {
              }
              """
          ),
          java(
            """
              import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
              import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
              import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;

              @EnableAutoConfiguration(exclude = {SecurityAutoConfiguration.class, UserDetailsServiceAutoConfiguration.class})
              class Done {
              }
              """
          )
        );
    }

    // AddWithHttpClientDefaultsToReactorBuilders

    @Test
    void addWithHttpClientDefaults() {
        // Expects withHttpClientDefaults() immediately after reactor() on both builder types,
        // whether the chain goes on to build() or ends there. The spring-web-6 jar is added so the
        // types these builders refer to resolve.
        rewriteRun(
          spec -> spec.recipe(new AddWithHttpClientDefaultsToReactorBuilders()).parser(cp("spring-boot-3", "spring-web-6")),
          java(
            """
              import org.springframework.boot.http.client.ClientHttpRequestFactoryBuilder;
              import org.springframework.boot.http.client.reactive.ClientHttpConnectorBuilder;

              class Config {
                  Object a = ClientHttpRequestFactoryBuilder.reactor().build();
                  Object b = ClientHttpConnectorBuilder.reactor();
              }
              """,
            """
              import org.springframework.boot.http.client.ClientHttpRequestFactoryBuilder;
              import org.springframework.boot.http.client.reactive.ClientHttpConnectorBuilder;

              class Config {
                  Object a = ClientHttpRequestFactoryBuilder.reactor().withHttpClientDefaults().build();
                  Object b = ClientHttpConnectorBuilder.reactor().withHttpClientDefaults();
              }
              """
          )
        );
    }

    /**
     * Both chains have no expected text, so any change to either fails the run.
     */
    @Test
    void addWithHttpClientDefaultsSkipsOptedInChains() {
        // One chain already calls withHttpClientDefaults(). The other goes on to
        // withConnectTimeout and proxyWithSystemProperties. Both must stay as written. Type
        // validation is off, so types that spring-boot-3 alone cannot resolve in this source do
        // not fail the run.
        rewriteRun(
          spec -> spec.recipe(new AddWithHttpClientDefaultsToReactorBuilders()).parser(cp("spring-boot-3"))
            .typeValidationOptions(TypeValidation.none()),
          java(
            """
              import org.springframework.boot.http.client.ClientHttpRequestFactoryBuilder;
              import org.springframework.boot.http.client.reactive.ClientHttpConnectorBuilder;

              class Config {
                  Object a = ClientHttpRequestFactoryBuilder.reactor().withHttpClientDefaults();
                  Object b = ClientHttpConnectorBuilder.reactor().withConnectTimeout(null).proxyWithSystemProperties();
              }
              """
          )
        );
    }

    // FlagDeprecatedReactorNettyHttpClientMapper

    @Test
    void flagDeprecatedReactorNettyHttpClientMapper() {
        rewriteRun(
          spec -> spec.recipe(new FlagDeprecatedReactorNettyHttpClientMapper())
            .parser(cp("spring-boot-autoconfigure-3")),
          java(
            """
              import org.springframework.boot.autoconfigure.web.reactive.function.client.ReactorNettyHttpClientMapper;

              abstract class Mapper implements ReactorNettyHttpClientMapper {
              }
              """,
            """
              import org.springframework.boot.autoconfigure.web.reactive.function.client.ReactorNettyHttpClientMapper;

              // TODO: Migrate to ClientHttpConnectorBuilderCustomizer<ReactorClientHttpConnectorBuilder>. See https://docs.spring.io/spring-boot/3.5/api/java/org/springframework/boot/autoconfigure/http/client/reactive/ClientHttpConnectorBuilderCustomizer.html
              /*~~(ReactorNettyHttpClientMapper is deprecated and will be removed in Spring Boot 4.0. Migrate to ClientHttpConnectorBuilderCustomizer<ReactorClientHttpConnectorBuilder>.)~~>*/abstract class Mapper implements ReactorNettyHttpClientMapper {
              }
              """
          )
        );
    }

    // FlagGrpcClientStubsForImportGrpcClients

    @Test
    void flagGrpcClientStubs() {
        rewriteRun(
          spec -> spec.recipe(new FlagGrpcClientStubsForImportGrpcClients())
            .parser(JavaParser.fromJavaVersion().dependsOn(
              "package io.grpc.stub; public abstract class AbstractStub<S extends AbstractStub<S>> {}",
              "package demo; public class GreeterStub extends io.grpc.stub.AbstractStub<GreeterStub> {}")),
          java(
            """
              import demo.GreeterStub;

              class Client {
                  Client(GreeterStub stub) {
                  }
              }
              """,
            """
              import demo.GreeterStub;

              // TODO: Spring gRPC 1.1 no longer auto-registers generated client stubs. Add `@ImportGrpcClients` (listing the stub types, or a base package) to a `@Configuration` class so the gRPC client stubs injected here are registered as beans. See https://github.com/spring-projects/spring-grpc/wiki/Spring-gRPC-1.1-Migration-Guide

              /*~~(Spring gRPC 1.1 requires `@ImportGrpcClients` to register client stubs that were previously auto-scanned.)~~>*/class Client {
                  Client(GreeterStub stub) {
                  }
              }
              """
          ),
          java(
            """
              import demo.GreeterStub;

              class Other {
                  void use() {
                      GreeterStub local = null;
                  }
              }
              """
          )
        );
    }

    // InsertPropertyMapperAlwaysMethodInvocation

    @Test
    void insertPropertyMapperAlways() {
        // Worked through: map.from(name).to(target) becomes map.from(name).always().to(target).
        // The always() call sits just before to(...), even though the mapper is held in a local
        // variable rather than chained from PropertyMapper.get().
        rewriteRun(
          spec -> spec.recipe(new InsertPropertyMapperAlwaysMethodInvocation()).parser(cp("spring-boot-3")),
          java(
            """
              import java.util.function.Consumer;
              import org.springframework.boot.context.properties.PropertyMapper;

              class Mapping {
                  void map(String name, Consumer<String> target) {
                      PropertyMapper map = PropertyMapper.get();
                      map.from(name).to(target);
                  }
              }
              """,
            """
              import java.util.function.Consumer;
              import org.springframework.boot.context.properties.PropertyMapper;

              class Mapping {
                  void map(String name, Consumer<String> target) {
                      PropertyMapper map = PropertyMapper.get();
                      map.from(name).always().to(target);
                  }
              }
              """
          )
        );
    }

    /**
     * A single before text, so neither statement may gain always().
     */
    @Test
    void insertPropertyMapperAlwaysSkipsNullSkippingChains() {
        // Both chains already skip null sources. The first calls whenNonNull() inside the chain.
        // The second uses a mapper created with alwaysApplyingWhenNonNull(), which is visible only
        // in the initializer of the local map, not in the from(...).to(...) chain itself.
        rewriteRun(
          spec -> spec.recipe(new InsertPropertyMapperAlwaysMethodInvocation()).parser(cp("spring-boot-3")),
          java(
            """
              import java.util.function.Consumer;
              import org.springframework.boot.context.properties.PropertyMapper;

              class Mapping {
                  void map(String name, Consumer<String> target) {
                      PropertyMapper.get().from(name).whenNonNull().to(target);
                      PropertyMapper map = PropertyMapper.get().alwaysApplyingWhenNonNull();
                      map.from(name).to(target);
                  }
              }
              """
          )
        );
    }

    /**
     * Covers the overload of to that takes an extra value and a combining function.
     */
    @Test
    void insertPropertyMapperAlwaysKeepsAllArguments() {
        // The two-argument form to(prefix, String::concat) returns a value. It still gets always()
        // inserted before it, keeps both arguments in order and stays inside the return statement.
        rewriteRun(
          spec -> spec.recipe(new InsertPropertyMapperAlwaysMethodInvocation()).parser(cp("spring-boot-3")),
          java(
            """
              import org.springframework.boot.context.properties.PropertyMapper;

              class Mapping {
                  String map(String name, String prefix) {
                      return PropertyMapper.get().from(name).to(prefix, String::concat);
                  }
              }
              """,
            """
              import org.springframework.boot.context.properties.PropertyMapper;

              class Mapping {
                  String map(String name, String prefix) {
                      return PropertyMapper.get().from(name).always().to(prefix, String::concat);
                  }
              }
              """
          )
        );
    }

    // MigrateAutoConfigureMockMvcHtmlUnit

    @Test
    void migrateAutoConfigureMockMvcHtmlUnit() {
        // Worked through: webClientEnabled = false and webDriverEnabled = false fold into htmlUnit
        // = @HtmlUnit(webClient = false, webDriver = false), and addFilters = false stays first.
        // The annotation import moves to the webmvc test autoconfigure package, and a nested
        // HtmlUnit import is added. PlainTest has neither HtmlUnit attribute and stays unchanged,
        // import included.
        rewriteRun(
          spec -> spec.recipe(new MigrateAutoConfigureMockMvcHtmlUnit()).parser(cp("spring-boot-test-autoconfigure-3")),
          java(
            """
              import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;

              @AutoConfigureMockMvc(addFilters = false, webClientEnabled = false, webDriverEnabled = false)
              class WebTest {
              }
              """,
            """
              import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
              import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc.HtmlUnit;

              @AutoConfigureMockMvc(addFilters = false, htmlUnit = @HtmlUnit(webClient = false, webDriver = false))
              class WebTest {
              }
              """
          ),
          java(
            """
              import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;

              @AutoConfigureMockMvc(addFilters = false)
              class PlainTest {
              }
              """
          )
        );
    }

    // MigrateAwspringSqsMessageConverter

    private static JavaParser.Builder<?, ?> sqs() {
        // Declares in source only the SQS types the recipe touches: a JsonMapper in the Jackson 3
        // package, the converter interface and abstract base with setObjectMapper and
        // setPayloadTypeHeader, the concrete SqsMessagingMessageConverter, and a template builder
        // offering both configureDefaultConverter and messageConverter. SqsTemplate.builder()
        // gives the tests a typed entry point for the chain.
        return JavaParser.fromJavaVersion().dependsOn(
          "package tools.jackson.databind.json; public class JsonMapper {}",
          """
            package io.awspring.cloud.sqs.support.converter;
            public abstract class AbstractMessagingMessageConverter<S> implements MessagingMessageConverter<S> {
                public void setObjectMapper(tools.jackson.databind.json.JsonMapper m) {}
                public void setPayloadTypeHeader(String h) {}
            }
            """,
          "package io.awspring.cloud.sqs.support.converter; public interface MessagingMessageConverter<S> {}",
          "package io.awspring.cloud.sqs.support.converter; public class SqsMessagingMessageConverter extends AbstractMessagingMessageConverter<Object> {}",
          """
            package io.awspring.cloud.sqs.operations;
            import io.awspring.cloud.sqs.support.converter.*;
            public interface SqsTemplateBuilder {
                SqsTemplateBuilder configureDefaultConverter(java.util.function.Consumer<SqsMessagingMessageConverter> c);
                SqsTemplateBuilder messageConverter(MessagingMessageConverter<Object> c);
            }
            """,
          "package io.awspring.cloud.sqs.operations; public class SqsTemplate { public static SqsTemplateBuilder builder() { return null; } }");
    }

    /**
     * The simple case: the configurer lambda is one expression that calls setObjectMapper.
     */
    @Test
    void migrateAwspringSqsMessageConverter() {
        // Worked through: configureDefaultConverter(c -> c.setObjectMapper(mapper)) becomes
        // messageConverter(new SqsMessagingMessageConverter(mapper)). The argument of
        // setObjectMapper moves into the constructor, and an import for the converter class is
        // added between the existing ones.
        rewriteRun(
          spec -> spec.recipe(new MigrateAwspringSqsMessageConverter()).parser(sqs()),
          java(
            """
              import io.awspring.cloud.sqs.operations.SqsTemplate;
              import tools.jackson.databind.json.JsonMapper;

              class Sqs {
                  Object template(JsonMapper mapper) {
                      return SqsTemplate.builder().configureDefaultConverter(c -> c.setObjectMapper(mapper));
                  }
              }
              """,
            """
              import io.awspring.cloud.sqs.operations.SqsTemplate;
              import io.awspring.cloud.sqs.support.converter.SqsMessagingMessageConverter;
              import tools.jackson.databind.json.JsonMapper;

              class Sqs {
                  Object template(JsonMapper mapper) {
                      return SqsTemplate.builder().messageConverter(new SqsMessagingMessageConverter(mapper));
                  }
              }
              """
          )
        );
    }

    @Test
    void migrateAwspringSqsMessageConverterFlagsLargerConfigurers() {
        rewriteRun(
          spec -> spec.recipe(new MigrateAwspringSqsMessageConverter()).parser(sqs()),
          java(
            """
              import io.awspring.cloud.sqs.operations.SqsTemplate;
              import tools.jackson.databind.json.JsonMapper;

              class Sqs {
                  Object template(JsonMapper mapper) {
                      return SqsTemplate.builder()
                              .configureDefaultConverter(c -> {
                                  c.setObjectMapper(mapper);
                                  c.setPayloadTypeHeader("type");
                              });
                  }
              }
              """,
            """
              import io.awspring.cloud.sqs.operations.SqsTemplate;
              import tools.jackson.databind.json.JsonMapper;

              class Sqs {
                  Object template(JsonMapper mapper) {
                      return SqsTemplate.builder()
                              // TODO: setObjectMapper was removed from the default converter in spring-cloud-aws 4.0. Supply the JsonMapper via the SqsMessagingMessageConverter constructor and pass it to .messageConverter(...) instead.
                              .configureDefaultConverter(c -> {
                                  c.setObjectMapper(mapper);
                                  c.setPayloadTypeHeader("type");
                              });
                  }
              }
              """
          )
        );
    }

    // MigrateJsonFactoryDecorator

    private static JavaParser.Builder<?, ?> logstash() {
        // Combines the jackson-core-2 jar, which provides JsonFactory, its Feature enum and
        // JsonFactoryBuilder, with a source declaration of the old logstash JsonFactoryDecorator
        // interface, whose decorate method takes and returns a JsonFactory.
        return cp("jackson-core-2").dependsOn("""
          package net.logstash.logback.decorate;
          import com.fasterxml.jackson.core.JsonFactory;
          public interface JsonFactoryDecorator {
              JsonFactory decorate(JsonFactory factory);
          }
          """);
    }

    /**
     * The full fold, where every statement before the return is a setter on the factory.
     */
    @Test
    void migrateJsonFactoryDecorator() {
        // Worked through: each mutator becomes a builder call in one returned chain.
        // setRootValueSeparator(" ") becomes rootValueSeparator(" "), and disable(feature) becomes
        // configure(feature, false). The parameter is renamed from factory to builder, the return
        // type becomes JsonFactoryBuilder, the JsonFactoryBuilder import is added and the
        // decorator import is swapped.
        rewriteRun(
          spec -> spec.recipe(new MigrateJsonFactoryDecorator()).parser(logstash()),
          java(
            """
              import com.fasterxml.jackson.core.JsonFactory;
              import net.logstash.logback.decorate.JsonFactoryDecorator;

              class Decorator implements JsonFactoryDecorator {
                  @Override
                  public JsonFactory decorate(JsonFactory factory) {
                      factory.setRootValueSeparator(" ");
                      factory.disable(JsonFactory.Feature.INTERN_FIELD_NAMES);
                      return factory;
                  }
              }
              """,
            """
              import com.fasterxml.jackson.core.JsonFactory;
              import com.fasterxml.jackson.core.JsonFactoryBuilder;
              import net.logstash.logback.decorate.TokenStreamFactoryBuilderDecorator;

              class Decorator implements TokenStreamFactoryBuilderDecorator<JsonFactory, JsonFactoryBuilder> {
                  @Override
                  public JsonFactoryBuilder decorate(JsonFactoryBuilder builder) {
                      return builder
                              .rootValueSeparator(" ")
                              .configure(JsonFactory.Feature.INTERN_FIELD_NAMES, false);
                  }
              }
              """
          )
        );
    }

    @Test
    void migrateJsonFactoryDecoratorFlagsWhatItCannotFold() {
        rewriteRun(
          // the kept setCodec(..) call has no JsonFactoryBuilder method: the TODO asks for a manual fix
          spec -> spec.recipe(new MigrateJsonFactoryDecorator()).parser(logstash())
            .afterTypeValidationOptions(TypeValidation.all().methodInvocations(false)),
          java(
            """
              import com.fasterxml.jackson.core.JsonFactory;
              import net.logstash.logback.decorate.JsonFactoryDecorator;

              class Decorators {
                  Object copying = new JsonFactoryDecorator() {
                      @Override
                      public JsonFactory decorate(JsonFactory factory) {
                          JsonFactory copy = factory.copy();
                          return copy;
                      }
                  };
              }
              """,
            """
              import com.fasterxml.jackson.core.JsonFactory;
              import com.fasterxml.jackson.core.JsonFactoryBuilder;
              import net.logstash.logback.decorate.TokenStreamFactoryBuilderDecorator;

              class Decorators {
                  Object copying = new TokenStreamFactoryBuilderDecorator<JsonFactory, JsonFactoryBuilder>() {
                      @Override
                      public JsonFactoryBuilder decorate(JsonFactoryBuilder factory) {
                          JsonFactory copy = factory.copy();
                          // TODO logstash-logback-encoder 9: this body uses statements that could not be folded into the JsonFactoryBuilder chain automatically. Adapt manually; see https://github.com/logfellow/logstash-logback-encoder/releases/tag/logstash-logback-encoder-9.0
                          return copy;
                      }
                  };
              }
              """
          ),
          java(
            """
              import com.fasterxml.jackson.core.JsonFactory;
              import net.logstash.logback.decorate.JsonFactoryDecorator;

              class CodecDecorator implements JsonFactoryDecorator {
                  @Override
                  public JsonFactory decorate(JsonFactory factory) {
                      factory.setCodec(null);
                      return factory;
                  }
              }
              """,
            """
              import com.fasterxml.jackson.core.JsonFactory;
              import com.fasterxml.jackson.core.JsonFactoryBuilder;
              import net.logstash.logback.decorate.TokenStreamFactoryBuilderDecorator;

              class CodecDecorator implements TokenStreamFactoryBuilderDecorator<JsonFactory, JsonFactoryBuilder> {
                  @Override
                  public JsonFactoryBuilder decorate(JsonFactoryBuilder builder) {
                      // TODO logstash-logback-encoder 9: setCodec() has no known JsonFactoryBuilder equivalent; adapt manually. See https://github.com/logfellow/logstash-logback-encoder/releases/tag/logstash-logback-encoder-9.0
                      return builder
                              .setCodec(null);
                  }
              }
              """
          )
        );
    }

    @Test
    void migrateJsonFactoryDecoratorKeepsOtherInterfaces() {
        // Only the JsonFactoryDecorator entry of the implements list is replaced; Runnable and its
        // run method stay in place. A decorate that just returns its argument becomes one that
        // returns builder, with an otherwise empty chain.
        rewriteRun(
          spec -> spec.recipe(new MigrateJsonFactoryDecorator()).parser(logstash()),
          java(
            """
              import com.fasterxml.jackson.core.JsonFactory;
              import net.logstash.logback.decorate.JsonFactoryDecorator;

              class Decorator implements JsonFactoryDecorator, Runnable {
                  @Override
                  public JsonFactory decorate(JsonFactory factory) {
                      return factory;
                  }

                  @Override
                  public void run() {
                  }
              }
              """,
            """
              import com.fasterxml.jackson.core.JsonFactory;
              import com.fasterxml.jackson.core.JsonFactoryBuilder;
              import net.logstash.logback.decorate.TokenStreamFactoryBuilderDecorator;

              class Decorator implements TokenStreamFactoryBuilderDecorator<JsonFactory, JsonFactoryBuilder>, Runnable {
                  @Override
                  public JsonFactoryBuilder decorate(JsonFactoryBuilder builder) {
                      return builder;
                  }

                  @Override
                  public void run() {
                  }
              }
              """
          )
        );
    }

    @Test
    void migrateJsonFactoryDecoratorLeavesArgumentsReadingTheFactory() {
        rewriteRun(
          spec -> spec.recipe(new MigrateJsonFactoryDecorator()).parser(logstash())
            .afterTypeValidationOptions(TypeValidation.all().methodInvocations(false)),
          java(
            """
              import com.fasterxml.jackson.core.JsonFactory;
              import net.logstash.logback.decorate.JsonFactoryDecorator;

              class Decorator implements JsonFactoryDecorator {
                  @Override
                  public JsonFactory decorate(JsonFactory factory) {
                      factory.setCharacterEscapes(factory.getCharacterEscapes());
                      return factory;
                  }
              }
              """,
            """
              import com.fasterxml.jackson.core.JsonFactory;
              import com.fasterxml.jackson.core.JsonFactoryBuilder;
              import net.logstash.logback.decorate.TokenStreamFactoryBuilderDecorator;

              class Decorator implements TokenStreamFactoryBuilderDecorator<JsonFactory, JsonFactoryBuilder> {
                  @Override
                  public JsonFactoryBuilder decorate(JsonFactoryBuilder factory) {
                      factory.setCharacterEscapes(factory.getCharacterEscapes());
                      // TODO logstash-logback-encoder 9: this body uses statements that could not be folded into the JsonFactoryBuilder chain automatically. Adapt manually; see https://github.com/logfellow/logstash-logback-encoder/releases/tag/logstash-logback-encoder-9.0
                      return factory;
                  }
              }
              """
          )
        );
    }

    // MigrateSpringGrpcClientChannelProperties

    @Test
    void migrateSpringGrpcClientChannelProperties() {
        // Worked through the properties file: the channels map becomes channel, address becomes
        // target, and keep-alive-time becomes keepalive.time, while negotiation-type only gains
        // the new prefix. The YAML source shows the same renames on nested keys: the channels
        // mapping key is renamed, and address under the named channel becomes target.
        rewriteRun(
          spec -> spec.recipe(new MigrateSpringGrpcClientChannelProperties()),
          properties(
            """
              spring.grpc.client.channels.local.address=static://localhost:9090
              spring.grpc.client.channels.local.keep-alive-time=30s
              spring.grpc.client.channels.local.negotiation-type=plaintext
              """,
            """
              spring.grpc.client.channel.local.target=static://localhost:9090
              spring.grpc.client.channel.local.keepalive.time=30s
              spring.grpc.client.channel.local.negotiation-type=plaintext
              """
          ),
          yaml(
            """
              spring:
                grpc:
                  client:
                    channels:
                      local:
                        address: static://localhost:9090
                        negotiation-type: plaintext
              """,
            """
              spring:
                grpc:
                  client:
                    channel:
                      local:
                        target: static://localhost:9090
                        negotiation-type: plaintext
              """
          )
        );
    }

    // MigrateSpringRetryToSpringFramework7 and MigrateSpringRetryRecoverToRetryTemplate

    private static JavaParser.Builder<?, ?> retry(String... jars) {
        // Adds source declarations of spring-retry's Retryable, Backoff and Recover annotations on
        // top of whatever jars are named, so no spring-retry jar is needed. The defaults shape the
        // expected outputs: maxAttempts defaults to 3, which is why a bare @Retryable migrates to
        // maxRetries of 2. With no names, cp receives an empty array and adds no jars.
        return cp(jars).dependsOn(
          """
            package org.springframework.retry.annotation;
            public @interface Retryable {
                Class<? extends Throwable>[] value() default {};
                Class<? extends Throwable>[] retryFor() default {};
                int maxAttempts() default 3;
                String maxAttemptsExpression() default "";
                Backoff backoff() default @Backoff();
                String recover() default "";
                boolean stateful() default false;
            }
            """,
          """
            package org.springframework.retry.annotation;
            public @interface Backoff {
                long value() default 1000;
                long delay() default 0;
                double multiplier() default 0;
                boolean random() default false;
            }
            """,
          "package org.springframework.retry.annotation; public @interface Recover {}");
    }

    /**
     * Covers attribute renames, the attempt-to-retry arithmetic and Backoff flattening on one
     * method, plus a bare annotation.
     */
    @Test
    void migrateSpringRetryToSpringFramework7() {
        // Worked through: retryFor becomes includes, and maxAttempts = 5 becomes maxRetries = 4
        // because the retry count leaves out the first call. The @Backoff fields delay = 100 and
        // multiplier = 2 become top-level attributes. A bare @Retryable gets maxRetries = 2 from
        // the default of 3. Both spring-retry imports give way to the resilience Retryable import.
        rewriteRun(
          spec -> spec.recipe(new MigrateSpringRetryToSpringFramework7()).parser(retry()),
          java(
            """
              import org.springframework.retry.annotation.Backoff;
              import org.springframework.retry.annotation.Retryable;

              class Service {
                  @Retryable(retryFor = IllegalStateException.class, maxAttempts = 5, backoff = @Backoff(delay = 100, multiplier = 2))
                  void call() {
                  }

                  @Retryable
                  void plain() {
                  }
              }
              """,
            """
              import org.springframework.resilience.annotation.Retryable;

              class Service {
                  @Retryable(includes = IllegalStateException.class, maxRetries = 4, delay = 100, multiplier = 2)
                  void call() {
                  }

                  @Retryable(maxRetries = 2)
                  void plain() {
                  }
              }
              """
          )
        );
    }

    /**
     * Only maxAttemptsExpression is set, so the decrement must be done inside the string.
     */
    @Test
    void migrateSpringRetryMaxAttemptsExpression() {
        rewriteRun(
          spec -> spec.recipe(new MigrateSpringRetryToSpringFramework7()).parser(retry()),
          java(
            """
              import org.springframework.retry.annotation.Retryable;

              class Service {
                  @Retryable(maxAttemptsExpression = "${retry.max}")
                  void placeholder() {
                  }

                  @Retryable(maxAttemptsExpression = "#{@limits.max()}")
                  void spel() {
                  }

                  @Retryable(maxAttemptsExpression = "${a}-${b}")
                  void other() {
                  }
              }
              """,
            """
              import org.springframework.resilience.annotation.Retryable;

              class Service {
                  @Retryable(maxRetriesString = "#{${retry.max} - 1}")
                  void placeholder() {
                  }

                  @Retryable(maxRetriesString = "#{(@limits.max()) - 1}")
                  void spel() {
                  }

                  // TODO: spring-retry's maxAttemptsExpression cannot be automatically decremented for Spring Framework 7's maxRetriesString. spring-retry's maxAttempts counts the initial call; Spring Framework 7's maxRetries does not. Verify the resolved value of maxRetriesString and decrement by 1 to preserve the original retry count. See https://github.com/spring-projects/spring-framework/issues/35685
                  @Retryable(maxRetriesString = "${a}-${b}")
                  void other() {
                  }
              }
              """
          )
        );
    }

    @Test
    void migrateSpringRetryFlagsUnsupportedAndRecover() {
        rewriteRun(
          spec -> spec.recipe(new MigrateSpringRetryToSpringFramework7()).parser(retry()),
          java(
            """
              import org.springframework.retry.annotation.Recover;
              import org.springframework.retry.annotation.Retryable;

              class Service {
                  @Retryable(stateful = true)
                  void call() {
                  }

                  @Recover
                  void recover(RuntimeException e) {
                  }
              }
              """,
            """
              import org.springframework.retry.annotation.Recover;
              import org.springframework.retry.annotation.Retryable;

              class Service {
                  // TODO: spring-retry's @Retryable could not be migrated to Spring Framework 7 because it uses attributes (interceptor, notRecoverable, label, stateful, exceptionExpression, listeners) or @Backoff fields (random/randomExpression) that have no equivalent in Spring Framework 7's resilience @Retryable. See https://github.com/spring-projects/spring-framework/issues/35685
                  @Retryable(stateful = true)
                  void call() {
                  }

                  // TODO: spring-retry's @Recover has no equivalent in Spring Framework 7. If this method only logs or forwards the exception, replace it with a listener for MethodRetryEvent. If it substitutes a return value, fold the recovery logic into a try/catch (RetryException) block at the call site. See https://github.com/spring-projects/spring-framework/issues/35685#issuecomment-3665589556
                  @Recover
                  void recover(RuntimeException e) {
                  }
              }
              """
          )
        );
    }

    @Test
    void migrateSpringRetryLeavesUnsupportedAnnotationType() {
        // One method migrates and another in the same file cannot, so the spring-retry import must
        // stay for the unmigrated one. Since Java cannot import two types both named Retryable,
        // the migrated annotation is written with the fully qualified resilience name. Worked
        // number: maxAttempts = 5 gives maxRetries = 4.
        rewriteRun(
          spec -> spec.recipe(new MigrateSpringRetryToSpringFramework7()).parser(retry()),
          java(
            """
              import org.springframework.retry.annotation.Retryable;

              class Service {
                  @Retryable(maxAttempts = 5)
                  void a() {
                  }

                  @Retryable(stateful = true)
                  void b() {
                  }
              }
              """,
            """
              import org.springframework.retry.annotation.Retryable;

              class Service {
                  @org.springframework.resilience.annotation.Retryable(maxRetries = 4)
                  void a() {
                  }

                  // TODO: spring-retry's @Retryable could not be migrated to Spring Framework 7 because it uses attributes (interceptor, notRecoverable, label, stateful, exceptionExpression, listeners) or @Backoff fields (random/randomExpression) that have no equivalent in Spring Framework 7's resilience @Retryable. See https://github.com/spring-projects/spring-framework/issues/35685
                  @Retryable(stateful = true)
                  void b() {
                  }
              }
              """
          )
        );
    }

    @Test
    void migrateSpringRetryRecoverToRetryTemplate() {
        // retry("spring-core-7") adds the jar with RetryTemplate, RetryPolicy and RetryException.
        // Worked through: maxAttempts = 5 becomes maxRetries(4), and delay = 100 becomes a fully
        // qualified Duration.ofMillis(100). recover = "fallback" picks the fallback method. The
        // body runs inside retryTemplate.execute. On RetryException the cause is cast and passed,
        // with the method's own argument id, to fallback. Any other cause is wrapped in
        // IllegalStateException and thrown. All spring-retry annotations and imports go.
        rewriteRun(
          spec -> spec.recipe(new MigrateSpringRetryRecoverToRetryTemplate()).parser(retry("spring-core-7")),
          java(
            """
              import org.springframework.retry.annotation.Backoff;
              import org.springframework.retry.annotation.Recover;
              import org.springframework.retry.annotation.Retryable;

              class Service {
                  @Retryable(maxAttempts = 5, backoff = @Backoff(delay = 100), recover = "fallback")
                  String call(String id) {
                      return id.trim();
                  }

                  @Recover
                  String fallback(IllegalStateException e, String id) {
                      return "none";
                  }
              }
              """,
            """
              import org.springframework.core.retry.RetryException;
              import org.springframework.core.retry.RetryPolicy;
              import org.springframework.core.retry.RetryTemplate;

              class Service {
                  String call(String id) {
                      RetryTemplate retryTemplate = new RetryTemplate(RetryPolicy.builder()
                              .maxRetries(4)
                              .delay(java.time.Duration.ofMillis(100))
                              .build());
                      try {
                          return retryTemplate.execute(() -> {
                              return id.trim();
                          });
                      } catch (RetryException re) {
                          Throwable cause = re.getCause();
                          if (cause instanceof IllegalStateException) {
                              return fallback((IllegalStateException) cause, id);
                          } else {
                              throw new IllegalStateException(re);
                          }
                      }
                  }

                  String fallback(IllegalStateException e, String id) {
                      return "none";
                  }
              }
              """
          )
        );
    }

    /**
     * The catch block must call the recover method that matches the failure's type.
     */
    @Test
    void migrateSpringRetryRecoverDispatchesByExceptionType() {
        // With no recover attribute, every @Recover method is a candidate, and the catch
        // dispatches on each method's exception parameter type. The void body gets return null
        // appended so the lambda can be passed to execute, and the recovery calls are not
        // returned. kept() is stateful and stays unmigrated, so the @Recover annotations and the
        // spring-retry imports remain. A bare @Retryable yields maxRetries(2) with no delay call.
        rewriteRun(
          spec -> spec.recipe(new MigrateSpringRetryRecoverToRetryTemplate()).parser(retry("spring-core-7")),
          java(
            """
              import org.springframework.retry.annotation.Recover;
              import org.springframework.retry.annotation.Retryable;

              class Service {
                  @Retryable
                  void call() {
                      System.out.println("call");
                  }

                  @Recover
                  void onAny(RuntimeException e) {
                  }

                  @Recover
                  void onState(IllegalStateException e) {
                  }

                  @Retryable(stateful = true)
                  void kept() {
                  }
              }
              """,
            """
              import org.springframework.core.retry.RetryException;
              import org.springframework.core.retry.RetryPolicy;
              import org.springframework.core.retry.RetryTemplate;
              import org.springframework.retry.annotation.Recover;
              import org.springframework.retry.annotation.Retryable;

              class Service {
                  void call() {
                      RetryTemplate retryTemplate = new RetryTemplate(RetryPolicy.builder()
                              .maxRetries(2)
                              .build());
                      try {
                          retryTemplate.execute(() -> {
                              System.out.println("call");
                              return null;
                          });
                      } catch (RetryException re) {
                          Throwable cause = re.getCause();
                          if (cause instanceof IllegalStateException) {
                              onState((IllegalStateException) cause);
                          } else if (cause instanceof RuntimeException) {
                              onAny((RuntimeException) cause);
                          } else {
                              throw new IllegalStateException(re);
                          }
                      }
                  }

                  @Recover
                  void onAny(RuntimeException e) {
                  }

                  @Recover
                  void onState(IllegalStateException e) {
                  }

                  @Retryable(stateful = true)
                  void kept() {
                  }
              }
              """
          )
        );
    }

    /**
     * The recover methods are declared in an order that would dispatch wrongly if copied as is.
     */
    @Test
    void migrateSpringRetryRecoverSortsSubtypeBeforeSupertype() {
        // The @Recover methods are declared as RuntimeException, Error, IllegalStateException. The
        // catch still tests IllegalStateException before its supertype RuntimeException, because
        // an earlier instanceof RuntimeException would take every IllegalStateException. Error is
        // unrelated to both and comes after RuntimeException here. Every retry annotation
        // migrates, so the @Recover annotations and all spring-retry imports are removed.
        rewriteRun(
          spec -> spec.recipe(new MigrateSpringRetryRecoverToRetryTemplate()).parser(retry("spring-core-7")),
          java(
            """
              import org.springframework.retry.annotation.Recover;
              import org.springframework.retry.annotation.Retryable;

              class Service {
                  @Retryable
                  void call() {
                      System.out.println();
                  }

                  @Recover
                  void onAny(RuntimeException e) {
                  }

                  @Recover
                  void onError(Error e) {
                  }

                  @Recover
                  void onState(IllegalStateException e) {
                  }
              }
              """,
            """
              import org.springframework.core.retry.RetryException;
              import org.springframework.core.retry.RetryPolicy;
              import org.springframework.core.retry.RetryTemplate;

              class Service {
                  void call() {
                      RetryTemplate retryTemplate = new RetryTemplate(RetryPolicy.builder()
                              .maxRetries(2)
                              .build());
                      try {
                          retryTemplate.execute(() -> {
                              System.out.println();
                              return null;
                          });
                      } catch (RetryException re) {
                          Throwable cause = re.getCause();
                          if (cause instanceof IllegalStateException) {
                              onState((IllegalStateException) cause);
                          } else if (cause instanceof RuntimeException) {
                              onAny((RuntimeException) cause);
                          } else if (cause instanceof Error) {
                              onError((Error) cause);
                          } else {
                              throw new IllegalStateException(re);
                          }
                      }
                  }

                  void onAny(RuntimeException e) {
                  }

                  void onError(Error e) {
                  }

                  void onState(IllegalStateException e) {
                  }
              }
              """
          )
        );
    }

    /**
     * Sets the Spring test, web, core, context and beans jars as the parser on the given spec. It
     * returns nothing, so tests first call spec.recipe(...), which returns the same spec, and pass
     * that result in.
     */
    private static void mvc(RecipeSpec spec) {
        // Each call builds a new parser builder through cp, so specs never share one.
        spec.parser(cp("spring-test-6.2", "spring-web-6", "spring-core-6", "spring-context-6", "spring-beans-6"));
    }

    @DocumentExample
    @Test
    void mockMvcAssertionsToAssertJ() {
        // Worked through the order of the expected chain. print() becomes debug() and stays first.
        // status().isCreated() becomes hasStatus(HttpStatus.CREATED) with an HttpStatus import.
        // header().exists("h") becomes containsHeader("h"). The cookie matcher has no direct
        // assertion and is kept through matches(...). The JSON check moves to the end as
        // bodyJson().isLenientlyEqualTo("{}"), since bodyJson() switches the assertion subject.
        // The print and wildcard matcher imports give way to an explicit cookie import.
        rewriteRun(
          spec -> mvc(spec.recipe(new MockMvcAssertionsToAssertJ())),
          java(
            """
              import org.springframework.test.web.servlet.MockMvc;

              import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
              import static org.springframework.test.web.servlet.result.MockMvcResultHandlers.print;
              import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

              class T {
                  void t(MockMvc mockMvc) throws Exception {
                      mockMvc.perform(get("/x"))
                          .andDo(print())
                          .andExpect(content().json("{}"))
                          .andExpect(status().isCreated())
                          .andExpect(header().exists("h"))
                          .andExpect(cookie().exists("c"));
                  }
              }
              """,
            """
              import org.springframework.http.HttpStatus;
              import org.springframework.test.web.servlet.MockMvc;
              import org.springframework.test.web.servlet.assertj.MockMvcTester;

              import static org.assertj.core.api.Assertions.assertThat;
              import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
              import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;

              class T {
                  void t(MockMvc mockMvc) throws Exception {
                      assertThat(MockMvcTester.create(mockMvc).perform(get("/x")))
                          .debug()
                          .hasStatus(HttpStatus.CREATED)
                          .containsHeader("h")
                          .matches(cookie().exists("c"))
                          .bodyJson().isLenientlyEqualTo("{}");
                  }
              }
              """
          )
        );
    }

    @Test
    void mockMvcAssertionsLeavesAndReturnAndAssignedChains() {
        // Neither chain may change. The first ends in andReturn(). The second assigns its
        // ResultActions to a variable, so its value is still used after the statement.
        rewriteRun(
          spec -> mvc(spec.recipe(new MockMvcAssertionsToAssertJ())),
          java(
            """
              import org.springframework.test.web.servlet.MockMvc;
              import org.springframework.test.web.servlet.ResultActions;

              import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
              import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

              class T {
                  void t(MockMvc mockMvc) throws Exception {
                      mockMvc.perform(get("/x")).andExpect(status().isOk()).andReturn();
                      ResultActions r = mockMvc.perform(get("/x")).andExpect(status().isOk());
                  }
              }
              """
          )
        );
    }

    @Test
    void mockMvcAssertionsPerformThroughTester() {
        // The smallest rewrite: a single status().isOk() expectation becomes hasStatusOk(). The
        // receiver is wrapped as MockMvcTester.create(mockMvc), so the method parameter keeps its
        // MockMvc type. The now unused status import is dropped.
        rewriteRun(
          spec -> mvc(spec.recipe(new MockMvcAssertionsToAssertJ())),
          java(
            """
              import org.springframework.test.web.servlet.MockMvc;

              import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
              import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

              class T {
                  void t(MockMvc mockMvc) throws Exception {
                      mockMvc.perform(get("/x")).andExpect(status().isOk());
                  }
              }
              """,
            """
              import org.springframework.test.web.servlet.MockMvc;
              import org.springframework.test.web.servlet.assertj.MockMvcTester;

              import static org.assertj.core.api.Assertions.assertThat;
              import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

              class T {
                  void t(MockMvc mockMvc) throws Exception {
                      assertThat(MockMvcTester.create(mockMvc).perform(get("/x"))).hasStatusOk();
                  }
              }
              """
          )
        );
    }

    @Test
    void mockMvcAssertionsEndChainWithOneJsonAssertion() {
        // Only one bodyJson() can end a chain, so with two content().json(...) checks the first,
        // "{}", becomes the trailing bodyJson() assertion. The second, "[]", stays as
        // matches(content().json("[]")), and the content import is kept for it.
        rewriteRun(
          spec -> mvc(spec.recipe(new MockMvcAssertionsToAssertJ())),
          java(
            """
              import org.springframework.test.web.servlet.MockMvc;

              import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
              import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

              class T {
                  void t(MockMvc mockMvc) throws Exception {
                      mockMvc.perform(get("/x")).andExpect(content().json("{}")).andExpect(content().json("[]"));
                  }
              }
              """,
            """
              import org.springframework.test.web.servlet.MockMvc;
              import org.springframework.test.web.servlet.assertj.MockMvcTester;

              import static org.assertj.core.api.Assertions.assertThat;
              import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
              import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

              class T {
                  void t(MockMvc mockMvc) throws Exception {
                      assertThat(MockMvcTester.create(mockMvc).perform(get("/x"))).matches(content().json("[]")).bodyJson().isLenientlyEqualTo("{}");
                  }
              }
              """
          )
        );
    }

    @DocumentExample
    @Test
    void mockMvcRequestBuildersToMockMvcTester() {
        // Worked through: perform(get("/api/{id}", 1).param("k", "v")) becomes
        // get().uri("/api/{id}", 1).param("k", "v"). The URI template and its variables move into
        // uri(...), later builder calls are kept, and the static request-builder imports are
        // dropped. The MockMvc receiver gets the same shape. After-recipe type validation is off,
        // so the rewritten calls are not checked for attributed types. mvc is applied after that
        // setting on the same spec.
        rewriteRun(
          spec -> mvc(spec.recipe(new MockMvcRequestBuildersToMockMvcTester())
            .afterTypeValidationOptions(TypeValidation.none())),
          java(
            """
              import org.springframework.test.web.servlet.MockMvc;
              import org.springframework.test.web.servlet.assertj.MockMvcTester;

              import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
              import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

              class T {
                  void t(MockMvcTester mockMvcTester, MockMvc mockMvc) throws Exception {
                      mockMvcTester.perform(get("/api/{id}", 1).param("k", "v"));
                      mockMvc.perform(post("/api"));
                  }
              }
              """,
            """
              import org.springframework.test.web.servlet.MockMvc;
              import org.springframework.test.web.servlet.assertj.MockMvcTester;

              class T {
                  void t(MockMvcTester mockMvcTester, MockMvc mockMvc) throws Exception {
                      mockMvcTester.get().uri("/api/{id}", 1).param("k", "v");
                      mockMvc.post().uri("/api");
                  }
              }
              """
          )
        );
    }

    @Test
    void mockMvcRequestBuildersLeavesAndReturnChains() {
        // A perform chain that ends in andReturn() and whose result is returned from the method
        // must stay unchanged.
        rewriteRun(
          spec -> mvc(spec.recipe(new MockMvcRequestBuildersToMockMvcTester())),
          java(
            """
              import org.springframework.test.web.servlet.MockMvc;

              import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

              class T {
                  Object t(MockMvc mockMvc) throws Exception {
                      return mockMvc.perform(get("/api")).andReturn();
                  }
              }
              """
          )
        );
    }

    @DocumentExample
    @Test
    void mockMvcToMockMvcTester() {
        // Worked through: MockMvcBuilders.standaloneSetup(controller).build() becomes
        // MockMvcTester.of(controller). The field changes from MockMvc mockMvc to MockMvcTester
        // mockMvcTester, and the getter's return expression and return type follow it. The MockMvc
        // and MockMvcBuilders imports go away.
        rewriteRun(
          spec -> mvc(spec.recipe(new MockMvcToMockMvcTester())),
          java(
            """
              import org.springframework.test.web.servlet.MockMvc;
              import org.springframework.test.web.servlet.setup.MockMvcBuilders;

              class T {
                  Object controller = new Object();
                  MockMvc mockMvc = MockMvcBuilders.standaloneSetup(controller).build();

                  MockMvc get() {
                      return mockMvc;
                  }
              }
              """,
            """
              import org.springframework.test.web.servlet.assertj.MockMvcTester;

              class T {
                  Object controller = new Object();
                  MockMvcTester mockMvcTester = MockMvcTester.of(controller);

                  MockMvcTester get() {
                      return mockMvcTester;
                  }
              }
              """
          )
        );
    }

    @Test
    void mockMvcToMockMvcTesterSetupForms() {
        // Three setup forms. webAppContextSetup(wac).build() becomes MockMvcTester.from(wac). With
        // apply(configurer) in between, the remaining builder calls move into a lambda whose
        // parameter is typed DefaultMockMvcBuilder. A standalone setup with apply goes to
        // MockMvcTester.of, with the controller wrapped in java.util.List.of and a lambda typed
        // StandaloneMockMvcBuilder. Each typed lambda parameter brings its builder import.
        rewriteRun(
          spec -> mvc(spec.recipe(new MockMvcToMockMvcTester())),
          java(
            """
              import org.springframework.test.web.servlet.MockMvc;
              import org.springframework.test.web.servlet.setup.MockMvcBuilders;
              import org.springframework.test.web.servlet.setup.MockMvcConfigurer;
              import org.springframework.web.context.WebApplicationContext;

              class T {
                  void t(WebApplicationContext wac, MockMvcConfigurer configurer, Object controller) {
                      MockMvc a = MockMvcBuilders.webAppContextSetup(wac).build();
                      MockMvc b = MockMvcBuilders.webAppContextSetup(wac).apply(configurer).build();
                      MockMvc c = MockMvcBuilders.standaloneSetup(controller).apply(configurer).build();
                  }
              }
              """,
            """
              import org.springframework.test.web.servlet.assertj.MockMvcTester;
              import org.springframework.test.web.servlet.setup.DefaultMockMvcBuilder;
              import org.springframework.test.web.servlet.setup.MockMvcConfigurer;
              import org.springframework.test.web.servlet.setup.StandaloneMockMvcBuilder;
              import org.springframework.web.context.WebApplicationContext;

              class T {
                  void t(WebApplicationContext wac, MockMvcConfigurer configurer, Object controller) {
                      MockMvcTester a = MockMvcTester.from(wac);
                      MockMvcTester b = MockMvcTester.from(wac, (DefaultMockMvcBuilder builder) -> builder.apply(configurer).build());
                      MockMvcTester c = MockMvcTester.of(java.util.List.of(controller), (StandaloneMockMvcBuilder builder) -> builder.apply(configurer).build());
                  }
              }
              """
          )
        );
    }

    @Test
    void mockMvcToMockMvcTesterKeepsAllControllers() {
        // standaloneSetup("a", "b") passes two controllers through varargs, and both must reach
        // MockMvcTester.of("a", "b") in the same order, not only the first.
        rewriteRun(
          spec -> mvc(spec.recipe(new MockMvcToMockMvcTester())),
          java(
            """
              import org.springframework.test.web.servlet.MockMvc;
              import org.springframework.test.web.servlet.setup.MockMvcBuilders;

              class T {
                  MockMvc m = MockMvcBuilders.standaloneSetup("a", "b").build();
              }
              """,
            """
              import org.springframework.test.web.servlet.assertj.MockMvcTester;

              class T {
                  MockMvcTester m = MockMvcTester.of("a", "b");
              }
              """
          )
        );
    }

    @DocumentExample
    @Test
    void removeHttpMessageConvertersAutoConfigurationReferences() {
        // Worked through: the single-value
        // @AutoConfigureAfter(HttpMessageConvertersAutoConfiguration.class) is removed entirely,
        // along with its import. In both @AutoConfigureBefore forms, unnamed and value =, only
        // that array entry is dropped, and WebMvcAutoConfiguration.class stays inside braces. The
        // converters import is removed too.
        rewriteRun(
          spec -> spec.recipe(new RemoveHttpMessageConvertersAutoConfigurationReferences())
            .parser(cp("spring-boot-autoconfigure-3", "spring-context-6")),
          java(
            """
              import org.springframework.boot.autoconfigure.AutoConfigureAfter;
              import org.springframework.boot.autoconfigure.AutoConfigureBefore;
              import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
              import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;

              @AutoConfigureAfter(HttpMessageConvertersAutoConfiguration.class)
              @AutoConfigureBefore({HttpMessageConvertersAutoConfiguration.class, WebMvcAutoConfiguration.class})
              class A {
              }

              @AutoConfigureBefore(value = {WebMvcAutoConfiguration.class, HttpMessageConvertersAutoConfiguration.class})
              class B {
              }
              """,
            """
              import org.springframework.boot.autoconfigure.AutoConfigureBefore;
              import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;


              @AutoConfigureBefore({WebMvcAutoConfiguration.class})
              class A {
              }

              @AutoConfigureBefore(value = {WebMvcAutoConfiguration.class})
              class B {
              }
              """
          )
        );
    }

    @Test
    void httpMessageConvertersImportGetsTodo() {
        rewriteRun(
          spec -> spec.recipe(new RemoveHttpMessageConvertersAutoConfigurationReferences())
            .parser(cp("spring-boot-autoconfigure-3", "spring-context-6")),
          java(
            """
              import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
              import org.springframework.context.annotation.Import;

              @Import(HttpMessageConvertersAutoConfiguration.class)
              class A {
              }
              """,
            """
              import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
              import org.springframework.context.annotation.Import;

              // TODO: HttpMessageConvertersAutoConfiguration has been removed in Spring Boot 4.0. Message converters are now managed by WebMvcAutoConfiguration. Review if this import is still needed.
              /*~~(HttpMessageConvertersAutoConfiguration has been removed in Spring Boot 4.0. Manual migration required.)~~>*/@Import(HttpMessageConvertersAutoConfiguration.class)
              class A {
              }
              """
          )
        );
    }

    @Test
    void removeHttpMessageConvertersKeepsOtherNamedArguments() {
        // Other named arguments survive. In @AutoConfigureAfter the array loses only the
        // converters class and keeps name = "a.X". In @AutoConfigureBefore the value argument held
        // only that class, so the whole value argument goes and name = "a.Y" remains alone. Both
        // annotation imports stay because both annotations remain.
        rewriteRun(
          spec -> spec.recipe(new RemoveHttpMessageConvertersAutoConfigurationReferences())
            .parser(cp("spring-boot-autoconfigure-3", "spring-context-6")),
          java(
            """
              import org.springframework.boot.autoconfigure.AutoConfigureAfter;
              import org.springframework.boot.autoconfigure.AutoConfigureBefore;
              import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
              import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;

              @AutoConfigureAfter(value = {HttpMessageConvertersAutoConfiguration.class, WebMvcAutoConfiguration.class}, name = "a.X")
              @AutoConfigureBefore(value = HttpMessageConvertersAutoConfiguration.class, name = "a.Y")
              class A {
              }
              """,
            """
              import org.springframework.boot.autoconfigure.AutoConfigureAfter;
              import org.springframework.boot.autoconfigure.AutoConfigureBefore;
              import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;

              @AutoConfigureAfter(value = {WebMvcAutoConfiguration.class}, name = "a.X")
              @AutoConfigureBefore(name = "a.Y")
              class A {
              }
              """
          )
        );
    }

    /**
     * Source declaration of the Jackson 2 JavaTimeModule with a chainable addSerializer, shared by
     * the two module-bean tests. It is a constant string, so sharing it carries no state between
     * runs.
     */
    private static final String JACKSON_MODULES = """
      package com.fasterxml.jackson.datatype.jsr310;
      public class JavaTimeModule {
          public JavaTimeModule addSerializer(Class<?> c, Object s) { return this; }
      }
      """;

    @DocumentExample
    @Test
    void removeJacksonBuiltInModuleBeans() {
        // A @Bean method that only returns new JavaTimeModule() is deleted, along with the module
        // import it no longer needs. The unrelated other() bean stays where it was.
        rewriteRun(
          spec -> spec.recipe(new RemoveJacksonBuiltInModuleBeans())
            .parser(cp("spring-context-6").dependsOn(JACKSON_MODULES)),
          java(
            """
              import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
              import org.springframework.context.annotation.Bean;
              import org.springframework.context.annotation.Configuration;

              @Configuration
              class C {
                  @Bean
                  JavaTimeModule javaTimeModule() {
                      return new JavaTimeModule();
                  }

                  @Bean
                  String other() {
                      return "";
                  }
              }
              """,
            """
              import org.springframework.context.annotation.Bean;
              import org.springframework.context.annotation.Configuration;

              @Configuration
              class C {

                  @Bean
                  String other() {
                      return "";
                  }
              }
              """
          )
        );
    }

    @Test
    void flagsCustomizedJacksonModuleBean() {
        rewriteRun(
          spec -> spec.recipe(new RemoveJacksonBuiltInModuleBeans())
            .parser(cp("spring-context-6").dependsOn(JACKSON_MODULES)),
          java(
            """
              import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
              import org.springframework.context.annotation.Bean;

              class C {
                  @Bean
                  JavaTimeModule javaTimeModule() {
                      return new JavaTimeModule().addSerializer(String.class, null);
                  }
              }
              """,
            """
              import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
              import org.springframework.context.annotation.Bean;

              class C {
                  // TODO: `JavaTimeModule`, `Jdk8Module` and `ParameterNamesModule` are built into Jackson 3 and no longer exist as separate types; move any customization to a `SimpleModule` or `JsonMapper` builder configuration.
                  /*~~(This `@Bean` method customizes a Jackson module that is built into Jackson 3; migrate it manually.)~~>*/@Bean
                  JavaTimeModule javaTimeModule() {
                      return new JavaTimeModule().addSerializer(String.class, null);
                  }
              }
              """
          )
        );
    }

    @DocumentExample
    @Test
    void removeZipkinAutoConfigurationExclude() {
        // Worked through: ZipkinAutoConfiguration.class was the only exclude value, so the exclude
        // argument goes and @SpringBootApplication is left without parentheses. In the two-element
        // array only DataSourceAutoConfiguration.class remains, and it is written as a single
        // value without braces. The Zipkin import is dropped.
        rewriteRun(
          spec -> spec.recipe(new RemoveZipkinAutoConfigurationExclude())
            .parser(cp("spring-boot-autoconfigure-3", "spring-boot-actuator-autoconfigure-3")),
          java(
            """
              import org.springframework.boot.actuate.autoconfigure.tracing.zipkin.ZipkinAutoConfiguration;
              import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
              import org.springframework.boot.autoconfigure.SpringBootApplication;
              import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;

              @SpringBootApplication(exclude = ZipkinAutoConfiguration.class)
              class A {
              }

              @EnableAutoConfiguration(exclude = {ZipkinAutoConfiguration.class, DataSourceAutoConfiguration.class})
              class B {
              }
              """,
            """
              import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
              import org.springframework.boot.autoconfigure.SpringBootApplication;
              import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;

              @SpringBootApplication
              class A {
              }

              @EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
              class B {
              }
              """
          )
        );
    }

    @DocumentExample
    @Test
    void replaceDeprecatedAutoconfigureMongoApi() {
        // Worked through: MongoProperties and StandardMongoClientSettingsBuilderCustomizer move to
        // the mongodb autoconfigure package, and MongoConnectionDetails is imported from it. The
        // four-argument constructor keeps the UuidRepresentation, turns the ConnectionString into
        // a lambda cast to MongoConnectionDetails, and drops props.getSsl() and bundles. The
        // method's parameters keep their declared types.
        rewriteRun(
          spec -> spec.recipe(new ReplaceDeprecatedAutoconfigureMongoApi())
            .parser(cp("spring-boot-autoconfigure-3", "spring-boot-3", "mongodb-driver-core-5", "bson-5")),
          java(
            """
              import com.mongodb.ConnectionString;
              import org.bson.UuidRepresentation;
              import org.springframework.boot.autoconfigure.mongo.MongoProperties;
              import org.springframework.boot.autoconfigure.mongo.StandardMongoClientSettingsBuilderCustomizer;
              import org.springframework.boot.ssl.SslBundles;

              class A {
                  Object c(ConnectionString cs, MongoProperties props, SslBundles bundles) {
                      return new StandardMongoClientSettingsBuilderCustomizer(cs, UuidRepresentation.STANDARD, props.getSsl(), bundles);
                  }
              }
              """,
            """
              import com.mongodb.ConnectionString;
              import org.bson.UuidRepresentation;
              import org.springframework.boot.mongodb.autoconfigure.MongoProperties;
              import org.springframework.boot.mongodb.autoconfigure.StandardMongoClientSettingsBuilderCustomizer;
              import org.springframework.boot.mongodb.autoconfigure.MongoConnectionDetails;
              import org.springframework.boot.ssl.SslBundles;

              class A {
                  Object c(ConnectionString cs, MongoProperties props, SslBundles bundles) {
                      return new StandardMongoClientSettingsBuilderCustomizer((MongoConnectionDetails) () -> cs, UuidRepresentation.STANDARD);
                  }
              }
              """
          )
        );
    }

    /**
     * Source declaration of the old DockerConfiguration.DockerHostConfiguration, with its
     * four-argument constructor, the one- and three-argument forAddress factories, and the
     * getAddress and isSecure accessors that the recipe rewrites.
     */
    private static final String DOCKER_3 = """
      package org.springframework.boot.buildpack.platform.docker.configuration;
      public final class DockerConfiguration {
          public static class DockerHostConfiguration {
              public DockerHostConfiguration(String address, String context, boolean secure, String certificatePath) {}
              public static DockerHostConfiguration forAddress(String address) { return null; }
              public static DockerHostConfiguration forAddress(String address, boolean secure, String certificatePath) { return null; }
              public String getAddress() { return null; }
              public boolean isSecure() { return false; }
          }
      }
      """;
    /**
     * Declares DockerApi with only the constructor taking a DockerHostConfiguration, which is the
     * call shape that gains a DockerLog argument.
     */
    private static final String DOCKER_API_3 = """
      package org.springframework.boot.buildpack.platform.docker;
      import org.springframework.boot.buildpack.platform.docker.configuration.DockerConfiguration.DockerHostConfiguration;
      public class DockerApi {
          public DockerApi(DockerHostConfiguration host) {}
      }
      """;

    /**
     * Fits the Consumer<RecipeSpec> shape, so tests pass SpringBoot4Test::docker straight to
     * rewriteRun instead of writing a lambda.
     */
    private static void docker(RecipeSpec spec) {
        // The parser sees only the two Docker source declarations and no jar, so every Docker type
        // in the test sources resolves against them.
        spec.recipe(new ReplaceDeprecatedDockerApi()).parser(JavaParser.fromJavaVersion().dependsOn(DOCKER_3, DOCKER_API_3));
    }

    @DocumentExample
    @Test
    void replaceDeprecatedDockerApi() {
        // Worked through: DockerHostConfiguration.forAddress(address) becomes new
        // DockerConnectionConfiguration.Host(address), and the local's declared type follows.
        // getAddress() becomes address(). new DockerApi(host) gains DockerLog.toSystemOut() as a
        // second argument. The imports switch to DockerConnectionConfiguration and add DockerLog.
        rewriteRun(
          SpringBoot4Test::docker,
          java(
            """
              import org.springframework.boot.buildpack.platform.docker.DockerApi;
              import org.springframework.boot.buildpack.platform.docker.configuration.DockerConfiguration.DockerHostConfiguration;

              class A {
                  DockerApi api(String address) {
                      DockerHostConfiguration host = DockerHostConfiguration.forAddress(address);
                      String a = host.getAddress();
                      return new DockerApi(host);
                  }
              }
              """,
            """
              import org.springframework.boot.buildpack.platform.docker.DockerApi;
              import org.springframework.boot.buildpack.platform.docker.DockerLog;
              import org.springframework.boot.buildpack.platform.docker.configuration.DockerConnectionConfiguration;

              class A {
                  DockerApi api(String address) {
                      DockerConnectionConfiguration.Host host = new DockerConnectionConfiguration.Host(address);
                      String a = host.address();
                      return new DockerApi(host, DockerLog.toSystemOut());
                  }
              }
              """
          )
        );
    }

    @Test
    void replaceDeprecatedDockerHostConfiguration() {
        // Worked through: the constructor call (address, null, true, "/certs") becomes
        // Host(address, true, "/certs"), dropping the null context argument, inside a super(...)
        // call that also gains DockerLog.toSystemOut(). The three-argument forAddress("a", true,
        // "/c") becomes new Host("a", true, "/c"), and isSecure() becomes secure().
        rewriteRun(
          SpringBoot4Test::docker,
          java(
            """
              import org.springframework.boot.buildpack.platform.docker.DockerApi;
              import org.springframework.boot.buildpack.platform.docker.configuration.DockerConfiguration.DockerHostConfiguration;

              class A extends DockerApi {
                  A(String address) {
                      super(new DockerHostConfiguration(address, null, true, "/certs"));
                  }
                  boolean secure() {
                      return DockerHostConfiguration.forAddress("a", true, "/c").isSecure();
                  }
              }
              """,
            """
              import org.springframework.boot.buildpack.platform.docker.DockerApi;
              import org.springframework.boot.buildpack.platform.docker.DockerLog;
              import org.springframework.boot.buildpack.platform.docker.configuration.DockerConnectionConfiguration;

              class A extends DockerApi {
                  A(String address) {
                      super(new DockerConnectionConfiguration.Host(address, true, "/certs"), DockerLog.toSystemOut());
                  }
                  boolean secure() {
                      return new DockerConnectionConfiguration.Host("a", true, "/c").secure();
                  }
              }
              """
          )
        );
    }

    @DocumentExample
    @Test
    void replaceDeprecatedRequestMatcherProvider() {
        rewriteRun(
          spec -> spec.recipe(new ReplaceDeprecatedRequestMatcherProvider())
            .parser(cp("spring-boot-autoconfigure-3", "spring-security-web-6", "spring-web-6")),
          java(
            """
              import org.springframework.boot.autoconfigure.security.servlet.RequestMatcherProvider;
              import org.springframework.security.web.util.matcher.RequestMatcher;

              class P implements RequestMatcherProvider {
                  @Override
                  public RequestMatcher getRequestMatcher(String pattern) {
                      return null;
                  }
              }

              class U {
                  RequestMatcherProvider p = pattern -> null;

                  RequestMatcher m() {
                      return p.getRequestMatcher("/a");
                  }
              }
              """,
            """
              import org.springframework.boot.security.autoconfigure.actuate.web.servlet.RequestMatcherProvider;
              import org.springframework.http.HttpMethod;
              import org.springframework.security.web.util.matcher.RequestMatcher;

              class P implements RequestMatcherProvider {
                  @Override
                  public RequestMatcher getRequestMatcher(String pattern, HttpMethod httpMethod) {
                      return null;
                  }
              }

              class U {
                  RequestMatcherProvider p = (pattern, httpMethod) -> null;

                  RequestMatcher m() {
                      return /* TODO: Replace 'null' with the appropriate HttpMethod value */ p.getRequestMatcher("/a", null);
                  }
              }
              """
          )
        );
    }

    @Test
    void replaceDeprecatedRequestMatcherProviderExpressionLambda() {
        // An expression lambda keeps its body and its parameter name path and only gains
        // httpMethod. The HttpMethod type is never written out here, so no HttpMethod import is
        // expected.
        rewriteRun(
          spec -> spec.recipe(new ReplaceDeprecatedRequestMatcherProvider())
            .parser(cp("spring-boot-autoconfigure-3", "spring-security-web-6", "spring-web-6")),
          java(
            """
              import org.springframework.boot.autoconfigure.security.servlet.RequestMatcherProvider;
              import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

              class U {
                  RequestMatcherProvider p = path -> new AntPathRequestMatcher(path);
              }
              """,
            """
              import org.springframework.boot.security.autoconfigure.actuate.web.servlet.RequestMatcherProvider;
              import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

              class U {
                  RequestMatcherProvider p = (path, httpMethod) -> new AntPathRequestMatcher(path);
              }
              """
          )
        );
    }

    @Test
    void replaceDeprecatedRequestMatcherProviderAnonymousClass() {
        // An anonymous class that implements the interface is handled like a named one: its
        // getRequestMatcher gains the HttpMethod parameter, and the HttpMethod import is added.
        rewriteRun(
          spec -> spec.recipe(new ReplaceDeprecatedRequestMatcherProvider())
            .parser(cp("spring-boot-autoconfigure-3", "spring-security-web-6", "spring-web-6")),
          java(
            """
              import org.springframework.boot.autoconfigure.security.servlet.RequestMatcherProvider;
              import org.springframework.security.web.util.matcher.RequestMatcher;

              class U {
                  RequestMatcherProvider p = new RequestMatcherProvider() {
                      @Override
                      public RequestMatcher getRequestMatcher(String pattern) {
                          return null;
                      }
                  };
              }
              """,
            """
              import org.springframework.boot.security.autoconfigure.actuate.web.servlet.RequestMatcherProvider;
              import org.springframework.http.HttpMethod;
              import org.springframework.security.web.util.matcher.RequestMatcher;

              class U {
                  RequestMatcherProvider p = new RequestMatcherProvider() {
                      @Override
                      public RequestMatcher getRequestMatcher(String pattern, HttpMethod httpMethod) {
                          return null;
                      }
                  };
              }
              """
          )
        );
    }

    @DocumentExample
    @Test
    void replaceDeprecatedThreadPoolTaskSchedulerBuilderApi() {
        // Worked through the five constructor arguments in order: 2 goes to poolSize, true to
        // awaitTermination, Duration.ofSeconds(5) to awaitTerminationPeriod and "s-" to
        // threadNamePrefix, each as a builder call on the no-argument constructor. The fifth
        // argument becomes customizers(c) only when it is not the null literal, as method a shows.
        rewriteRun(
          spec -> spec.recipe(new ReplaceDeprecatedThreadPoolTaskSchedulerBuilderApi())
            .parser(cp("spring-boot-3", "spring-context-6")),
          java(
            """
              import java.time.Duration;
              import java.util.Set;
              import org.springframework.boot.task.ThreadPoolTaskSchedulerBuilder;
              import org.springframework.boot.task.ThreadPoolTaskSchedulerCustomizer;

              class A {
                  ThreadPoolTaskSchedulerBuilder a() {
                      return new ThreadPoolTaskSchedulerBuilder(2, true, Duration.ofSeconds(5), "s-", null);
                  }
                  ThreadPoolTaskSchedulerBuilder b(Set<ThreadPoolTaskSchedulerCustomizer> c) {
                      return new ThreadPoolTaskSchedulerBuilder(2, true, Duration.ofSeconds(5), "s-", c);
                  }
              }
              """,
            """
              import java.time.Duration;
              import java.util.Set;
              import org.springframework.boot.task.ThreadPoolTaskSchedulerBuilder;
              import org.springframework.boot.task.ThreadPoolTaskSchedulerCustomizer;

              class A {
                  ThreadPoolTaskSchedulerBuilder a() {
                      return new ThreadPoolTaskSchedulerBuilder()
                              .poolSize(2)
                              .awaitTermination(true)
                              .awaitTerminationPeriod(Duration.ofSeconds(5))
                              .threadNamePrefix("s-");
                  }
                  ThreadPoolTaskSchedulerBuilder b(Set<ThreadPoolTaskSchedulerCustomizer> c) {
                      return new ThreadPoolTaskSchedulerBuilder()
                              .poolSize(2)
                              .awaitTermination(true)
                              .awaitTerminationPeriod(Duration.ofSeconds(5))
                              .threadNamePrefix("s-")
                              .customizers(c);
                  }
              }
              """
          )
        );
    }

    @Test
    void replaceDeprecatedThreadPoolTaskSchedulerBuilderApiDropsNullSettings() {
        // Here poolSize, awaitTermination and customizers are null literals and produce no calls.
        // The null period argument is still passed as awaitTerminationPeriod(null), and the prefix
        // is kept as threadNamePrefix("s-").
        rewriteRun(
          spec -> spec.recipe(new ReplaceDeprecatedThreadPoolTaskSchedulerBuilderApi())
            .parser(cp("spring-boot-3", "spring-context-6")),
          java(
            """
              import org.springframework.boot.task.ThreadPoolTaskSchedulerBuilder;

              class A {
                  Object a = new ThreadPoolTaskSchedulerBuilder(null, null, null, "s-", null);
              }
              """,
            """
              import org.springframework.boot.task.ThreadPoolTaskSchedulerBuilder;

              class A {
                  Object a = new ThreadPoolTaskSchedulerBuilder()
                          .awaitTerminationPeriod(null)
                          .threadNamePrefix("s-");
              }
              """
          )
        );
    }

    @DocumentExample
    @Test
    void replaceRedisCacheConfigurationGetTtl() {
        // getTtl() on RedisCacheConfiguration becomes getTtlFunction().getTimeToLive(null, null),
        // with null passed for both arguments of the time-to-live function. The Duration return
        // type of the enclosing method is unchanged.
        rewriteRun(
          spec -> spec.recipe(new ReplaceRedisCacheConfigurationGetTtl())
            .parser(cp("spring-data-redis-3")),
          java(
            """
              import java.time.Duration;
              import org.springframework.data.redis.cache.RedisCacheConfiguration;

              class A {
                  Duration ttl(RedisCacheConfiguration config) {
                      return config.getTtl();
                  }
              }
              """,
            """
              import java.time.Duration;
              import org.springframework.data.redis.cache.RedisCacheConfiguration;

              class A {
                  Duration ttl(RedisCacheConfiguration config) {
                      return config.getTtlFunction().getTimeToLive(null, null);
                  }
              }
              """
          )
        );
    }

    @DocumentExample
    @Test
    void replaceServletWebServerFactoryGetters() {
        // Worked through: getMimeMappings() on another factory and the inherited, unqualified
        // getDocumentRoot() both get getSettings() inserted before them, while getContextPath()
        // stays as it is. After-recipe type validation is off, so the inserted getSettings() calls
        // are not checked against the spring-boot-3 jar.
        rewriteRun(
          spec -> spec.recipe(new ReplaceServletWebServerFactoryGetters())
            .parser(cp("spring-boot-3", "spring-core-6", "jakarta.servlet-api"))
            .afterTypeValidationOptions(TypeValidation.none()),
          java(
            """
              import org.springframework.boot.web.servlet.server.AbstractServletWebServerFactory;

              abstract class F extends AbstractServletWebServerFactory {
                  void t(AbstractServletWebServerFactory other) {
                      other.getMimeMappings();
                      getDocumentRoot();
                      getContextPath();
                  }
              }
              """,
            """
              import org.springframework.boot.web.servlet.server.AbstractServletWebServerFactory;

              abstract class F extends AbstractServletWebServerFactory {
                  void t(AbstractServletWebServerFactory other) {
                      other.getSettings().getMimeMappings();
                      getSettings().getDocumentRoot();
                      getContextPath();
                  }
              }
              """
          )
        );
    }

    @Test
    void replaceRelocatedServletWebServerFactoryGetters() {
        // Here the factory is declared only in source, in the relocated
        // org.springframework.boot.web.server.servlet package and with only getInitParameters.
        // f.getInitParameters() still gains getSettings(), so the getter is matched in both
        // package locations.
        rewriteRun(
          spec -> spec.recipe(new ReplaceServletWebServerFactoryGetters())
            .parser(JavaParser.fromJavaVersion().dependsOn("""
              package org.springframework.boot.web.server.servlet;
              public abstract class AbstractServletWebServerFactory {
                  public java.util.Map<String, String> getInitParameters() { return null; }
              }
              """))
            .afterTypeValidationOptions(TypeValidation.none()),
          java(
            """
              import org.springframework.boot.web.server.servlet.AbstractServletWebServerFactory;

              class G {
                  Object t(AbstractServletWebServerFactory f) {
                      return f.getInitParameters();
                  }
              }
              """,
            """
              import org.springframework.boot.web.server.servlet.AbstractServletWebServerFactory;

              class G {
                  Object t(AbstractServletWebServerFactory f) {
                      return f.getSettings().getInitParameters();
                  }
              }
              """
          )
        );
    }

    @DocumentExample
    @Test
    void simplifyOptionalConfigurationPropertiesNullChecks() {
        // Worked through: in a @ConfigurationProperties constructor, an if that assigns
        // Optional.empty() when the Optional parameter is null, and the parameter otherwise,
        // collapses to the plain assignment this.name = name.
        rewriteRun(
          spec -> spec.recipe(new SimplifyOptionalConfigurationPropertiesNullChecks())
            .parser(cp("spring-boot-3")),
          java(
            """
              import java.util.Optional;
              import org.springframework.boot.context.properties.ConfigurationProperties;

              @ConfigurationProperties("app")
              class P {
                  private final Optional<String> name;

                  P(Optional<String> name) {
                      if (name == null) {
                          this.name = Optional.empty();
                      } else {
                          this.name = name;
                      }
                  }
              }
              """,
            """
              import java.util.Optional;
              import org.springframework.boot.context.properties.ConfigurationProperties;

              @ConfigurationProperties("app")
              class P {
                  private final Optional<String> name;

                  P(Optional<String> name) {
                      this.name = name;
                  }
              }
              """
          )
        );
    }

    @Test
    void simplifyOptionalNullChecksOnlyForBindingConstructor() {
        // P has a no-argument constructor and a @ConstructorBinding one that assigns the Optional
        // field from its parameter. The check this.name != null in has() is replaced by true. Q
        // has two constructors and neither is annotated, so its null check on the Optional
        // parameter, and the rest of Q, must stay as written.
        rewriteRun(
          spec -> spec.recipe(new SimplifyOptionalConfigurationPropertiesNullChecks())
            .parser(cp("spring-boot-3")),
          java(
            """
              import java.util.Optional;
              import org.springframework.boot.context.properties.ConfigurationProperties;
              import org.springframework.boot.context.properties.bind.ConstructorBinding;

              @ConfigurationProperties("app")
              class P {
                  private Optional<String> name;

                  P() {
                  }

                  @ConstructorBinding
                  P(Optional<String> name) {
                      this.name = name;
                  }

                  boolean has() {
                      return this.name != null;
                  }
              }

              @ConfigurationProperties("other")
              class Q {
                  Q() {
                  }

                  Q(Optional<String> name) {
                      if (name != null) {
                          System.out.println(name);
                      }
                  }
              }
              """,
            """
              import java.util.Optional;
              import org.springframework.boot.context.properties.ConfigurationProperties;
              import org.springframework.boot.context.properties.bind.ConstructorBinding;

              @ConfigurationProperties("app")
              class P {
                  private Optional<String> name;

                  P() {
                  }

                  @ConstructorBinding
                  P(Optional<String> name) {
                      this.name = name;
                  }

                  boolean has() {
                      return true;
                  }
              }

              @ConfigurationProperties("other")
              class Q {
                  Q() {
                  }

                  Q(Optional<String> name) {
                      if (name != null) {
                          System.out.println(name);
                      }
                  }
              }
              """
          )
        );
    }

    @Test
    void simplifyOptionalNullChecksLeavesOtherSameNamedVariables() {
        // The constructor's Optional parameter is named name, and so is the String parameter of
        // the static method. name != null there refers to the String and must stay untouched, so
        // the whole source is expected unchanged.
        rewriteRun(
          spec -> spec.recipe(new SimplifyOptionalConfigurationPropertiesNullChecks())
            .parser(cp("spring-boot-3")),
          java(
            """
              import java.util.Optional;
              import org.springframework.boot.context.properties.ConfigurationProperties;

              @ConfigurationProperties("app")
              class P {
                  P(Optional<String> name) {
                  }

                  static boolean has(String name) {
                      return name != null;
                  }
              }
              """
          )
        );
    }

    @DocumentExample
    @Test
    void splitSpringGrpcServerAddress() {
        rewriteRun(
          spec -> spec.recipe(new SplitSpringGrpcServerAddress()),
          properties(
            """
              spring.grpc.server.address=localhost:9090
              """,
            """
              spring.grpc.server.address=localhost
              spring.grpc.server.port=9090
              """
          ),
          yaml(
            """
              spring:
                grpc:
                  server:
                    address: 0.0.0.0:9091
              """,
            """
              spring:
                grpc:
                  server:
                    address: 0.0.0.0
                    port: 9091
              """
          )
        );
    }

    @Test
    void splitSpringGrpcServerAddressLeavesUrlsAndDeclaredPorts() {
        rewriteRun(
          spec -> spec.recipe(new SplitSpringGrpcServerAddress()),
          properties(
            """
              spring.grpc.server.address=localhost:9090
              spring.grpc.server.port=9091
              """
          ),
          yaml(
            """
              spring:
                grpc:
                  server:
                    address: static://localhost:9090
              """
          )
        );
    }
}
