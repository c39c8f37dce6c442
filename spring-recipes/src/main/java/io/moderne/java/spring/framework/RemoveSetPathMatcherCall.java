/*
 * Removes `setPathMatcher(new AntPathMatcher())` calls on the servlet `PathMatchConfigurer`. It
 * handles two shapes. A standalone statement is dropped from its block. A call used as the
 * receiver of another call is cut out of the chain, and the next call then runs on the original
 * target. Each removal asks for the `AntPathMatcher` and `PathMatcher` imports to be removed, and
 * `maybeRemoveImport` keeps any import that is still referenced.
 */
package io.moderne.java.spring.framework;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;

public class RemoveSetPathMatcherCall extends Recipe {

    private static final String ANT_PATH_MATCHER = "org.springframework.util.AntPathMatcher";
    private static final String PATH_MATCHER = "org.springframework.util.PathMatcher";
    private static final String PATH_MATCH_CONFIGURER = "org.springframework.web.servlet.config.annotation.PathMatchConfigurer";

    /**
     * Matches only when the declaring type is `PathMatchConfigurer` and the single argument is
     * typed as `PathMatcher`.
     */
    private static final MethodMatcher SET_PATH_MATCHER = new MethodMatcher(PATH_MATCH_CONFIGURER +
            " setPathMatcher(org.springframework.util.PathMatcher)");
    /**
     * Only the no-argument constructor matches, so a matcher built with arguments or passed in
     * through a variable keeps its call.
     */
    private static final MethodMatcher ANT_PATH_MATCHER_CONSTRUCTOR = new MethodMatcher(ANT_PATH_MATCHER + " <constructor>()");

    @Getter
    @EqualsAndHashCode.Exclude
    final String displayName =
            "Remove deprecated `setPathMatcher()` calls";

    @Getter
    @EqualsAndHashCode.Exclude
    final String description =
            "In Spring Framework 7.0, `PathMatcher` and `AntPathMatcher` are deprecated in favor of `PathPatternParser`, " +
                    "which has been the default in Spring MVC since 6.0. " +
                    "This recipe removes calls to `setPathMatcher(new AntPathMatcher())` since they are now redundant. " +
                    "The default `PathPatternParser` provides better performance through pre-parsed patterns.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Files that never reference `AntPathMatcher` are skipped, because every removal requires
        // a `new AntPathMatcher()` argument.
        return Preconditions.check(new UsesType<>(ANT_PATH_MATCHER, false),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.Block visitBlock(J.Block block, ExecutionContext ctx) {
                        // Nested blocks, for example lambda bodies, are rewritten before their
                        // enclosing block is scanned.
                        J.Block b = super.visitBlock(block, ctx);
                        // A null returned from the mapper drops that statement from the list.
                        return b.withStatements(ListUtils.map(b.getStatements(), statement -> {
                            if (shouldRemove(statement)) {
                                maybeRemoveImport(ANT_PATH_MATCHER);
                                maybeRemoveImport(PATH_MATCHER);
                                return null;
                            }
                            return statement;
                        }));
                    }

                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);
                        // For `c.setPathMatcher(new
                        // AntPathMatcher()).setUseTrailingSlashMatch(true)`, the outer call's
                        // select is the `setPathMatcher` call, and it is replaced by that call's
                        // own select `c`.
                        if (shouldRemove(mi.getSelect())) {
                            maybeRemoveImport(ANT_PATH_MATCHER);
                            maybeRemoveImport(PATH_MATCHER);
                            return mi.withSelect(((J.MethodInvocation)mi.getSelect()).getSelect());
                        }
                        return mi;
                    }

                    private boolean shouldRemove(@Nullable J j) {
                        // The `&&` chain short-circuits, and a match on `SET_PATH_MATCHER`
                        // guarantees exactly one argument, so `get(0)` is always in range.
                        return j instanceof J.MethodInvocation && SET_PATH_MATCHER.matches((J.MethodInvocation) j) &&
                               ANT_PATH_MATCHER_CONSTRUCTOR.matches(((J.MethodInvocation) j).getArguments().get(0));
                    }
                });
    }
}
