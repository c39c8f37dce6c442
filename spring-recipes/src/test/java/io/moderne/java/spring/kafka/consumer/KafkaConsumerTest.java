/*
 * Tests three Kafka consumer search recipes, which mark code with search-result comments instead
 * of changing it: FindKafkaListenerWithoutErrorHandling, FindMissingDltHandler and
 * IsKafkaConsumer. The parser in defaults compiles small annotation and enum sources, so that
 * @KafkaListener, @RetryableTopic, @DltHandler and DltStrategy resolve to types. A single source
 * string, or an expected output equal to the input, asserts that nothing is marked.
 */
package io.moderne.java.spring.kafka.consumer;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.java.Assertions.mavenProject;

class KafkaConsumerTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // Only the attributes the recipes inspect are declared: topics and errorHandler on
        // KafkaListener, and dltStrategy on RetryableTopic with ALWAYS_RETRY_ON_ERROR as its
        // default.
        spec.parser(JavaParser.fromJavaVersion().dependsOn(
          """
            package org.springframework.kafka.annotation;
            public @interface KafkaListener { String[] topics() default {}; String errorHandler() default ""; }
            """,
          """
            package org.springframework.kafka.annotation;
            public @interface RetryableTopic {
                org.springframework.kafka.retrytopic.DltStrategy dltStrategy()
                    default org.springframework.kafka.retrytopic.DltStrategy.ALWAYS_RETRY_ON_ERROR;
            }
            """,
          "package org.springframework.kafka.annotation; public @interface DltHandler {}",
          "package org.springframework.kafka.retrytopic; public enum DltStrategy { NO_DLT, ALWAYS_RETRY_ON_ERROR }"
        ));
    }

    @DocumentExample
    @Test
    void listenerWithoutErrorHandling() {
        rewriteRun(
          spec -> spec.recipe(new FindKafkaListenerWithoutErrorHandling()),
          java(
            """
              import org.springframework.kafka.annotation.KafkaListener;
              class A {
                  @KafkaListener(topics = "t")
                  void listen(String m) {}
                  void other(String m) {}
              }
              """,
            """
              import org.springframework.kafka.annotation.KafkaListener;
              class A {
                  /*~~(Missing error handling: add @RetryableTopic, errorHandler attribute, or try-catch block)~~>*/@KafkaListener(topics = "t")
                  void listen(String m) {}
                  void other(String m) {}
              }
              """
          )
        );
    }

    @Test
    void listenersWithErrorHandling() {
        rewriteRun(
          spec -> spec.recipe(new FindKafkaListenerWithoutErrorHandling()),
          java(
            """
              import org.springframework.kafka.annotation.*;
              class A {
                  @RetryableTopic
                  @KafkaListener(topics = "a")
                  void retried(String m) {}
                  @KafkaListener(topics = "b", errorHandler = "handler")
                  void handled(String m) {}
                  @KafkaListener(topics = "c")
                  void caught(String m) {
                      try {
                          System.out.println(m);
                      } catch (RuntimeException e) {
                      }
                  }
              }
              """
          )
        );
    }

    @DocumentExample
    @Test
    void retryableTopicWithoutDltHandler() {
        rewriteRun(
          spec -> spec.recipe(new FindMissingDltHandler(null)),
          java(
            """
              import org.springframework.kafka.annotation.RetryableTopic;
              class A {
                  @RetryableTopic
                  void listen(String m) {}
              }
              """,
            """
              import org.springframework.kafka.annotation.RetryableTopic;
              class A {
                  /*~~(Missing @DltHandler for @RetryableTopic)~~>*/@RetryableTopic
                  void listen(String m) {}
              }
              """
          ),
          java(
            """
              import org.springframework.kafka.annotation.*;
              class B {
                  @RetryableTopic
                  void listen(String m) {}
                  @DltHandler
                  void dlt(String m) {}
              }
              """
          )
        );
    }

    @Test
    void noDltStrategyFlaggedWhenEnabled() {
        rewriteRun(
          spec -> spec.recipe(new FindMissingDltHandler(true)),
          java(
            """
              import org.springframework.kafka.annotation.*;
              import org.springframework.kafka.retrytopic.DltStrategy;
              class A {
                  @RetryableTopic(dltStrategy = DltStrategy.NO_DLT)
                  void listen(String m) {}
                  @DltHandler
                  void dlt(String m) {}
              }
              """,
            """
              import org.springframework.kafka.annotation.*;
              import org.springframework.kafka.retrytopic.DltStrategy;
              class A {
                  /*~~(@RetryableTopic configured with NO_DLT strategy)~~>*/@RetryableTopic(dltStrategy = DltStrategy.NO_DLT)
                  void listen(String m) {}
                  @DltHandler
                  void dlt(String m) {}
              }
              """
          )
        );
    }

    @DocumentExample
    @Test
    void consumerModule() {
        rewriteRun(
          spec -> spec.recipe(new IsKafkaConsumer()),
          mavenProject("consumer",
            java(
              """
                import org.springframework.kafka.annotation.KafkaListener;
                class A {
                    @KafkaListener(topics = "t")
                    void listen(String m) {}
                }
                """,
              """
                /*~~(Module is likely a Kafka consumer)~~>*/import org.springframework.kafka.annotation.KafkaListener;
                class A {
                    @KafkaListener(topics = "t")
                    void listen(String m) {}
                }
                """
            ),
            java("class B {}", "/*~~(Module is likely a Kafka consumer)~~>*/class B {}")
          ),
          mavenProject("other", java("class C {}"))
        );
    }
}
