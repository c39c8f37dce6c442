/*
 * Tests ReplaceKotlinPropertyAssignmentWithSetterCall on Kotlin sources. The recipe takes a method
 * pattern and a property name, and turns matching property assignments into explicit setter calls
 * with the assigned value as the argument.
 */
package io.moderne.java.spring.kotlin;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.kotlin.Assertions.kotlin;

class KotlinTest implements RewriteTest {

    /**
     * Only t.name matches. The assignment to t.priority is a different property on the same type,
     * and p.name has the right name but a receiver type outside the pattern, so both of those
     * assignments stay.
     */
    @DocumentExample
    @Test
    void propertyAssignmentToSetter() {
        rewriteRun(
          spec -> spec.recipe(new ReplaceKotlinPropertyAssignmentWithSetterCall("java.lang.Thread setName(String)", "name")),
          kotlin(
            """
              class P { var name = "" }
              fun f(t: Thread, p: P) {
                  t.name = "worker"
                  t.priority = 1
                  p.name = "other"
              }
              """,
            """
              class P { var name = "" }
              fun f(t: Thread, p: P) {
                  t.setName("worker")
                  t.priority = 1
                  p.name = "other"
              }
              """
          )
        );
    }

    /**
     * The pattern names Calendar while the receiver is GregorianCalendar, so the match includes
     * setters inherited from a supertype.
     */
    @Test
    void setterDeclaredOnSupertype() {
        rewriteRun(
          spec -> spec.recipe(new ReplaceKotlinPropertyAssignmentWithSetterCall("java.util.Calendar setTimeInMillis(long)", "timeInMillis")),
          kotlin(
            """
              fun f(c: java.util.GregorianCalendar) {
                  c.timeInMillis = 5L
              }
              """,
            """
              fun f(c: java.util.GregorianCalendar) {
                  c.setTimeInMillis(5L)
              }
              """
          )
        );
    }
}
