/*
 * Rewrites uses of the five-argument `ThreadPoolTaskSchedulerBuilder` constructor (Integer,
 * Boolean, Duration, String, Set) into the no-arg constructor followed by a chain of builder
 * calls. Each argument adds its call only when it is not a null literal. A false
 * `awaitTermination` and a customizer set that looks empty are also dropped. Template placeholders
 * and a parallel parameter list are built in step, so their order must stay aligned. The visitor
 * runs only where the builder type is used, and it schedules `RemoveUnusedImports` after the
 * visit.
 */
package io.moderne.java.spring.boot3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.RemoveUnusedImports;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;

public class ReplaceDeprecatedThreadPoolTaskSchedulerConstructor extends Recipe {
    /**
     * The matcher names the exact parameter types, so the class's other constructors are not
     * touched.
     */
    private static final MethodMatcher CONSTRUCTOR_MATCHER =
            new MethodMatcher("org.springframework.boot.task.ThreadPoolTaskSchedulerBuilder <constructor>(java.lang.Integer, java.lang.Boolean, java.time.Duration, java.lang.String, java.util.Set)");

    @Override
    public String getDisplayName() {
        return "Replace deprecated ThreadPoolTaskSchedulerBuilder 5-argument constructor";
    }

    @Override
    public String getDescription() {
        return "The 5-parameter constructor of `ThreadPoolTaskSchedulerBuilder` has been deprecated in " +
               "Spring Boot 3.5. This recipe transforms it to use the builder pattern instead, " +
               "omitting null values and defaults.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesType<>("org.springframework.boot.task.ThreadPoolTaskSchedulerBuilder", false), new JavaVisitor<ExecutionContext>() {
            @Override
            public J visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                J.NewClass nc = (J.NewClass) super.visitNewClass(newClass, ctx);

                // The match uses the original `newClass`, whose type attribution is intact, while
                // the size check on the visited `nc` guards the five index reads below.
                if (CONSTRUCTOR_MATCHER.matches(newClass) && nc.getArguments().size() == 5) {
                    List<Expression> args = nc.getArguments();

                    // Extract arguments based on the 5-parameter constructor signature:
                    // ThreadPoolTaskSchedulerBuilder(Integer, Boolean, Duration, String, Set)
                    Expression poolSize = args.get(0);
                    Expression awaitTermination = args.get(1);
                    Expression awaitTerminationPeriod = args.get(2);
                    Expression threadNamePrefix = args.get(3);
                    Expression taskSchedulerCustomizers = args.get(4);

                    // Build the method chain, omitting null/false/empty values
                    StringBuilder templateBuilder = new StringBuilder("#{any()}");
                    List<Object> params = new ArrayList<>();
                    // The first parameter fills the leading `#{any()}` with the same constructor
                    // stripped of arguments. For example, `new ThreadPoolTaskSchedulerBuilder(2,
                    // null, null, "app-", null)` becomes `new
                    // ThreadPoolTaskSchedulerBuilder().poolSize(2).threadNamePrefix("app-")`.
                    params.add(newClass.withArguments(Collections.emptyList()));

                    // Only a literal `null` is dropped; a variable that holds null at run time is
                    // still passed through.
                    if (!J.Literal.isLiteralValue(poolSize, null)) {
                        templateBuilder.append(".poolSize(#{any(java.lang.Integer)})");
                        params.add(poolSize);
                    }
                    // A literal `false` or `Boolean.FALSE` is dropped as well; `true` or any
                    // non-literal expression is kept.
                    if (!J.Literal.isLiteralValue(awaitTermination, null) && !isFalseLiteral(awaitTermination)) {
                        templateBuilder.append(".awaitTermination(#{any(java.lang.Boolean)})");
                        params.add(awaitTermination);
                    }
                    if (!J.Literal.isLiteralValue(awaitTerminationPeriod, null)) {
                        templateBuilder.append(".awaitTerminationPeriod(#{any(java.time.Duration)})");
                        params.add(awaitTerminationPeriod);
                    }
                    if (!J.Literal.isLiteralValue(threadNamePrefix, null)) {
                        templateBuilder.append(".threadNamePrefix(#{any(java.lang.String)})");
                        params.add(threadNamePrefix);
                    }
                    // Customizers are dropped for a null literal or for any expression that
                    // `isEmptyCollection` recognises.
                    if (!J.Literal.isLiteralValue(taskSchedulerCustomizers, null) && !isEmptyCollection(taskSchedulerCustomizers)) {
                        templateBuilder.append(".customizers(#{any(java.util.Set)})");
                        params.add(taskSchedulerCustomizers);
                    }

                    // Remove imports left unused once this visit is done
                    doAfterVisit(new RemoveUnusedImports().getVisitor());

                    // If every argument is dropped, the template is just `#{any()}`, which leaves
                    // the bare no-arg constructor. `updateCursor(nc)` points the cursor at the
                    // visited node rather than the original. The Duration and Set imports let the
                    // template type its placeholders.
                    return JavaTemplate.builder(templateBuilder.toString())
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "spring-boot-3.5.+"))
                            .imports("org.springframework.boot.task.ThreadPoolTaskSchedulerBuilder")
                            .imports("java.time.Duration")
                            .imports("java.util.Set")
                            .build()
                            .apply(updateCursor(nc), nc.getCoordinates().replace(), params.toArray());
                }

                return nc;
            }

            // Matches only the literal `false` and `Boolean.FALSE` written with a simple
            // identifier. `java.lang.Boolean.FALSE` has a field-access target rather than an
            // identifier, so it returns false and is kept.
            private boolean isFalseLiteral(Expression expr) {
                // Check for both literal false and Boolean.FALSE field access
                if (J.Literal.isLiteralValue(expr, false)) {
                    return true;
                }
                // Check for Boolean.FALSE field access
                if (expr instanceof J.FieldAccess) {
                    J.FieldAccess fa = (J.FieldAccess) expr;
                    if ("FALSE".equals(fa.getSimpleName())) {
                        Expression target = fa.getTarget();
                        if (target instanceof J.Identifier) {
                            J.Identifier id = (J.Identifier) target;
                            return "Boolean".equals(id.getSimpleName());
                        }
                    }
                }
                return false;
            }

            // Decides by name and shape only, not by type. It accepts any method named `emptySet`,
            // any `of` call without arguments, and any constructor without arguments. An empty
            // argument list appears as a single `J.Empty`, which is why that case is checked. `new
            // HashSet<>(other)` has a real argument and is kept.
            private boolean isEmptyCollection(Expression expr) {
                // Check if it's Collections.emptySet() or an of() call with no args, such as Set.of()
                if (expr instanceof J.MethodInvocation) {
                    J.MethodInvocation mi = (J.MethodInvocation) expr;
                    String methodName = mi.getSimpleName();
                    if ("emptySet".equals(methodName)) {
                        return true;
                    }
                    if ("of".equals(methodName) &&
                        (mi.getArguments().isEmpty() ||
                         (mi.getArguments().size() == 1 && mi.getArguments().get(0) instanceof J.Empty))) {
                        return true;
                    }
                }
                // Check if it's a constructor call without arguments, such as new HashSet<>()
                if (expr instanceof J.NewClass) {
                    J.NewClass nc = (J.NewClass) expr;
                    return nc.getArguments().isEmpty() ||
                           (nc.getArguments().size() == 1 && nc.getArguments().get(0) instanceof J.Empty);
                }
                return false;
            }
        });
    }
}
