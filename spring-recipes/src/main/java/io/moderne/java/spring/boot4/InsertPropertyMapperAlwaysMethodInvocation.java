/*
 * Inserts an `.always()` call just before each `to`, `toInstance` or `toCall` call on a
 * `PropertyMapper.Source` chain, unless the chain already contains `always()`, `whenNonNull()` or
 * `alwaysApplyingWhenNonNull()`. For each matching call, the visitor walks the receiver chain
 * backwards. If the chain starts at a `PropertyMapper` variable, the walk continues through that
 * variable's initializer, found in the nearest enclosing block. The replacement call comes from a
 * JavaTemplate parsed against the `spring-boot-4` classpath resources, and it gets the original
 * method type back when the template leaves it unresolved.
 */
package io.moderne.java.spring.boot4;

import java.util.Collections;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.SemanticallyEqual;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

public class InsertPropertyMapperAlwaysMethodInvocation extends Recipe {

    private static final String PROPERTY_MAPPER_FQN = "org.springframework.boot.context.properties.PropertyMapper";
    private static final String SOURCE_FQN = "org.springframework.boot.context.properties.PropertyMapper.Source";
    private static final MethodMatcher SOURCE_TO = new MethodMatcher(SOURCE_FQN + " to(..)");
    private static final MethodMatcher SOURCE_TO_INSTANCE = new MethodMatcher(SOURCE_FQN + " toInstance(..)");
    private static final MethodMatcher SOURCE_TO_CALL = new MethodMatcher(SOURCE_FQN + " toCall(..)");
    /**
     * The empty parentheses make these three matchers accept only the no-argument forms of the
     * calls.
     */
    private static final MethodMatcher SOURCE_ALWAYS = new MethodMatcher(SOURCE_FQN + " always()");
    private static final MethodMatcher SOURCE_WHEN_NON_NULL = new MethodMatcher(SOURCE_FQN + " whenNonNull()");
    private static final MethodMatcher MAPPER_ALWAYS_APPLYING_WHEN_NON_NULL = new MethodMatcher(PROPERTY_MAPPER_FQN + " alwaysApplyingWhenNonNull()");

    @Getter
    final String displayName = "Preserve `PropertyMapper` null-passing behavior";

    @Getter
    final String description = "Spring Boot 4.0 changes the `PropertyMapper` behavior so that `from()` no longer calls `to()` when the source value is `null`. " +
                               "This recipe inserts `.always()` before terminal mapping methods to preserve the previous behavior. " +
                               "Chains that already contain `.whenNonNull()` or `.alwaysApplyingWhenNonNull()` are skipped, as they explicitly opted into null-skipping behavior which is now the default.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesType<>(PROPERTY_MAPPER_FQN, false), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Children are visited first, so terminal calls nested in arguments are rewritten
                // before this call is replaced.
                J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);
                if (!SOURCE_TO.matches(mi) && !SOURCE_TO_INSTANCE.matches(mi) && !SOURCE_TO_CALL.matches(mi)) {
                    return mi;
                }
                // Explicit null handling anywhere up the chain means the call is left as it
                // stands.
                if (chainContainsNullHandling(mi.getSelect())) {
                    return mi;
                }
                JavaType.Method originalType = mi.getMethodType();
                // The receiver fills the first placeholder, and the arguments fill one `#{any()}`
                // each, in order. For example, `source.to(this::set)` becomes the template
                // `#{any(...Source)}.always().to(#{any()})` with parameters [source, this::set].
                J.MethodInvocation result = JavaTemplate.builder(
                                "#{any(" + SOURCE_FQN + ")}.always()." + mi.getSimpleName() + "(" + String.join(", ", Collections.nCopies(mi.getArguments().size(), "#{any()}")) + ")")
                        .imports(SOURCE_FQN)
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "spring-boot-4"))
                        .build()
                        .apply(updateCursor(mi), mi.getCoordinates().replace(), ListUtils.insert(mi.getArguments(), mi.getSelect(), 0).toArray());
                // If the template could not resolve the new call, the original type is copied back
                // so later visitors still see a typed invocation.
                if (originalType != null && result.getMethodType() == null) {
                    result = result
                            .withMethodType(originalType)
                            .withName(result.getName().withType(originalType.getReturnType()));
                }
                return result;
            }

            // Follows each call's receiver recursively. For `map.from(x).whenNonNull().to(y)`, the
            // walk reaches `whenNonNull()` and returns true; for `map.from(x).to(y)`, it reaches
            // the identifier `map`.
            private boolean chainContainsNullHandling(@Nullable Expression expr) {
                if (expr instanceof J.MethodInvocation) {
                    J.MethodInvocation mi = (J.MethodInvocation) expr;
                    if (SOURCE_ALWAYS.matches(mi) || SOURCE_WHEN_NON_NULL.matches(mi) || MAPPER_ALWAYS_APPLYING_WHEN_NON_NULL.matches(mi)) {
                        return true;
                    }
                    if (mi.getSelect() != null) {
                        return chainContainsNullHandling(mi.getSelect());
                    }
                }
                if (expr instanceof J.Identifier && TypeUtils.isOfClassType(expr.getType(), PROPERTY_MAPPER_FQN)) {
                    return initializerContainsNullHandling((J.Identifier) expr);
                }
                return false;
            }

            private boolean initializerContainsNullHandling(J.Identifier ident) {
                // Only the innermost block around the call being visited is searched. A mapper
                // declared in an outer block or as a field is not found, the result is false, and
                // `.always()` is inserted.
                J.Block block = getCursor().firstEnclosing(J.Block.class);
                if (block == null) {
                    return false;
                }
                for (Statement stmt : block.getStatements()) {
                    if (!(stmt instanceof J.VariableDeclarations)) {
                        continue;
                    }
                    for (J.VariableDeclarations.NamedVariable var : ((J.VariableDeclarations) stmt).getVariables()) {
                        // The first declaration with this name, a `PropertyMapper` type and an
                        // initializer decides the result, for example `PropertyMapper map =
                        // PropertyMapper.get().alwaysApplyingWhenNonNull();` gives true.
                        // Declarations without an initializer do not end the search.
                        if (SemanticallyEqual.areEqual(var.getName(), ident)
                            && TypeUtils.isOfClassType(var.getType(), PROPERTY_MAPPER_FQN)
                            && var.getInitializer() != null) {
                            return chainContainsNullHandling(var.getInitializer());
                        }
                    }
                }
                return false;
            }
        });
    }
}
