/*
 * Renames the bean name literal `"taskExecutor"` to `"applicationTaskExecutor"` where it appears
 * directly as an argument of a `getBean` call, for files that invoke such a method.
 */
package io.moderne.java.spring.boot3;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.J;

public class ResolveTaskExecutorFromContext extends Recipe {

    /**
     * `*` matches any type declared in `org.springframework.beans.factory`; `(..)` accepts every
     * argument list, so every `getBean` overload qualifies.
     */
    private static final MethodMatcher METHOD_MATCHER = new MethodMatcher(
            "org.springframework.beans.factory.* getBean(..)");

    @Getter
    final String displayName = "Replace `taskExecutor` with `applicationTaskExecutor`";

    @Getter
    final String description = "Use bean name `applicationTaskExecutor` instead of `taskExecutor` when resolving `TaskExecutor` " +
               "Bean from application context.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new UsesMethod<>(METHOD_MATCHER),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.Literal visitLiteral(J.Literal literal, ExecutionContext ctx) {
                        // Only the nearest enclosing invocation is checked, so
                        // `getBean(name("taskExecutor"))` is left alone while
                        // `getBean("taskExecutor", TaskExecutor.class)` is rewritten.
                        if ("taskExecutor".equals(literal.getValue()) && METHOD_MATCHER.matches(getCursor().firstEnclosing(J.MethodInvocation.class))) {
                            // Both the value and its source text are updated, since the printed
                            // output comes from the value source.
                            return literal.withValue("applicationTaskExecutor").withValueSource("\"applicationTaskExecutor\"");
                        }
                        return super.visitLiteral(literal, ctx);
                    }
                });
    }
}
