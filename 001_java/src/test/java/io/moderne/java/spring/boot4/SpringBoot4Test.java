package io.moderne.java.spring.boot4;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.properties.Assertions.properties;
import static org.openrewrite.yaml.Assertions.yaml;

class SpringBoot4Test implements RewriteTest {

    private static JavaParser.Builder<?, ?> cp(String... names) {
        return JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), names);
    }

    // AddAutoConfigureMockMvc

    @DocumentExample
    @Test
    void addAutoConfigureMockMvc() {
        rewriteRun(
          spec -> spec.recipe(new AddAutoConfigureMockMvc())
            .parser(cp("spring-boot-test-2", "spring-test-6", "spring-boot-test-autoconfigure-3")),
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

    @Test
    void addAutoConfigureMockMvcLeavesAnnotatedOrFieldlessClasses() {
        rewriteRun(
          spec -> spec.recipe(new AddAutoConfigureMockMvc())
            .parser(cp("spring-boot-test-2", "spring-test-6", "spring-boot-webmvc-test-4")),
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
        rewriteRun(
          spec -> spec.recipe(new AddLenientMockitoSettings())
            .parser(cp("spring-test-6", "mockito-junit-jupiter-5", "mockito-core-5", "junit-jupiter-api-5")),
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

    @Test
    void addLenientMockitoSettingsNeedsMockitoExtensionOnClass() {
        rewriteRun(
          spec -> spec.recipe(new AddLenientMockitoSettings())
            .parser(cp("spring-test-6", "mockito-junit-jupiter-5", "mockito-core-5", "junit-jupiter-api-5")),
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

    @Test
    void addUserDetailsServiceExclusionToArrayAndKeepsCompleteOnes() {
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

    @Test
    void addWithHttpClientDefaultsSkipsOptedInChains() {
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

    @Test
    void insertPropertyMapperAlwaysSkipsNullSkippingChains() {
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

    // MigrateAutoConfigureMockMvcHtmlUnit

    @Test
    void migrateAutoConfigureMockMvcHtmlUnit() {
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

    @Test
    void migrateAwspringSqsMessageConverter() {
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
        return cp("jackson-core-2").dependsOn("""
          package net.logstash.logback.decorate;
          import com.fasterxml.jackson.core.JsonFactory;
          public interface JsonFactoryDecorator {
              JsonFactory decorate(JsonFactory factory);
          }
          """);
    }

    @Test
    void migrateJsonFactoryDecorator() {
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

    // MigrateSpringGrpcClientChannelProperties

    @Test
    void migrateSpringGrpcClientChannelProperties() {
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

    @Test
    void migrateSpringRetryToSpringFramework7() {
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
    void migrateSpringRetryRecoverToRetryTemplate() {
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
                          return fallback((IllegalStateException) re.getCause(), id);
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

    @Test
    void migrateSpringRetryRecoverDispatchesByExceptionType() {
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
                              throw re;
                          }
                      }
                  }

                  void onAny(RuntimeException e) {
                  }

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
}
