/*
 * Tests MigrateShareAcknowledgmentMode, which replaces setExplicitShareAcknowledgment(boolean) on
 * ContainerProperties with setShareAckMode and adds an import for the nested ShareAckMode enum.
 * The recipe and a minimal ContainerProperties source are set once in defaults, so each test only
 * supplies the before and after text.
 */
package io.moderne.java.spring.kafka;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class KafkaTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The dependsOn source declares just the enum and both setters. That is enough for both
        // the old call and the new call to resolve to typed methods.
        spec.recipe(new MigrateShareAcknowledgmentMode())
          .parser(JavaParser.fromJavaVersion().dependsOn(
            """
              package org.springframework.kafka.listener;
              public class ContainerProperties {
                public enum ShareAckMode { IMPLICIT, EXPLICIT, MANUAL }
                public void setShareAckMode(ShareAckMode shareAckMode) {}
                public void setExplicitShareAcknowledgment(boolean explicitShareAcknowledgment) {}
              }
              """
          ));
    }

    /**
     * Literal arguments map directly: true becomes MANUAL and false becomes EXPLICIT. Neither case
     * produces IMPLICIT.
     */
    @DocumentExample
    @Test
    void literalArguments() {
        rewriteRun(
          java(
            """
              import org.springframework.kafka.listener.ContainerProperties;

              class A {
                  void configure(ContainerProperties props) {
                      props.setExplicitShareAcknowledgment(true);
                      props.setExplicitShareAcknowledgment(false);
                  }
              }
              """,
            """
              import org.springframework.kafka.listener.ContainerProperties;
              import org.springframework.kafka.listener.ContainerProperties.ShareAckMode;

              class A {
                  void configure(ContainerProperties props) {
                      props.setShareAckMode(ShareAckMode.MANUAL);
                      props.setShareAckMode(ShareAckMode.EXPLICIT);
                  }
              }
              """
          )
        );
    }

    /**
     * A non-literal argument has no value known at rewrite time, so it becomes a conditional that
     * picks MANUAL when true and EXPLICIT otherwise. A call without a receiver, made from a
     * subclass, keeps having no receiver after the rewrite.
     */
    @Test
    void nonLiteralArgumentWithoutSelect() {
        rewriteRun(
          java(
            """
              import org.springframework.kafka.listener.ContainerProperties;

              class A extends ContainerProperties {
                  void configure(boolean manual) {
                      setExplicitShareAcknowledgment(manual);
                  }
              }
              """,
            """
              import org.springframework.kafka.listener.ContainerProperties;
              import org.springframework.kafka.listener.ContainerProperties.ShareAckMode;

              class A extends ContainerProperties {
                  void configure(boolean manual) {
                      setShareAckMode(manual ? ShareAckMode.MANUAL : ShareAckMode.EXPLICIT);
                  }
              }
              """
          )
        );
    }
}
