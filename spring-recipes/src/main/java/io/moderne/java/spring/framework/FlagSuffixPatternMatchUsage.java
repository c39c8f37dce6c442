package io.moderne.java.spring.framework;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Comment;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TextComment;
import org.openrewrite.marker.Markers;
import org.openrewrite.marker.Markup;

/**
 * Flags usage of deprecated suffix pattern matching configuration methods
 * ({@code setUseSuffixPatternMatch()} and {@code setUseRegisteredSuffixPatternMatch()})
 * for manual review. When suffix pattern matching is explicitly enabled, adds a
 * TODO comment since the underlying feature has been removed entirely in Spring Framework 7.0.
 * When explicitly disabled, the call is harmless (the new default is the same) and is removed.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FlagSuffixPatternMatchUsage extends Recipe {

    private static final String PATH_MATCH_CONFIGURER =
            "org.springframework.web.servlet.config.annotation.PathMatchConfigurer";

    /**
     * Both matchers require a single java.lang.Boolean parameter, which is why isFalseArgument
     * reads argument zero without a size check.
     */
    private static final MethodMatcher SET_USE_SUFFIX_PATTERN_MATCH = new MethodMatcher(
            PATH_MATCH_CONFIGURER + " setUseSuffixPatternMatch(java.lang.Boolean)");

    private static final MethodMatcher SET_USE_REGISTERED_SUFFIX_PATTERN_MATCH = new MethodMatcher(
            PATH_MATCH_CONFIGURER + " setUseRegisteredSuffixPatternMatch(java.lang.Boolean)");

    /**
     * hasTodoComment looks for the phrase "Suffix pattern matching has been removed" in this text,
     * so rewording it breaks the duplicate check.
     */
    private static final String TODO_MSG = " TODO: Suffix pattern matching has been removed in " +
            "Spring Framework 7.0. If your application relies on URL extensions like /users.json or " +
            "/users.xml, migrate to content negotiation via Accept headers or use favorParameter(true) " +
            "with a query parameter. See https://github.com/spring-projects/spring-framework/wiki/" +
            "Spring-Framework-7.0-Release-Notes";

    String displayName = "Flag deprecated suffix pattern matching usage for manual review";

    String description = "Handles deprecated `setUseSuffixPatternMatch()` and `setUseRegisteredSuffixPatternMatch()` calls. " +
               "When suffix pattern matching is explicitly enabled, adds TODO comments and search markers " +
               "since there is no automatic migration path. When explicitly disabled, the call is safely " +
               "removed since `false` is already the default since Spring Framework 5.3.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesType<>(PATH_MATCH_CONFIGURER, false), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Block visitBlock(J.Block block, ExecutionContext ctx) {
                // Children are visited first, so nested blocks are filtered too. A statement is
                // dropped only when its outermost invocation is one of these setters called with
                // literal false.
                J.Block b = super.visitBlock(block, ctx);
                return b.withStatements(ListUtils.filter(b.getStatements(),
                        statement -> !isFalseSuffixPatternMatchStatement(statement)));
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                if (!isSuffixPatternMatchCall(mi)) {
                    return mi;
                }

                // Literal-false calls are left unchanged here because visitBlock removes them from
                // their block.
                if (isFalseArgument(mi)) {
                    return mi;
                }

                if (hasTodoComment(mi)) {
                    return mi;
                }

                // The comment is appended after any existing comments, and its suffix of a newline
                // plus the call's indent keeps the call on its own line at the same indentation.
                mi = mi.withComments(ListUtils.concat(mi.getComments(),
                        new TextComment(false, TODO_MSG, "\n" + mi.getPrefix().getIndent(), Markers.EMPTY)));

                // Attaches an informational markup marker with this message to the returned call.
                return Markup.info(mi,
                        "Suffix pattern matching has been removed in Spring Framework 7.0. " +
                        "This configuration requires manual migration.");
            }

            private boolean isSuffixPatternMatchCall(J.MethodInvocation mi) {
                return SET_USE_SUFFIX_PATTERN_MATCH.matches(mi) ||
                       SET_USE_REGISTERED_SUFFIX_PATTERN_MATCH.matches(mi);
            }

            private boolean isFalseArgument(J.MethodInvocation mi) {
                Expression arg = mi.getArguments().get(0);
                return arg instanceof J.Literal &&
                       Boolean.FALSE.equals(((J.Literal) arg).getValue());
            }

            private boolean isFalseSuffixPatternMatchStatement(Statement statement) {
                if (!(statement instanceof J.MethodInvocation)) {
                    return false;
                }
                J.MethodInvocation mi = (J.MethodInvocation) statement;
                return isSuffixPatternMatchCall(mi) && isFalseArgument(mi);
            }

            private boolean hasTodoComment(J.MethodInvocation mi) {
                for (Comment comment : mi.getComments()) {
                    if (comment instanceof TextComment &&
                        ((TextComment) comment).getText().contains("Suffix pattern matching has been removed")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
