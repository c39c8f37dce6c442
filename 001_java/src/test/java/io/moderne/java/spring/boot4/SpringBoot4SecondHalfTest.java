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

class SpringBoot4SecondHalfTest implements RewriteTest {

    private static JavaParser.Builder<?, ?> cp(String... jars) {
        return JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), jars);
    }

    private static void mvc(RecipeSpec spec) {
        spec.parser(cp("spring-test-6", "spring-web-6", "spring-core-6", "spring-context-6", "spring-beans-6"));
    }

    @DocumentExample
    @Test
    void mockMvcAssertionsToAssertJ() {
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

              import static org.assertj.core.api.Assertions.assertThat;
              import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
              import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;

              class T {
                  void t(MockMvc mockMvc) throws Exception {
                      assertThat(mockMvc.perform(get("/x")))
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

    @DocumentExample
    @Test
    void mockMvcRequestBuildersToMockMvcTester() {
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

    @DocumentExample
    @Test
    void removeHttpMessageConvertersAutoConfigurationReferences() {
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

    private static final String JACKSON_MODULES = """
      package com.fasterxml.jackson.datatype.jsr310;
      public class JavaTimeModule {
          public JavaTimeModule addSerializer(Class<?> c, Object s) { return this; }
      }
      """;

    @DocumentExample
    @Test
    void removeJacksonBuiltInModuleBeans() {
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
    private static final String DOCKER_API_3 = """
      package org.springframework.boot.buildpack.platform.docker;
      import org.springframework.boot.buildpack.platform.docker.configuration.DockerConfiguration.DockerHostConfiguration;
      public class DockerApi {
          public DockerApi(DockerHostConfiguration host) {}
      }
      """;

    private static void docker(RecipeSpec spec) {
        spec.recipe(new ReplaceDeprecatedDockerApi()).parser(JavaParser.fromJavaVersion().dependsOn(DOCKER_3, DOCKER_API_3));
    }

    @DocumentExample
    @Test
    void replaceDeprecatedDockerApi() {
        rewriteRun(
          SpringBoot4SecondHalfTest::docker,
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
        rewriteRun(
          SpringBoot4SecondHalfTest::docker,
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

    @DocumentExample
    @Test
    void replaceDeprecatedThreadPoolTaskSchedulerBuilderApi() {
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

    @DocumentExample
    @Test
    void replaceRedisCacheConfigurationGetTtl() {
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
