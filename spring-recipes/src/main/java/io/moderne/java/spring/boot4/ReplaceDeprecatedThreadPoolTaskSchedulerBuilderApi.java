/*
 * Rewrites each call to the five-argument ThreadPoolTaskSchedulerBuilder constructor into a
 * no-argument construction followed by chained setter calls, reusing the original argument
 * expressions. The visitor runs only in sources that use that constructor. It checks each
 * new-class expression after its children have been visited. It then builds a template string
 * whose chained calls depend on which arguments are a literal null, and applies that template with
 * the matching list of expressions.
 */
package io.moderne.java.spring.boot4;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.J;

public class ReplaceDeprecatedThreadPoolTaskSchedulerBuilderApi extends Recipe {

    private static final String BUILDER_FQN = "org.springframework.boot.task.ThreadPoolTaskSchedulerBuilder";
    /**
     * Parameter types are matched in declaration order, so argument positions 0 to 4 feed the
     * poolSize, awaitTermination, awaitTerminationPeriod, threadNamePrefix and customizers calls
     * in the template below.
     */
    private static final MethodMatcher BUILDER_CTOR =
            new MethodMatcher(BUILDER_FQN + " <constructor>" +
                              "(Integer, Boolean, java.time.Duration, String, java.util.Set)");

    @Getter
    final String displayName = "Replace deprecated `ThreadPoolTaskSchedulerBuilder` constructor";

    @Getter
    final String description = "Replaces the deprecated 5-argument constructor of `ThreadPoolTaskSchedulerBuilder` with the builder pattern.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesMethod<>(BUILDER_CTOR), new JavaVisitor<ExecutionContext>() {
            @SuppressWarnings("DataFlowIssue")
            @Override
            public J visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                // Visiting children first means a constructor call nested inside an argument is
                // rewritten before this one captures its arguments.
                J.NewClass nc = (J.NewClass) super.visitNewClass(newClass, ctx);
                if (BUILDER_CTOR.matches(nc)) {
                    boolean poolSizeIsNull = J.Literal.isLiteralValue(nc.getArguments().get(0), null);
                    boolean awaitTerminationIsNull = J.Literal.isLiteralValue(nc.getArguments().get(1), null);
                    boolean customizersIsNull = J.Literal.isLiteralValue(nc.getArguments().get(4), null);
                    // Only positions 0, 1 and 4 are checked for a literal null; the
                    // awaitTerminationPeriod and threadNamePrefix calls are always emitted and
                    // receive whatever expression was passed.
                    String template = "new ThreadPoolTaskSchedulerBuilder()\n" +
                            (poolSizeIsNull ? "" : "    .poolSize(#{any(int)})\n") +
                            (awaitTerminationIsNull ? "" : "    .awaitTermination(#{any(boolean)})\n") +
                            "    .awaitTerminationPeriod(#{any(java.time.Duration)})\n" +
                            "    .threadNamePrefix(#{any(String)})\n" +
                            (customizersIsNull ? "" : "    .customizers(#{any(java.util.Set)})\n");
                    // A null pool size, await termination or customizers argument (unset) is dropped with its builder call
                    Object[] expressions = ListUtils.map(nc.getArguments(), (i, arg) ->
                            (i == 0 && poolSizeIsNull) || (i == 1 && awaitTerminationIsNull) || (i == 4 && customizersIsNull) ? null : arg).toArray();
                    // ListUtils.map drops elements mapped to null, so expressions holds one
                    // argument per remaining placeholder, in order. For arguments (null, true,
                    // period, prefix, null), the template keeps awaitTermination,
                    // awaitTerminationPeriod and threadNamePrefix and receives [true, period,
                    // prefix]. The parser classpath comes from the spring-boot-4 resource so the
                    // builder type resolves.
                    return JavaTemplate.builder(template)
                            .imports(BUILDER_FQN)
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "spring-boot-4"))
                            .build()
                            .apply(getCursor(), nc.getCoordinates().replace(), expressions);
                }
                return nc;
            }
        });
    }
}
