/*
 * Rewrites each call to ResponseEntity.getStatusCodeValue() into getStatusCode().value() on the
 * same receiver. The visitor runs only on sources where the UsesMethod precondition finds that
 * method. Each match is replaced by a template parsed against the spring-web-6 classpath
 * resources, so the new calls carry type information.
 */
package io.moderne.java.spring.framework7;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.J;

public class MigrateResponseEntityGetStatusCodeValueMethod extends Recipe {

    @Override
    public String getDisplayName() {
        return "Migrate `ResponseEntity#getStatusCodeValue()` to `getStatusCode().value()`";
    }

    @Override
    public String getDescription() {
        return "Replaces calls to `ResponseEntity#getStatusCodeValue()` which was deprecated in Spring Framework 6.0 and removed in Spring Framework 7.0 " +
               "with `getStatusCode().value()`.";
    }

    /**
     * Matches only the no-argument getStatusCodeValue on ResponseEntity, and is shared by the
     * precondition and the per-call check.
     */
    final private static MethodMatcher GET_STATUS_CODE_VALUE = new MethodMatcher("org.springframework.http.ResponseEntity getStatusCodeValue()");

    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesMethod<>(GET_STATUS_CODE_VALUE), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Children are visited first, so a matching call inside the receiver or the
                // arguments is rewritten before the outer call is replaced.
                method = super.visitMethodInvocation(method, ctx);
                if (GET_STATUS_CODE_VALUE.matches(method)) {
                    return JavaTemplate.builder("#{any(org.springframework.http.ResponseEntity)}.getStatusCode().value()")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "spring-web-6"))
                            .build()
                            .apply(updateCursor(method), method.getCoordinates().replace(), method.getSelect());
                }
                return method;
            }
        });
    }
}
