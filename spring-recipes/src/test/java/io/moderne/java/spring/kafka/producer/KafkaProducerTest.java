/*
 * Tests two Kafka producer search recipes against a minimal KafkaTemplate with a two-argument send
 * and a three-argument send. FindCustomKeyUsage marks individual calls, and IsKafkaProducer marks
 * every file of a module that uses the template. Both recipes add search-result comments and leave
 * the code itself unchanged.
 */
package io.moderne.java.spring.kafka.producer;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.java.Assertions.mavenProject;

class KafkaProducerTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The generic K and V parameters let the three-argument call with String key and value
        // resolve to the keyed overload rather than the two-argument one.
        spec.parser(JavaParser.fromJavaVersion().dependsOn(
          """
            package org.springframework.kafka.core;
            public class KafkaTemplate<K, V> {
                public void send(String topic, V data) {}
                public void send(String topic, K key, V data) {}
            }
            """
        ));
    }

    /**
     * Only the three-argument overload, which takes a key, is marked. The two-argument send on the
     * same template is left alone, so the match depends on which overload is called, not just on
     * the method name.
     */
    @DocumentExample
    @Test
    void sendWithCustomKey() {
        rewriteRun(
          spec -> spec.recipe(new FindCustomKeyUsage()),
          java(
            """
              import org.springframework.kafka.core.KafkaTemplate;
              class A {
                  void send(KafkaTemplate<String, String> t) {
                      t.send("topic", "key", "value");
                      t.send("topic", "value");
                  }
              }
              """,
            """
              import org.springframework.kafka.core.KafkaTemplate;
              class A {
                  void send(KafkaTemplate<String, String> t) {
                      /*~~(KafkaTemplate.send() with custom key - review partition distribution strategy)~~>*/t.send("topic", "key", "value");
                      t.send("topic", "value");
                  }
              }
              """
          )
        );
    }

    /**
     * Any use of KafkaTemplate in a module, even a send without a key, marks every source file of
     * that Maven project, including class B. Class C in the other project carries no marker.
     */
    @DocumentExample
    @Test
    void producerModule() {
        rewriteRun(
          spec -> spec.recipe(new IsKafkaProducer()),
          mavenProject("producer",
            java(
              """
                import org.springframework.kafka.core.KafkaTemplate;
                class A {
                    void send(KafkaTemplate<String, String> t) {
                        t.send("topic", "value");
                    }
                }
                """,
              """
                /*~~(Module is likely a Kafka producer)~~>*/import org.springframework.kafka.core.KafkaTemplate;
                class A {
                    void send(KafkaTemplate<String, String> t) {
                        t.send("topic", "value");
                    }
                }
                """
            ),
            java("class B {}", "/*~~(Module is likely a Kafka producer)~~>*/class B {}")
          ),
          mavenProject("other", java("class C {}"))
        );
    }
}
