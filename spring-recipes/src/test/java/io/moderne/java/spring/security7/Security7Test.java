/*
 * Tests two Spring Security 7 migrations. MigrateOAuth2RestOperationsToRestClient moves a token
 * response client from setRestOperations to setRestClient, and
 * MigrateRequiresChannelToRedirectToHttps rewrites HttpSecurity.requiresChannel calls. Each test
 * installs its own recipe together with the parser built by parser(), which combines library
 * resources with a small DefaultAuthorizationCodeTokenResponseClient source declaring only
 * setRestOperations.
 */
package io.moderne.java.spring.security7;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class Security7Test implements RewriteTest {

    /**
     * Each call starts a new builder from JavaParser.fromJavaVersion(), so tests do not share
     * builder state. The setter in the inline source takes RestOperations from the spring-web
     * resource, so its parameter resolves to the real type.
     */
    private static JavaParser.Builder<?, ?> parser() {
        return JavaParser.fromJavaVersion()
          .classpathFromResources(new InMemoryExecutionContext(), "spring-web-6.2", "spring-security-config-6.5", "spring-security-web-6.5")
          .dependsOn(
            """
              package org.springframework.security.oauth2.client.endpoint;
              public class DefaultAuthorizationCodeTokenResponseClient {
                  public void setRestOperations(org.springframework.web.client.RestOperations restOperations) {}
              }
              """
          );
    }

    /**
     * A new RestTemplate() with no arguments becomes RestClient.create(). The RestTemplate import
     * is dropped once nothing refers to it, and the RestClient import is added.
     */
    @DocumentExample
    @Test
    void newRestTemplateBecomesRestClient() {
        rewriteRun(
          spec -> spec.recipe(new MigrateOAuth2RestOperationsToRestClient()).parser(parser()),
          java(
            """
              import org.springframework.security.oauth2.client.endpoint.DefaultAuthorizationCodeTokenResponseClient;
              import org.springframework.web.client.RestTemplate;

              class A {
                  void configure(DefaultAuthorizationCodeTokenResponseClient client) {
                      client.setRestOperations(new RestTemplate());
                  }
              }
              """,
            """
              import org.springframework.security.oauth2.client.endpoint.DefaultAuthorizationCodeTokenResponseClient;
              import org.springframework.web.client.RestClient;

              class A {
                  void configure(DefaultAuthorizationCodeTokenResponseClient client) {
                      client.setRestClient(RestClient.create());
                  }
              }
              """
          )
        );
    }

    /**
     * A RestTemplate-typed argument is wrapped as RestClient.create(template). A
     * RestOperations-typed argument keeps setRestOperations unchanged. The RestTemplate import
     * stays because the method parameter still refers to it.
     */
    @Test
    void otherRestOperationsArguments() {
        rewriteRun(
          spec -> spec.recipe(new MigrateOAuth2RestOperationsToRestClient()).parser(parser()),
          java(
            """
              import org.springframework.security.oauth2.client.endpoint.DefaultAuthorizationCodeTokenResponseClient;
              import org.springframework.web.client.RestOperations;
              import org.springframework.web.client.RestTemplate;

              class A {
                  void configure(DefaultAuthorizationCodeTokenResponseClient client, RestTemplate template, RestOperations ops) {
                      client.setRestOperations(template);
                      client.setRestOperations(ops);
                  }
              }
              """,
            """
              import org.springframework.security.oauth2.client.endpoint.DefaultAuthorizationCodeTokenResponseClient;
              import org.springframework.web.client.RestClient;
              import org.springframework.web.client.RestOperations;
              import org.springframework.web.client.RestTemplate;

              class A {
                  void configure(DefaultAuthorizationCodeTokenResponseClient client, RestTemplate template, RestOperations ops) {
                      client.setRestClient(RestClient.create(template));
                      client.setRestOperations(ops);
                  }
              }
              """
          )
        );
    }

    /**
     * Only the form that secures every request, anyRequest().requiresSecure(), collapses to
     * redirectToHttps(Customizer.withDefaults()), which adds a Customizer import. The lambda with
     * specific request matchers keeps its body, and only the method name changes.
     */
    @DocumentExample
    @Test
    void requiresChannelToRedirectToHttps() {
        rewriteRun(
          spec -> spec.recipe(new MigrateRequiresChannelToRedirectToHttps()).parser(parser()),
          java(
            """
              import org.springframework.security.config.annotation.web.builders.HttpSecurity;

              class A {
                  void configure(HttpSecurity http) throws Exception {
                      http.requiresChannel(channel -> channel.anyRequest().requiresSecure());
                      http.requiresChannel(channel -> channel.requestMatchers("/a").requiresSecure());
                  }
              }
              """,
            """
              import org.springframework.security.config.Customizer;
              import org.springframework.security.config.annotation.web.builders.HttpSecurity;

              class A {
                  void configure(HttpSecurity http) throws Exception {
                      http.redirectToHttps(Customizer.withDefaults());
                      http.redirectToHttps(channel -> channel.requestMatchers("/a").requiresSecure());
                  }
              }
              """
          )
        );
    }
}
