/*
 * Rewrites Java method parameters annotated with `@PathVariable(required = false)` or
 * `@RequestParam(required = false)` so that they carry JSpecify's `@Nullable` instead of the
 * `required` attribute. The precondition skips Kotlin sources and any file that references neither
 * annotation type. Each visited method declaration has its parameters mapped one at a time. A
 * parameter is left as it is when its type is `Optional`, an array, varargs or a primitive.
 * Otherwise, the first matching annotation triggers removal of the `required` attribute, and then
 * `@Nullable` and its import are added unless `@Nullable` is already present.
 */
package io.moderne.java.spring.framework;

import java.util.Comparator;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.RemoveAnnotationAttribute;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.staticanalysis.kotlin.KotlinFileChecker;

/**
 * Add @Nullable to optional Spring web parameters.
 */
public class NullableSpringWebParameters extends Recipe {

    /**
     * Used only by the `UsesType` precondition to decide whether a file is visited at all; the
     * matchers below do the per-annotation checks.
     */
    private static final String PATH_VARIABLE = "org.springframework.web.bind.annotation.PathVariable";
    private static final String REQUEST_PARAM = "org.springframework.web.bind.annotation.RequestParam";

    private static final String NULLABLE = "org.jspecify.annotations.Nullable";

    private static final AnnotationMatcher PATH_VARIABLE_MATCHER = new AnnotationMatcher("@org.springframework.web.bind.annotation.PathVariable(required = false)");
    private static final AnnotationMatcher REQUEST_PARAM_MATCHER = new AnnotationMatcher("@org.springframework.web.bind.annotation.RequestParam(required = false)");
    private static final AnnotationMatcher NULLABLE_MATCHER = new AnnotationMatcher("@org.jspecify.annotations.Nullable");

    @Getter
    @EqualsAndHashCode.Exclude
    final String displayName = "Add `@Nullable` to optional Spring web parameters";

    @Getter
    @EqualsAndHashCode.Exclude
    final String description = "In Spring Boot 4, JSpecify's `@Nullable` annotation should be used to indicate that a parameter can be null. " +
            "This recipe adds `@Nullable` to parameters annotated with `@PathVariable(required = false)` " +
            "or `@RequestParam(required = false)` and removes the now-redundant `required = false` attribute.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Both conditions must hold: the file is not Kotlin, and it uses at least one of the two
        // annotation types.
        return Preconditions.check(
                Preconditions.and(
                        Preconditions.not(new KotlinFileChecker<>()),
                        Preconditions.or(
                                new UsesType<>(PATH_VARIABLE, false),
                                new UsesType<>(REQUEST_PARAM, false)
                        )
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        // Visits the method body and everything below it first, so the parameter
                        // rewrite works on the already visited declaration.
                        J.MethodDeclaration md = super.visitMethodDeclaration(method, ctx);
                        // `ListUtils.map` keeps the original list instance when no parameter
                        // changes, so untouched methods stay identical.
                        return md.withParameters(ListUtils.map(md.getParameters(), s -> maybeAnnotateParameter(s, ctx)));
                    }

                    private Statement maybeAnnotateParameter(Statement s, ExecutionContext ctx) {
                        // Parameters that are not variable declarations, such as the `J.Empty` of
                        // a no-argument method, pass through unchanged.
                        if (!(s instanceof J.VariableDeclarations)) {
                            return s;
                        }
                        J.VariableDeclarations mv = super.visitVariableDeclarations(((J.VariableDeclarations) s), ctx);

                        // This check returns before the attribute is removed, so for these types
                        // `required = false` stays exactly as written; a primitive cannot hold
                        // null at all.
                        if (TypeUtils.isAssignableTo("java.util.Optional", mv.getType())
                                || (mv.getType() instanceof JavaType.Array)
                                || mv.getVarargs() != null || (mv.getType() instanceof JavaType.Primitive)) {
                            return mv;
                        }

                        for (J.Annotation annotation : mv.getLeadingAnnotations()) {
                            if (PATH_VARIABLE_MATCHER.matches(annotation) || REQUEST_PARAM_MATCHER.matches(annotation)) {
                                // The wildcard type pattern strips `required` from every
                                // annotation on this parameter, not only from the one that
                                // matched.
                                mv = (J.VariableDeclarations) new RemoveAnnotationAttribute("*", "required")
                                        .getVisitor()
                                        .visitNonNull(mv, ctx, getCursor());
                                // Even when `@Nullable` is already there, the `required` attribute
                                // has been removed by this point.
                                if (mv.getLeadingAnnotations().stream().noneMatch(NULLABLE_MATCHER::matches)) {
                                    maybeAddImport(NULLABLE);
                                    // The `dependsOn` stub lets the template compile without
                                    // JSpecify on the classpath. The comparator orders annotations
                                    // by simple name, so `Nullable` lands before `PathVariable`
                                    // and `RequestParam`.
                                    return JavaTemplate.builder("@Nullable")
                                            .javaParser(JavaParser.fromJavaVersion()
                                                    .dependsOn("package org.jspecify.annotations;public @interface Nullable {}"))
                                            .imports(NULLABLE)
                                            .build()
                                            .apply(
                                                    new Cursor(getCursor(), mv),
                                                    mv.getCoordinates().addAnnotation(Comparator.comparing(J.Annotation::getSimpleName))
                                            );
                                }
                                // Only run this block once
                                break;
                            }
                        }
                        // Reached when no annotation matched or when `@Nullable` already existed;
                        // in the second case the `required` attribute has still been stripped.
                        return mv;
                    }
                }
        );
    }
}
