/*
 * Deletes overrides of WebMvc's `configurePathMatch` and WebFlux's `configurePathMatching` whose
 * bodies do nothing. The precondition limits the visit to files that declare one of those two
 * methods. Each method declaration is visited bottom-up, and returning null removes it from its
 * enclosing class body.
 */
package io.moderne.java.spring.framework;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.DeclaresMethod;
import org.openrewrite.java.tree.J;

@Value
@EqualsAndHashCode(callSuper = false)
public class RemoveEmptyPathMatchConfiguration extends Recipe {

    /**
     * The wildcard declaring type lets the method match in any class, as long as it has this name
     * and parameter type.
     */
    private static final MethodMatcher WEB_MVC_CONFIGURE_PATH_MATCH = new MethodMatcher(
            "* configurePathMatch(org.springframework.web.servlet.config.annotation.PathMatchConfigurer)");

    private static final MethodMatcher WEB_FLUX_CONFIGURE_PATH_MATCHING = new MethodMatcher(
            "* configurePathMatching(org.springframework.web.reactive.config.PathMatchConfigurer)");

    String displayName = "Remove empty path match configuration methods";

    String description = "Removes empty `configurePathMatch` (WebMvc) and `configurePathMatching` (WebFlux) method overrides. " +
            "These methods may become empty after deprecated path matching options are removed.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                Preconditions.or(
                        new DeclaresMethod<>(WEB_MVC_CONFIGURE_PATH_MATCH),
                        new DeclaresMethod<>(WEB_FLUX_CONFIGURE_PATH_MATCHING)),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.@Nullable MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        // Children are visited first, so the emptiness check sees the body as it
                        // stands after any nested changes.
                        J.MethodDeclaration md = super.visitMethodDeclaration(method, ctx);

                        // Only remove if it's one of the target methods and has an empty body
                        if (isPathMatchConfigurationMethod(md) && hasEmptyBody(md)) {
                            // Returning null from a method-declaration visit removes that
                            // declaration from the tree.
                            return null;
                        }
                        return md;
                    }

                    private boolean isPathMatchConfigurationMethod(J.MethodDeclaration method) {
                        return WEB_MVC_CONFIGURE_PATH_MATCH.matches(method.getMethodType()) ||
                               WEB_FLUX_CONFIGURE_PATH_MATCHING.matches(method.getMethodType());
                    }

                    private boolean hasEmptyBody(J.MethodDeclaration method) {
                        // A missing body counts as empty, and so does a body made only of stray
                        // `;` statements: `{ ; ; }` yields two `J.Empty` entries and matches.
                        // Comments are not statements, so a body holding only a comment also
                        // counts as empty.
                        return method.getBody() == null ||
                               method.getBody().getStatements().isEmpty() ||
                               method.getBody().getStatements().stream().allMatch(J.Empty.class::isInstance);
                    }
                });
    }
}
