package io.moderne.java.spring.boot4;

import java.util.Arrays;
import java.util.List;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AddCommentToMethodInvocations;
import org.openrewrite.java.AddMethodParameter;
import org.openrewrite.java.AddNullMethodArgument;
import org.openrewrite.java.ChangeType;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.TypeMatcher;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.TypeUtils;

public class ReplaceDeprecatedRequestMatcherProvider extends Recipe {

    private static final String DEPRECATED_TYPE = "org.springframework.boot.autoconfigure.security.servlet.RequestMatcherProvider";

    private static final String REPLACEMENT_TYPE = "org.springframework.boot.security.autoconfigure.actuate.web.servlet.RequestMatcherProvider";

    /**
     * Used on lambda types, where the lambda's target type is compared with the deprecated
     * interface.
     */
    private static final TypeMatcher DEPRECATED_TYPE_MATCHER = new TypeMatcher(DEPRECATED_TYPE);

    @Override
    public String getDisplayName() {
        return "Replace deprecated RequestMatcherProvider with new API";
    }

    @Override
    public String getDescription() {
        return "Replaces the deprecated `org.springframework.boot.autoconfigure.security.servlet.RequestMatcherProvider` " +
                "with `org.springframework.boot.security.autoconfigure.actuate.web.servlet.RequestMatcherProvider`. " +
                "The new interface adds an `HttpMethod` parameter to the `getRequestMatcher` method.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesType<>(DEPRECATED_TYPE, false),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        J.MethodDeclaration md = super.visitMethodDeclaration(method, ctx);

                        // Check if this is a getRequestMatcher method
                        if ("getRequestMatcher".equals(md.getSimpleName()) &&
                                md.getParameters().size() == 1) {
                            // For a method in an anonymous class, this is the nearest named class
                            // around it, not the anonymous class.
                            J.ClassDeclaration enclosingClass = getCursor().firstEnclosingOrThrow(J.ClassDeclaration.class);
                            // An anonymous class implements the interface itself; its methods are matched on the enclosing class
                            Object owner = getCursor().getParentTreeCursor().getParentTreeCursor().getValue();
                            // When the owner is a new-class expression, its type is the
                            // instantiated interface, so new RequestMatcherProvider() {...}
                            // passes. For a named class, the class type itself must be assignable
                            // to the deprecated interface.
                            if (TypeUtils.isAssignableTo(DEPRECATED_TYPE, owner instanceof J.NewClass ? ((J.NewClass) owner).getType() : enclosingClass.getType())) {
                                // Add HttpMethod parameter
                                String receiverType = enclosingClass.getType().getFullyQualifiedName();
                                // For a class example.Provider the pattern is example.Provider
                                // getRequestMatcher(java.lang.String). Index 1 then places
                                // HttpMethod httpMethod after the existing String parameter.
                                String methodPattern = receiverType + " getRequestMatcher(java.lang.String)";
                                // doAfterVisit schedules the parameter change to run after this
                                // visit finishes, instead of editing the declaration while it is
                                // being visited.
                                doAfterVisit(new AddMethodParameter(
                                        methodPattern,
                                        "org.springframework.http.HttpMethod",
                                        "httpMethod",
                                        1
                                ).getVisitor());
                            }
                        }

                        return md;
                    }

                    @Override
                    public J.Lambda visitLambda(J.Lambda lambda, ExecutionContext ctx) {
                        J.Lambda l = super.visitLambda(lambda, ctx);

                        // Only single-parameter lambdas are rebuilt, so lambdas that already take
                        // two parameters are left alone.
                        if (DEPRECATED_TYPE_MATCHER.matches(l.getType()) &&
                                l.getParameters().getParameters().size() == 1) {
                            J param = l.getParameters().getParameters().get(0);
                            // The fallback is used when the parameter is neither a declaration nor
                            // a bare identifier, or when the declaration lists no variables.
                            String paramName = "pattern"; // default name

                            if (param instanceof J.VariableDeclarations) {
                                J.VariableDeclarations varDecl = (J.VariableDeclarations) param;
                                if (!varDecl.getVariables().isEmpty()) {
                                    paramName = varDecl.getVariables().get(0).getSimpleName();
                                }
                            } else if (param instanceof J.Identifier) {
                                paramName = ((J.Identifier) param).getSimpleName();
                            }

                            // Add the import for HttpMethod
                            maybeAddImport("org.springframework.http.HttpMethod");

                            // Transform lambda: pattern -> body becomes (pattern, httpMethod) -> body
                            String template = String.format("(%s, httpMethod) -> %s", paramName, l.getBody() instanceof J.Block ? "#{}" : "#{any()}");
                            // A block body is substituted through the untyped placeholder and an
                            // expression body through any(). For example, p -> build(p) becomes
                            // (p, httpMethod) -> build(p). Context-sensitive compilation lets the
                            // body refer to names from the surrounding code.
                            return JavaTemplate.builder(template)
                                    .contextSensitive()
                                    .javaParser(JavaParser.fromJavaVersion()
                                            .classpathFromResources(ctx, "spring-web-6.+", "spring-boot-actuator-autoconfigure-3.+"))
                                    .imports("org.springframework.http.HttpMethod")
                                    .build()
                                    .apply(updateCursor(l), l.getCoordinates().replace(), l.getBody());
                        }

                        return l;
                    }
                });
    }

    @Override
    public List<Recipe> getRecipeList() {
        return Arrays.asList(
                new AddNullMethodArgument(
                        DEPRECATED_TYPE + " getRequestMatcher(java.lang.String)",
                        1,
                        "org.springframework.http.HttpMethod",
                        "httpMethod",
                    false
                ),
                new AddCommentToMethodInvocations(
                    "TODO: Replace 'null' with the appropriate HttpMethod value",
                    DEPRECATED_TYPE + " getRequestMatcher(java.lang.String, org.springframework.http.HttpMethod)"
                ),
                new ChangeType(DEPRECATED_TYPE, REPLACEMENT_TYPE, true)
        );
    }
}
