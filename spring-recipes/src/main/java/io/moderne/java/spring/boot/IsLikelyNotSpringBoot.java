/*
 * Marks projects that the inherited Spring Boot check would not flag, by reusing the parent's
 * scanning and negating its visitor.
 */
package io.moderne.java.spring.boot;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.TreeVisitor;

public class IsLikelyNotSpringBoot extends IsLikelySpringBoot {
    @Getter
    final String displayName = "Is likely not a Spring Boot project";

    @Getter
    final String description = "Marks the project if it's likely not a Spring Boot project.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        // Uses the accumulator the parent filled while scanning; not() makes a tree the parent
        // visitor would change count as unmatched.
        return Preconditions.not(super.getVisitor(acc));
    }
}
