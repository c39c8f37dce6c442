/*
 * Exercises Spring Boot 3.x migration recipes: RestTemplate to RestClient in its constructor,
 * configuration-setter and call forms for Java and Kotlin, the actuator WebEndpointDiscoverer
 * constructor, deprecated condition classes, the test-database replace option,
 * ConditionOutcome.inverse, Kafka getters and setters, the ThreadPoolTaskSchedulerBuilder
 * constructor, the task executor bean name, a TestRestTemplate option, and Mockito bean-override
 * fields turned into @Bean methods. Many tests pair the ChangeType from toRestClient with a
 * narrower recipe, so declarations are renamed while call sites are rewritten. Kotlin tests switch
 * parsers through kotlinSpec, and a few tests replace the parser with one that adds stub types via
 * dependsOn. A source given a single text asserts that the recipe leaves it unchanged.
 */
package io.moderne.java.spring.boot3;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.ChangeType;
import org.openrewrite.java.JavaParser;
import org.openrewrite.kotlin.KotlinParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.kotlin.Assertions.kotlin;

class SpringBoot3Test implements RewriteTest {

    /**
     * Resource jar names shared by the default Java parser, kotlinSpec and the Mockito
     * configuration test, so Java and Kotlin sources resolve the same Spring, Boot, actuator, test
     * and Mockito types; editing this list changes type attribution for every test that does not
     * build its own parser.
     */
    private static final String[] CLASSPATH = {"spring-web-6", "spring-core-6", "spring-context-6", "spring-beans-6",
      "spring-tx-6", "spring-test-6.2", "mockito-core", "spring-boot-3.5", "spring-boot-autoconfigure-3",
      "spring-boot-devtools-3", "spring-boot-actuator-3", "spring-boot-test-autoconfigure-3"};

    @Override
    public void defaults(RecipeSpec spec) {
        spec.parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), CLASSPATH));
    }

    /**
     * Swaps in a Kotlin parser over the same classpath and returns the spec so callers can chain
     * recipe or recipes.
     */
    private static RecipeSpec kotlinSpec(RecipeSpec spec) {
        return spec.parser(KotlinParser.builder().classpathFromResources(new InMemoryExecutionContext(), CLASSPATH));
    }

    /**
     * Builds a new ChangeType per call so each test gets its own instance. It renames references
     * to RestTemplate as RestClient but leaves method calls as they are, which is why it is
     * combined with the constructor, configuration or API recipes.
     */
    private static ChangeType toRestClient() {
        return new ChangeType("org.springframework.web.client.RestTemplate", "org.springframework.web.client.RestClient", true);
    }

    /**
     * This single recipe covers both the rename and the call rewrites: new RestTemplate() becomes
     * RestClient.create(), put(url, body) becomes
     * put().uri(url).body(body).retrieve().toBodilessEntity(), and getForObject(url, type, 1)
     * becomes get().uri(url, 1).retrieve().body(type), with the URI variable moving into uri.
     */
    @DocumentExample
    @Test
    void restTemplateToRestClient() {
        rewriteRun(
          spec -> spec.recipe(new MigrateRestTemplateToRestClient()),
          java(
            """
              import org.springframework.web.client.RestTemplate;

              class A {
                  RestTemplate rt = new RestTemplate();
                  String get(Object body) {
                      rt.put("/a", body);
                      return rt.getForObject("/a/{id}", String.class, 1);
                  }
              }
              """,
            """
              import org.springframework.web.client.RestClient;

              class A {
                  RestClient rt = RestClient.create();
                  String get(Object body) {
                      rt.put().uri("/a").body(body).retrieve().toBodilessEntity();
                      return rt.get().uri("/a/{id}", 1).retrieve().body(String.class);
                  }
              }
              """
          )
        );
    }

    /**
     * A setter on a parameter that is then returned unchanged is folded into one statement: the
     * setErrorHandler call is removed and the return becomes
     * t.mutate().defaultStatusHandler(h).build().
     */
    @Test
    void restTemplateConfigurationToRestClient() {
        rewriteRun(
          spec -> spec.recipes(toRestClient(), new MigrateRestTemplateConfigurationToRestClient()),
          java(
            """
              import org.springframework.web.client.ResponseErrorHandler;
              import org.springframework.web.client.RestTemplate;

              class A {
                  RestTemplate restTemplate(RestTemplate t, ResponseErrorHandler h) {
                      t.setErrorHandler(h);
                      return t;
                  }
              }
              """,
            """
              import org.springframework.web.client.ResponseErrorHandler;
              import org.springframework.web.client.RestClient;

              class A {
                  RestClient restTemplate(RestClient t, ResponseErrorHandler h) {
                      return t.mutate().defaultStatusHandler(h).build();
                  }
              }
              """
          )
        );
    }

    /**
     * Only the getForObject call is rewritten by the API recipe; the parameter's type change comes
     * from the paired ChangeType.
     */
    @Test
    void restClientApi() {
        rewriteRun(
          spec -> spec.recipes(toRestClient(), new MigrateToRestClientAPI()),
          java(
            """
              import org.springframework.web.client.RestTemplate;

              class A {
                  String get(RestTemplate rt) {
                      return rt.getForObject("/a/{id}", String.class, 1);
                  }
              }
              """,
            """
              import org.springframework.web.client.RestClient;

              class A {
                  String get(RestClient rt) {
                      return rt.get().uri("/a/{id}", 1).retrieve().body(String.class);
                  }
              }
              """
          )
        );
    }

    /**
     * The constructor recipe is listed before the type change; the outcome is RestClient.create()
     * assigned to a field whose declared type the ChangeType renames.
     */
    @Test
    void restClientConstructor() {
        rewriteRun(
          spec -> spec.recipes(new MigrateToRestClientConstructor(), toRestClient()),
          java(
            """
              import org.springframework.web.client.RestTemplate;

              class A {
                  RestTemplate rt = new RestTemplate();
              }
              """,
            """
              import org.springframework.web.client.RestClient;

              class A {
                  RestClient rt = RestClient.create();
              }
              """
          )
        );
    }

    /**
     * Without the ChangeType, only no-arg constructors become RestClient.create(), one RestClient
     * import is added for both sites, and new RestTemplate(factory) plus its return type stay, so
     * the RestTemplate import is kept.
     */
    @Test
    void restClientConstructorAloneAddsImport() {
        rewriteRun(
          spec -> spec.recipe(new MigrateToRestClientConstructor()),
          java(
            """
              import org.springframework.http.client.ClientHttpRequestFactory;
              import org.springframework.web.client.RestTemplate;

              class A {
                  Object a = new RestTemplate();
                  Object b = new RestTemplate();
                  RestTemplate c(ClientHttpRequestFactory factory) {
                      return new RestTemplate(factory);
                  }
              }
              """,
            """
              import org.springframework.http.client.ClientHttpRequestFactory;
              import org.springframework.web.client.RestClient;
              import org.springframework.web.client.RestTemplate;

              class A {
                  Object a = RestClient.create();
                  Object b = RestClient.create();
                  RestTemplate c(ClientHttpRequestFactory factory) {
                      return new RestTemplate(factory);
                  }
              }
              """
          )
        );
    }

    @Test
    void webEndpointDiscovererConstructor() {
        rewriteRun(
          spec -> spec.recipe(new MigrateWebEndpointDiscovererConstructor()),
          java(
            """
              import java.util.Collection;
              import java.util.List;
              import org.springframework.boot.actuate.endpoint.EndpointFilter;
              import org.springframework.boot.actuate.endpoint.invoke.OperationInvokerAdvisor;
              import org.springframework.boot.actuate.endpoint.invoke.ParameterValueMapper;
              import org.springframework.boot.actuate.endpoint.web.EndpointMediaTypes;
              import org.springframework.boot.actuate.endpoint.web.ExposableWebEndpoint;
              import org.springframework.boot.actuate.endpoint.web.PathMapper;
              import org.springframework.boot.actuate.endpoint.web.annotation.WebEndpointDiscoverer;
              import org.springframework.context.ApplicationContext;
              import org.springframework.context.annotation.Bean;

              class A {
                  @Bean
                  WebEndpointDiscoverer d(ApplicationContext c, ParameterValueMapper m, EndpointMediaTypes t, List<PathMapper> p,
                                          Collection<OperationInvokerAdvisor> i, Collection<EndpointFilter<ExposableWebEndpoint>> f) {
                      return new WebEndpointDiscoverer(c, m, t, p, i, f);
                  }
              }
              """,
            """
              import java.util.Collection;
              import java.util.List;

              import org.springframework.beans.factory.ObjectProvider;
              import org.springframework.boot.actuate.endpoint.EndpointFilter;
              import org.springframework.boot.actuate.endpoint.OperationFilter;
              import org.springframework.boot.actuate.endpoint.invoke.OperationInvokerAdvisor;
              import org.springframework.boot.actuate.endpoint.invoke.ParameterValueMapper;
              import org.springframework.boot.actuate.endpoint.web.*;
              import org.springframework.boot.actuate.endpoint.web.annotation.WebEndpointDiscoverer;
              import org.springframework.context.ApplicationContext;
              import org.springframework.context.annotation.Bean;

              class A {
                  @Bean
                  WebEndpointDiscoverer d(ApplicationContext c, ParameterValueMapper m, EndpointMediaTypes t, List<PathMapper> p,
                                          Collection<OperationInvokerAdvisor> i, Collection<EndpointFilter<ExposableWebEndpoint>> f, ObjectProvider<AdditionalPathsMapper> additionalPathsMappers, ObjectProvider<OperationFilter<WebOperation>> operationFilters) {
                      return new WebEndpointDiscoverer(c, m, t, p, additionalPathsMappers.orderedStream().toList(), i, f, operationFilters.orderedStream().toList());
                  }
              }
              """
          )
        );
    }

    @Test
    void removeDeprecatedConditions() {
        rewriteRun(
          spec -> spec.recipe(new RemoveDeprecatedConditions()),
          java(
            """
              import org.springframework.boot.autoconfigure.security.oauth2.client.ClientsConfiguredCondition;
              import org.springframework.context.annotation.Conditional;

              @Conditional(ClientsConfiguredCondition.class)
              class A {
              }
              """,
            """
              import org.springframework.boot.autoconfigure.security.oauth2.client.ConditionalOnOAuth2ClientRegistrationProperties;

              @ConditionalOnOAuth2ClientRegistrationProperties
              class A {
              }
              """
          )
        );
    }

    /**
     * The replace = NONE argument is removed, leaving the bare annotation, and the class import
     * stays because the annotation still uses it.
     */
    @Test
    void removeReplaceNone() {
        rewriteRun(
          spec -> spec.recipe(new RemoveReplaceNoneFromAutoConfigureTestDatabase()),
          java(
            """
              import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;

              @AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
              class A {
              }
              """,
            """
              import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;

              @AutoConfigureTestDatabase
              class A {
              }
              """
          )
        );
    }

    /**
     * ConditionOutcome.inverse(o) is inlined as a constructor call taking the negated isMatch()
     * and the original condition message.
     */
    @Test
    void conditionOutcomeInverse() {
        rewriteRun(
          spec -> spec.recipe(new ReplaceConditionalOutcomeInverse()),
          java(
            """
              import org.springframework.boot.autoconfigure.condition.ConditionOutcome;

              class A {
                  ConditionOutcome f(ConditionOutcome o) {
                      return ConditionOutcome.inverse(o);
                  }
              }
              """,
            """
              import org.springframework.boot.autoconfigure.condition.ConditionOutcome;

              class A {
                  ConditionOutcome f(ConditionOutcome o) {
                      return new ConditionOutcome(!o.isMatch(), o.getConditionMessage());
                  }
              }
              """
          )
        );
    }

    /**
     * The flat getter getProducerBootstrapServers becomes getProducer().getBootstrapServers(); the
     * List import stays since the return type still uses it.
     */
    @Test
    void kafkaConnectionDetailsGetters() {
        rewriteRun(
          spec -> spec.recipe(new ReplaceDeprecatedKafkaConnectionDetailsBootstrapServerGetters()),
          java(
            """
              import java.util.List;
              import org.springframework.boot.autoconfigure.kafka.KafkaConnectionDetails;

              class A {
                  List<String> f(KafkaConnectionDetails d) {
                      return d.getProducerBootstrapServers();
                  }
              }
              """,
            """
              import java.util.List;
              import org.springframework.boot.autoconfigure.kafka.KafkaConnectionDetails;

              class A {
                  List<String> f(KafkaConnectionDetails d) {
                      return d.getProducer().getBootstrapServers();
                  }
              }
              """
          )
        );
    }

    /**
     * The five constructor arguments map to builder calls, as this test and
     * threadPoolTaskSchedulerConstructorKeepsSetValues show: 2 to poolSize, false to
     * awaitTermination, null to awaitTerminationPeriod, "p-" to threadNamePrefix and Set.of() to
     * customizers. Only poolSize(2) and threadNamePrefix("p-") survive, so false, null and the
     * empty set are dropped and the now-unused Set import is removed.
     */
    @Test
    void threadPoolTaskSchedulerConstructor() {
        rewriteRun(
          spec -> spec.recipe(new ReplaceDeprecatedThreadPoolTaskSchedulerConstructor()),
          java(
            """
              import java.util.Set;
              import org.springframework.boot.task.ThreadPoolTaskSchedulerBuilder;

              class A {
                  ThreadPoolTaskSchedulerBuilder b = new ThreadPoolTaskSchedulerBuilder(2, false, null, "p-", Set.of());
              }
              """,
            """
              import org.springframework.boot.task.ThreadPoolTaskSchedulerBuilder;

              class A {
                  ThreadPoolTaskSchedulerBuilder b = new ThreadPoolTaskSchedulerBuilder().poolSize(2).threadNamePrefix("p-");
              }
              """
          )
        );
    }

    /**
     * Only the getBean argument is renamed to applicationTaskExecutor; the field holding the same
     * string literal is untouched, so the match is on the call, not on the literal alone.
     */
    @Test
    void resolveTaskExecutor() {
        rewriteRun(
          spec -> spec.recipe(new ResolveTaskExecutorFromContext()),
          java(
            """
              import org.springframework.context.ApplicationContext;

              class A {
                  String name = "taskExecutor";
                  Object f(ApplicationContext c) {
                      return c.getBean("taskExecutor");
                  }
              }
              """,
            """
              import org.springframework.context.ApplicationContext;

              class A {
                  String name = "taskExecutor";
                  Object f(ApplicationContext c) {
                      return c.getBean("applicationTaskExecutor");
                  }
              }
              """
          )
        );
    }

    @Test
    void restTemplateExchangeAndExecute() {
        rewriteRun(
          spec -> spec.recipe(new MigrateRestTemplateToRestClient()),
          java(
            """
              import org.springframework.http.HttpEntity;
              import org.springframework.http.HttpMethod;
              import org.springframework.http.RequestEntity;
              import org.springframework.web.client.RestTemplate;

              class A {
                  void f(RestTemplate rt, HttpEntity<String> e, RequestEntity<String> r) {
                      rt.exchange("/a", HttpMethod.POST, e, String.class);
                      rt.exchange(r, String.class);
                      rt.execute("/a", HttpMethod.GET, null, null);
                  }
              }
              """,
            """
              import org.springframework.http.HttpEntity;
              import org.springframework.http.HttpMethod;
              import org.springframework.http.RequestEntity;
              import org.springframework.web.client.RestClient;

              class A {
                  void f(RestClient rt, HttpEntity<String> e, RequestEntity<String> r) {
                      rt.method(HttpMethod.POST).uri("/a").headers(h -> h.addAll(e.getHeaders())).body(e.getBody()).retrieve().toEntity(String.class);
                      rt.method(r.getMethod()).uri(r.getUrl()).headers(h -> h.addAll(r.getHeaders())).body(r.getBody()).retrieve().toEntity(String.class);
                      /* TODO: Migrate to RestClient. See https://docs.spring.io/spring-framework/reference/integration/rest-clients.html#migrating-to-restclient */
                      rt.execute("/a", HttpMethod.GET, null, null);
                  }
              }
              """
          )
        );
    }

    /**
     * When the entity's body type is Void the body(...) call is omitted, and a null entity drops
     * the headers(...) call as well, leaving method, uri, retrieve and toEntity.
     */
    @Test
    void restTemplateExchangeWithoutBody() {
        rewriteRun(
          spec -> spec.recipe(new MigrateRestTemplateToRestClient()),
          java(
            """
              import org.springframework.http.HttpEntity;
              import org.springframework.http.HttpMethod;
              import org.springframework.http.RequestEntity;
              import org.springframework.web.client.RestTemplate;

              class A {
                  void f(RestTemplate rt, HttpEntity<Void> e, RequestEntity<Void> r) {
                      rt.exchange("/a", HttpMethod.GET, e, String.class);
                      rt.exchange("/a", HttpMethod.GET, null, String.class);
                      rt.exchange(r, String.class);
                  }
              }
              """,
            """
              import org.springframework.http.HttpEntity;
              import org.springframework.http.HttpMethod;
              import org.springframework.http.RequestEntity;
              import org.springframework.web.client.RestClient;

              class A {
                  void f(RestClient rt, HttpEntity<Void> e, RequestEntity<Void> r) {
                      rt.method(HttpMethod.GET).uri("/a").headers(h -> h.addAll(e.getHeaders())).retrieve().toEntity(String.class);
                      rt.method(HttpMethod.GET).uri("/a").retrieve().toEntity(String.class);
                      rt.method(r.getMethod()).uri(r.getUrl()).headers(h -> h.addAll(r.getHeaders())).retrieve().toEntity(String.class);
                  }
              }
              """
          )
        );
    }

    /**
     * Three recipes combine: the constructor recipe turns the local new RestTemplate() into
     * RestClient.create(), the type change renames declarations, and the configuration recipe
     * folds the local variable, its setRequestFactory call and the return into one return of
     * RestClient.create().mutate().requestFactory(f).build().
     */
    @Test
    void restTemplateConfigurationFromLocalCreate() {
        rewriteRun(
          spec -> spec.recipes(new MigrateToRestClientConstructor(), toRestClient(), new MigrateRestTemplateConfigurationToRestClient()),
          java(
            """
              import org.springframework.http.client.ClientHttpRequestFactory;
              import org.springframework.web.client.RestTemplate;

              class A {
                  RestTemplate restTemplate(ClientHttpRequestFactory f) {
                      RestTemplate t = new RestTemplate();
                      t.setRequestFactory(f);
                      return t;
                  }
              }
              """,
            """
              import org.springframework.http.client.ClientHttpRequestFactory;
              import org.springframework.web.client.RestClient;

              class A {
                  RestClient restTemplate(ClientHttpRequestFactory f) {
                      return RestClient.create().mutate().requestFactory(f).build();
                  }
              }
              """
          )
        );
    }

    /**
     * Because t is also passed to println, the configuration recipe leaves the statements alone
     * and only the type rename applies, so setErrorHandler, the println call and return t all
     * remain.
     */
    @Test
    void restTemplateConfigurationUsedElsewhereIsLeftAlone() {
        rewriteRun(
          spec -> spec.recipes(toRestClient(), new MigrateRestTemplateConfigurationToRestClient()),
          java(
            """
              import org.springframework.web.client.ResponseErrorHandler;
              import org.springframework.web.client.RestTemplate;

              class A {
                  RestTemplate restTemplate(RestTemplate t, ResponseErrorHandler h) {
                      t.setErrorHandler(h);
                      System.out.println(t);
                      return t;
                  }
              }
              """,
            """
              import org.springframework.web.client.ResponseErrorHandler;
              import org.springframework.web.client.RestClient;

              class A {
                  RestClient restTemplate(RestClient t, ResponseErrorHandler h) {
                      t.setErrorHandler(h);
                      System.out.println(t);
                      return t;
                  }
              }
              """
          )
        );
    }

    /**
     * postForLocation becomes a post call whose location is read from the bodiless entity's
     * headers, passing the whole entity to body. In the exchange form the URI variable 1 moves
     * into uri("/a/{id}", 1) while headers and body are taken from the entity.
     */
    @Test
    void restClientApiForms() {
        rewriteRun(
          spec -> spec.recipes(toRestClient(), new MigrateToRestClientAPI()),
          java(
            """
              import org.springframework.http.HttpEntity;
              import org.springframework.http.HttpMethod;
              import org.springframework.http.RequestEntity;
              import org.springframework.web.client.RestTemplate;

              class A {
                  void f(RestTemplate rt, HttpEntity<String> e, RequestEntity<String> r) {
                      rt.postForLocation("/a", e);
                      rt.exchange("/a/{id}", HttpMethod.POST, e, String.class, 1);
                      rt.exchange(r, String.class);
                  }
              }
              """,
            """
              import org.springframework.http.HttpEntity;
              import org.springframework.http.HttpMethod;
              import org.springframework.http.RequestEntity;
              import org.springframework.web.client.RestClient;

              class A {
                  void f(RestClient rt, HttpEntity<String> e, RequestEntity<String> r) {
                      rt.post().uri("/a").body(e).retrieve().toBodilessEntity().getHeaders().getLocation();
                      rt.method(HttpMethod.POST).uri("/a/{id}", 1).headers(h -> h.addAll(e.getHeaders())).body(e.getBody()).retrieve().toEntity(String.class);
                      rt.method(r.getMethod()).uri(r.getUrl()).headers(h -> h.addAll(r.getHeaders())).body(r.getBody()).retrieve().toEntity(String.class);
                  }
              }
              """
          )
        );
    }

    /**
     * A RestTemplate call used as the argument of Mockito.when is not rewritten; only the
     * parameter type changes through the ChangeType.
     */
    @Test
    void restClientApiLeavesMockitoStubbing() {
        rewriteRun(
          spec -> spec.recipes(toRestClient(), new MigrateToRestClientAPI()),
          java(
            """
              import org.mockito.Mockito;
              import org.springframework.web.client.RestTemplate;

              class A {
                  void f(RestTemplate rt) {
                      Mockito.when(rt.getForObject("/a", String.class)).thenReturn("x");
                  }
              }
              """,
            """
              import org.mockito.Mockito;
              import org.springframework.web.client.RestClient;

              class A {
                  void f(RestClient rt) {
                      Mockito.when(rt.getForObject("/a", String.class)).thenReturn("x");
                  }
              }
              """
          )
        );
    }

    /**
     * The Kotlin exchange rewrite matches the Java one but emits a trailing Kotlin lambda for
     * headers and keeps String::class.java as the response type.
     */
    @Test
    void restClientApiKotlin() {
        rewriteRun(
          spec -> kotlinSpec(spec).recipes(toRestClient(), new MigrateToRestClientAPI()),
          kotlin(
            """
              import org.springframework.http.HttpEntity
              import org.springframework.http.HttpMethod
              import org.springframework.web.client.RestTemplate

              fun f(rt: RestTemplate, e: HttpEntity<String>) = rt.exchange("/a", HttpMethod.POST, e, String::class.java)
              """,
            """
              import org.springframework.http.HttpEntity
              import org.springframework.http.HttpMethod
              import org.springframework.web.client.RestClient

              fun f(rt: RestClient, e: HttpEntity<String>) = rt.method(HttpMethod.POST).uri("/a").headers { h -> h.addAll(e.getHeaders()) }.body(e.getBody()).retrieve().toEntity(String::class.java)
              """
          )
        );
    }

    /**
     * A top-level Kotlin val gets RestClient.create() in place of the constructor call, and its
     * declared type is renamed by the ChangeType.
     */
    @Test
    void restClientConstructorKotlin() {
        rewriteRun(
          spec -> kotlinSpec(spec).recipes(new MigrateToRestClientConstructor(), toRestClient()),
          kotlin(
            """
              import org.springframework.web.client.RestTemplate

              val rt: RestTemplate = RestTemplate()
              """,
            """
              import org.springframework.web.client.RestClient

              val rt: RestClient = RestClient.create()
              """
          )
        );
    }

    @Test
    void webEndpointDiscovererOutsideBeanMethodIsLeftAlone() {
        rewriteRun(
          spec -> spec.recipe(new MigrateWebEndpointDiscovererConstructor()),
          java(
            """
              import org.springframework.boot.actuate.endpoint.web.annotation.WebEndpointDiscoverer;

              class A {
                  WebEndpointDiscoverer d() {
                      return new WebEndpointDiscoverer(null, null, null, null, null, null);
                  }
              }
              """
          )
        );
    }

    @Test
    void webEndpointDiscovererInBeanMethodWithoutParameters() {
        rewriteRun(
          spec -> spec.recipe(new MigrateWebEndpointDiscovererConstructor()),
          java(
            """
              import org.springframework.boot.actuate.endpoint.web.annotation.WebEndpointDiscoverer;
              import org.springframework.context.annotation.Bean;

              class A {
                  @Bean
                  WebEndpointDiscoverer d() {
                      return new WebEndpointDiscoverer(null, null, null, null, null, null);
                  }
              }
              """,
            """
              import org.springframework.beans.factory.ObjectProvider;
              import org.springframework.boot.actuate.endpoint.OperationFilter;
              import org.springframework.boot.actuate.endpoint.web.AdditionalPathsMapper;
              import org.springframework.boot.actuate.endpoint.web.WebOperation;
              import org.springframework.boot.actuate.endpoint.web.annotation.WebEndpointDiscoverer;
              import org.springframework.context.annotation.Bean;

              class A {
                  @Bean
                  WebEndpointDiscoverer d(ObjectProvider<AdditionalPathsMapper> additionalPathsMappers, ObjectProvider<OperationFilter<WebOperation>> operationFilters) {
                      return new WebEndpointDiscoverer(null, null, null, null, additionalPathsMappers.orderedStream().toList(), null, null, operationFilters.orderedStream().toList());
                  }
              }
              """
          )
        );
    }

    @Test
    void removeDevToolsConditionAndLeaveOthers() {
        rewriteRun(
          spec -> spec.recipe(new RemoveDeprecatedConditions()),
          java(
            """
              import org.springframework.boot.devtools.autoconfigure.OnEnabledDevToolsCondition;
              import org.springframework.context.annotation.Conditional;

              @Conditional(OnEnabledDevToolsCondition.class)
              class A {
                  @Conditional(Object.class)
                  class B {
                  }
              }
              """,
            """
              import org.springframework.boot.devtools.autoconfigure.ConditionalOnEnabledDevTools;
              import org.springframework.context.annotation.Conditional;

              @ConditionalOnEnabledDevTools
              class A {
                  @Conditional(Object.class)
                  class B {
                  }
              }
              """
          )
        );
    }

    /**
     * The statically imported NONE is recognised as well and removed from B's annotation, while
     * C's replace = ANY is kept; both static imports remain in the expected output.
     */
    @Test
    void removeReplaceNoneStaticImportAndLeaveAny() {
        rewriteRun(
          spec -> spec.recipe(new RemoveReplaceNoneFromAutoConfigureTestDatabase()),
          java(
            """
              import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;

              import static org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase.Replace.ANY;
              import static org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase.Replace.NONE;

              class A {
                  @AutoConfigureTestDatabase(replace = NONE)
                  class B {
                  }
                  @AutoConfigureTestDatabase(replace = ANY)
                  class C {
                  }
              }
              """,
            """
              import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;

              import static org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase.Replace.ANY;
              import static org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase.Replace.NONE;

              class A {
                  @AutoConfigureTestDatabase
                  class B {
                  }
                  @AutoConfigureTestDatabase(replace = ANY)
                  class C {
                  }
              }
              """
          )
        );
    }

    /**
     * This parser replaces the default one and knows only a stub TestRestTemplate with a varargs
     * constructor and its option enum. ENABLE_REDIRECTS is removed from the arguments, so a call
     * with two options keeps ENABLE_COOKIES and a call with only that option becomes a no-arg
     * constructor call.
     */
    @Test
    void removeEnableRedirectsOption() {
        rewriteRun(
          spec -> spec.recipe(new RemoveTestRestTemplateEnableRedirectsOptionRecipe())
            .parser(JavaParser.fromJavaVersion().dependsOn(
              """
                package org.springframework.boot.test.web.client;
                public class TestRestTemplate {
                    public enum HttpClientOption { ENABLE_COOKIES, ENABLE_REDIRECTS }
                    public TestRestTemplate(HttpClientOption... options) {}
                }
                """
            )),
          java(
            """
              import org.springframework.boot.test.web.client.TestRestTemplate;
              import org.springframework.boot.test.web.client.TestRestTemplate.HttpClientOption;

              class A {
                  TestRestTemplate a = new TestRestTemplate(HttpClientOption.ENABLE_REDIRECTS, HttpClientOption.ENABLE_COOKIES);
                  TestRestTemplate b = new TestRestTemplate(HttpClientOption.ENABLE_REDIRECTS);
              }
              """,
            """
              import org.springframework.boot.test.web.client.TestRestTemplate;
              import org.springframework.boot.test.web.client.TestRestTemplate.HttpClientOption;

              class A {
                  TestRestTemplate a = new TestRestTemplate(HttpClientOption.ENABLE_COOKIES);
                  TestRestTemplate b = new TestRestTemplate();
              }
              """
          )
        );
    }

    @Test
    void kafkaConnectionDetailsGetterReference() {
        // Type validation is relaxed only for the output of this test; other tests keep full
        // validation. The method reference becomes a lambda with parameter details calling
        // getAdmin().getBootstrapServers().
        rewriteRun(
          // rewrite-spring's MemberReferenceToMethodInvocation leaves the lambda's receiver untyped
          spec -> spec.recipe(new ReplaceDeprecatedKafkaConnectionDetailsBootstrapServerGetters())
            .afterTypeValidationOptions(TypeValidation.none()),
          java(
            """
              import java.util.List;
              import java.util.function.Function;
              import org.springframework.boot.autoconfigure.kafka.KafkaConnectionDetails;

              class A {
                  Function<KafkaConnectionDetails, List<String>> f = KafkaConnectionDetails::getAdminBootstrapServers;
              }
              """,
            """
              import java.util.List;
              import java.util.function.Function;
              import org.springframework.boot.autoconfigure.kafka.KafkaConnectionDetails;

              class A {
                  Function<KafkaConnectionDetails, List<String>> f = details -> details.getAdmin().getBootstrapServers();
              }
              """
          )
        );
    }

    /**
     * Here null poolSize and null threadNamePrefix are dropped while true, d and c become
     * awaitTermination, awaitTerminationPeriod and customizers; the Duration and Set imports stay
     * because the method signature still uses them.
     */
    @Test
    void threadPoolTaskSchedulerConstructorKeepsSetValues() {
        rewriteRun(
          spec -> spec.recipe(new ReplaceDeprecatedThreadPoolTaskSchedulerConstructor()),
          java(
            """
              import java.time.Duration;
              import java.util.Set;
              import org.springframework.boot.task.ThreadPoolTaskSchedulerBuilder;
              import org.springframework.boot.task.ThreadPoolTaskSchedulerCustomizer;

              class A {
                  ThreadPoolTaskSchedulerBuilder f(Duration d, Set<ThreadPoolTaskSchedulerCustomizer> c) {
                      return new ThreadPoolTaskSchedulerBuilder(null, true, d, null, c);
                  }
              }
              """,
            """
              import java.time.Duration;
              import java.util.Set;
              import org.springframework.boot.task.ThreadPoolTaskSchedulerBuilder;
              import org.springframework.boot.task.ThreadPoolTaskSchedulerCustomizer;

              class A {
                  ThreadPoolTaskSchedulerBuilder f(Duration d, Set<ThreadPoolTaskSchedulerCustomizer> c) {
                      return new ThreadPoolTaskSchedulerBuilder().awaitTermination(true).awaitTerminationPeriod(d).customizers(c);
                  }
              }
              """
          )
        );
    }

    @Test
    void kafkaTransactionManagerSetter() {
        // The parser combines the spring-tx jar with two stubs for the Kafka transaction types.
        // Only the call whose argument is statically a KafkaAwareTransactionManager is renamed to
        // setKafkaAwareTransactionManager; the call with a plain PlatformTransactionManager is
        // left as it was.
        rewriteRun(
          spec -> spec.recipe(new ReplaceKafkaTransactionManagerSetter())
            .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "spring-tx-6").dependsOn(
              """
                package org.springframework.kafka.transaction;
                public interface KafkaAwareTransactionManager<K, V> extends org.springframework.transaction.PlatformTransactionManager {}
                """,
              """
                package org.springframework.kafka.listener;
                import org.springframework.transaction.PlatformTransactionManager;
                import org.springframework.kafka.transaction.KafkaAwareTransactionManager;
                public class ContainerProperties {
                    public void setTransactionManager(PlatformTransactionManager tm) {}
                    public void setKafkaAwareTransactionManager(KafkaAwareTransactionManager<?, ?> tm) {}
                }
                """
            )),
          java(
            """
              import org.springframework.kafka.listener.ContainerProperties;
              import org.springframework.kafka.transaction.KafkaAwareTransactionManager;
              import org.springframework.transaction.PlatformTransactionManager;

              class A {
                  void f(ContainerProperties p, KafkaAwareTransactionManager<String, String> k, PlatformTransactionManager t) {
                      p.setTransactionManager(k);
                      p.setTransactionManager(t);
                  }
              }
              """,
            """
              import org.springframework.kafka.listener.ContainerProperties;
              import org.springframework.kafka.transaction.KafkaAwareTransactionManager;
              import org.springframework.transaction.PlatformTransactionManager;

              class A {
                  void f(ContainerProperties p, KafkaAwareTransactionManager<String, String> k, PlatformTransactionManager t) {
                      p.setKafkaAwareTransactionManager(k);
                      p.setTransactionManager(t);
                  }
              }
              """
          )
        );
    }

    @Test
    void mockitoBeanToBeanMethod() {
        rewriteRun(
          spec -> spec.recipe(new ReplaceMockitoBeanWithBeanMethod()),
          java("public class Foo {}"),
          java(
            """
              import org.springframework.context.annotation.Configuration;
              import org.springframework.test.context.bean.override.mockito.MockitoBean;

              @Configuration
              class A {
                  @MockitoBean
                  Foo foo;
              }
              """,
            """
              import org.mockito.Mockito;
              import org.springframework.context.annotation.Bean;
              import org.springframework.context.annotation.Configuration;

              @Configuration
              class A {

                  @Bean
                  public Foo foo() {
                      return Mockito.mock(Foo.class);
                  }
              }
              """
          )
        );
    }

    @Test
    void mockitoSpyBeanOfGenericType() {
        rewriteRun(
          spec -> spec.recipe(new ReplaceMockitoBeanWithBeanMethod()),
          java("public class Box<T> {}"),
          java(
            """
              import org.springframework.context.annotation.Configuration;
              import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

              @Configuration
              class A {
                  @MockitoSpyBean
                  Box<String> box;
              }
              """,
            """
              import org.mockito.Mockito;
              import org.springframework.context.annotation.Bean;
              import org.springframework.context.annotation.Configuration;

              @Configuration
              class A {

                  @Bean
                  public Box<String> box() {
                      return Mockito.spy(Box.class);
                  }
              }
              """
          )
        );
    }

    @Test
    void mockitoBeanInTestConfigurationDropsTodo() {
        rewriteRun(
          spec -> spec.recipe(new ReplaceMockitoBeanWithBeanMethod())
            .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), CLASSPATH).dependsOn(
              """
                package org.springframework.boot.test.context;
                @org.springframework.context.annotation.Configuration
                public @interface TestConfiguration {}
                """
            )),
          java(
            """
              import org.springframework.boot.test.context.TestConfiguration;
              import org.springframework.test.context.bean.override.mockito.MockitoBean;

              @TestConfiguration
              class A {
                  // TODO migrate into a test class, see https://docs.spring.io/spring-framework/reference/testing/annotations/integration-spring/annotation-mockitobean.html
                  @MockitoBean
                  Runnable r;
              }
              """,
            """
              import org.mockito.Mockito;
              import org.springframework.boot.test.context.TestConfiguration;
              import org.springframework.context.annotation.Bean;

              @TestConfiguration
              class A {

                  @Bean
                  public Runnable r() {
                      return Mockito.mock(Runnable.class);
                  }
              }
              """
          )
        );
    }

    @Test
    void mockitoBeanOutsideConfigurationIsLeftAlone() {
        rewriteRun(
          spec -> spec.recipe(new ReplaceMockitoBeanWithBeanMethod()),
          java(
            """
              import org.springframework.context.annotation.Configuration;
              import org.springframework.test.context.bean.override.mockito.MockitoBean;

              class A {
                  @MockitoBean
                  Runnable r;
                  @Configuration
                  static class B {
                  }
              }
              """
          )
        );
    }

    @Test
    void mockitoBeanToBeanMethodKotlin() {
        rewriteRun(
          spec -> kotlinSpec(spec).recipe(new ReplaceMockitoBeanWithBeanMethod()),
          kotlin("open class Box<T>"),
          kotlin(
            """
              import org.springframework.context.annotation.Configuration
              import org.springframework.test.context.bean.override.mockito.MockitoBean

              @Configuration
              class A {
                  @MockitoBean
                  lateinit var box: Box<String>
              }
              """,
            """
              import org.mockito.Mockito
              import org.springframework.context.annotation.Bean
              import org.springframework.context.annotation.Configuration

              @Configuration
              class A {
                  @Suppress("UNCHECKED_CAST")
                  @Bean
                  fun box(): Box<String> = Mockito.mock(Box::class.java) as Box<String>
              }
              """
          )
        );
    }
}
