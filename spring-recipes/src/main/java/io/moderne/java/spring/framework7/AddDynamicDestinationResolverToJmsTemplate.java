/*
 * Adds an explicit `setDestinationResolver(new DynamicDestinationResolver())` call to Spring
 * `@Bean` methods that build a `JmsTemplate`. The visitor runs only on sources that reference
 * `JmsTemplate`. For each method it first checks the annotation and return type. It then skips
 * methods that already call a `setDestinationResolver` anywhere in their body. Otherwise it takes
 * the first local `JmsTemplate` variable and the first top-level `return`, and inserts the call
 * just before that return. An import of `DynamicDestinationResolver` is queued to run after the
 * visit so the inserted code resolves.
 */
package io.moderne.java.spring.framework7;

import java.util.concurrent.atomic.AtomicBoolean;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AddImport;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

public class AddDynamicDestinationResolverToJmsTemplate extends Recipe {

    private static final String JMS_TEMPLATE = "org.springframework.jms.core.JmsTemplate";
    private static final String DYNAMIC_DESTINATION_RESOLVER = "org.springframework.jms.support.destination.DynamicDestinationResolver";
    /**
     * Matches on the declaring type and the parameter type. `hasSetDestinationResolverCall` pairs
     * it with a plain name check, so calls that lack type attribution are still caught.
     */
    private static final MethodMatcher SET_DESTINATION_RESOLVER =
            new MethodMatcher("org.springframework.jms.core.JmsAccessor setDestinationResolver(org.springframework.jms.support.destination.DestinationResolver)");

    @Override
    public String getDisplayName() {
        return "Explicitly set DynamicDestinationResolver on JmsTemplate";
    }

    @Override
    public String getDescription() {
        return "Spring Framework 7.0 changed the default `DestinationResolver` for `JmsTemplate` from " +
                "`DynamicDestinationResolver` to `SimpleDestinationResolver`, which caches Session-resolved Queue and Topic " +
                "instances. This recipe adds an explicit call to `setDestinationResolver(new DynamicDestinationResolver())` " +
                "to preserve the previous behavior. The caching behavior of `SimpleDestinationResolver` should be fine for " +
                "most JMS brokers, so this explicit configuration can be removed once compatibility with the new default is verified.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The `UsesType` precondition (implicit uses excluded) skips any source file with no
        // reference to `JmsTemplate`, so the inner visitor never runs on it.
        return Preconditions.check(
                new UsesType<>(JMS_TEMPLATE, false),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        // Children are visited first, so every check below and the insertion
                        // coordinates work on the already-visited method tree.
                        J.MethodDeclaration md = super.visitMethodDeclaration(method, ctx);

                        // Check if this is a @Bean method returning JmsTemplate
                        if (!isBeanMethodReturningJmsTemplate(md)) {
                            return md;
                        }

                        // Check if setDestinationResolver is already called
                        if (hasSetDestinationResolverCall(md)) {
                            return md;
                        }

                        // Find the JmsTemplate variable name
                        String templateVarName = findJmsTemplateVariableName(md);
                        // Null when there is no body or no local `JmsTemplate` declaration, e.g.
                        // `return new JmsTemplate(cf);`, where there is no variable to call the
                        // setter on.
                        if (templateVarName == null) {
                            return md; // Unexpected code structure
                        }

                        // Find the return statement
                        J.Return returnStatement = findReturnStatement(md);
                        // Only top-level statements are searched, so a method whose return sits
                        // inside an `if` or `try` block is left unchanged.
                        if (returnStatement == null || md.getBody() == null) {
                            return md; // Unexpected code structure
                        }

                        // Insert setDestinationResolver before return using coordinate-based injection
                        JavaTemplate template = JavaTemplate.builder("#{}.setDestinationResolver(new DynamicDestinationResolver());")
                                .contextSensitive()
                                .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "spring-jms-6", "spring-beans-6"))
                                .imports(DYNAMIC_DESTINATION_RESOLVER)
                                .build();

                        // `updateCursor(md)` points the cursor at the visited method, and the
                        // return's coordinates were taken from that same tree, so the statement
                        // lands directly before that return.
                        md = template.apply(updateCursor(md), returnStatement.getCoordinates().before(), templateVarName);

                        // Add the import
                        doAfterVisit(new AddImport<>(DYNAMIC_DESTINATION_RESOLVER, null, false));

                        return md;
                    }

                    // Returns true only when a leading annotation is attributed as `Bean` and the
                    // declared return type is exactly `JmsTemplate`, compared by fully qualified
                    // name.
                    private boolean isBeanMethodReturningJmsTemplate(J.MethodDeclaration method) {
                        // Check for @Bean annotation
                        boolean hasBean = method.getLeadingAnnotations().stream()
                                .anyMatch(ann -> TypeUtils.isOfClassType(ann.getType(), "org.springframework.context.annotation.Bean"));
                        if (!hasBean) {
                            return false;
                        }

                        // Check if return type is JmsTemplate
                        return method.getReturnTypeExpression() != null &&
                                TypeUtils.isOfClassType(method.getReturnTypeExpression().getType(), JMS_TEMPLATE);
                    }

                    private boolean hasSetDestinationResolverCall(J.MethodDeclaration method) {
                        // A separate visitor walks the whole method, with an `AtomicBoolean` as
                        // the shared accumulator; `reduce` returns that flag.
                        return new JavaIsoVisitor<AtomicBoolean>() {
                            @Override
                            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation mi, AtomicBoolean found) {
                                // Once a match is found, later invocations return at once without
                                // descending into them.
                                if (found.get()) {
                                    return mi;
                                }
                                // The simple name alone is enough, so a call named
                                // `setDestinationResolver` on any receiver counts as already
                                // configured.
                                if ("setDestinationResolver".equals(mi.getSimpleName()) ||
                                        SET_DESTINATION_RESOLVER.matches(mi)) {
                                    found.set(true);
                                    return mi;
                                }
                                // Descending into the receiver and arguments finds calls nested
                                // inside chains or lambdas.
                                return super.visitMethodInvocation(mi, found);
                            }
                        }.reduce(method, new AtomicBoolean()).get();
                    }

                    // Scans top-level statements in order and returns the first name in the first
                    // `JmsTemplate` declaration, so `JmsTemplate a = x, b = y;` yields `a`.
                    private String findJmsTemplateVariableName(J.MethodDeclaration method) {
                        if (method.getBody() == null) {
                            return null;
                        }

                        for (Statement stmt : method.getBody().getStatements()) {
                            if (stmt instanceof J.VariableDeclarations) {
                                J.VariableDeclarations varDecls = (J.VariableDeclarations) stmt;
                                if (TypeUtils.isOfClassType(varDecls.getType(), JMS_TEMPLATE)) {
                                    if (!varDecls.getVariables().isEmpty()) {
                                        return varDecls.getVariables().get(0).getSimpleName();
                                    }
                                }
                            }
                        }

                        return null;
                    }

                    // Only direct body statements are checked; the first `return` found is used
                    // even if later ones exist.
                    private J.Return findReturnStatement(J.MethodDeclaration method) {
                        if (method.getBody() == null) {
                            return null;
                        }

                        for (Statement stmt : method.getBody().getStatements()) {
                            if (stmt instanceof J.Return) {
                                return (J.Return) stmt;
                            }
                        }

                        return null;
                    }
                }
        );
    }
}
