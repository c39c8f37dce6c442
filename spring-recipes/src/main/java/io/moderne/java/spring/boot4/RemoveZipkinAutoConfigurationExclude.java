/*
 * Strips references to Zipkin's auto-configuration class from the `exclude` attribute of
 * `@SpringBootApplication` and `@EnableAutoConfiguration`, and only runs on sources that use that
 * class. Every argument of a matched annotation is mapped in place. An `exclude` pair pointing
 * only at the class is dropped, and an array value loses the matching elements. The import is
 * offered for removal on every matched annotation, and stays if it is still referenced.
 */
package io.moderne.java.spring.boot4;

import java.util.List;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Remove {@code ZipkinAutoConfiguration} exclusions.
 */
public class RemoveZipkinAutoConfigurationExclude extends Recipe {

    @Getter
    final String displayName = "Remove `ZipkinAutoConfiguration`";

    @Getter
    final String description = "Zipkin is no longer auto-configured by default in Spring Boot 4.0; "
               + "remove references to it from exclusions on annotations.";

    private static final AnnotationMatcher SBA_MATCHER = new AnnotationMatcher(
            "org.springframework.boot.autoconfigure.SpringBootApplication"
    );

    private static final AnnotationMatcher EAC_MATCHER = new AnnotationMatcher(
            "org.springframework.boot.autoconfigure.EnableAutoConfiguration"
    );

    /**
     * Matching uses assignability, so a class literal whose type extends this one is removed too.
     */
    private static final String ZIPKIN_AUTO_CONFIGURATION_FQN = "org.springframework.boot.actuate.autoconfigure.tracing.zipkin.ZipkinAutoConfiguration";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new UsesType<>(ZIPKIN_AUTO_CONFIGURATION_FQN, true),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.Annotation visitAnnotation(J.Annotation annotation, ExecutionContext ctx) {
                        J.Annotation a = super.visitAnnotation(annotation, ctx);
                        if (SBA_MATCHER.matches(a) || EAC_MATCHER.matches(a)) {
                            // This runs before any argument changes; `maybeRemoveImport` removes
                            // the import only when no reference survives the visit.
                            maybeRemoveImport(ZIPKIN_AUTO_CONFIGURATION_FQN);
                            // Returning null from the mapper drops that argument, and any other
                            // return value replaces it.
                            a = a.withArguments(ListUtils.map(a.getArguments(), it -> {
                                if (!(it instanceof J.Assignment)) {
                                    return it;
                                }
                                J.Assignment as = (J.Assignment) it;
                                // The pair's left side is cast to an identifier and compared by
                                // name, so attributes such as `excludeName` are kept.
                                if (!"exclude".equals(((J.Identifier) as.getVariable()).getSimpleName())) {
                                    return it;
                                }
                                if (isZipkinAutoConfigurationClassReference(as.getAssignment())) {
                                    return null;
                                }
                                // Any other non-array value, such as a constant, is kept.
                                if (!(as.getAssignment() instanceof J.NewArray)) {
                                    return it;
                                }
                                J.NewArray array = (J.NewArray) as.getAssignment();
                                List<Expression> newInitializer = ListUtils.filter(array.getInitializer(), expr ->
                                        !isZipkinAutoConfigurationClassReference(expr));
                                // An array that held only the Zipkin class disappears together
                                // with its `exclude =` pair.
                                if (newInitializer.isEmpty()) {
                                    return null;
                                }
                                if (newInitializer.size() == 1) {
                                    // A single survivor is unwrapped from its braces and given one
                                    // space after `=`. For example, `exclude =
                                    // {ZipkinAutoConfiguration.class, Foo.class}` becomes `exclude
                                    // = Foo.class`.
                                    return as.withAssignment(newInitializer.get(0).withPrefix(Space.SINGLE_SPACE));
                                }
                                // Multiple elements remain — let autoFormat handle whitespace
                                return maybeAutoFormat(it, as.withAssignment(array.withInitializer(newInitializer)), ctx);
                            }));
                        }
                        return a;
                    }

                    // True for a field access whose target resolves to a type assignable to the
                    // Zipkin class, as in `ZipkinAutoConfiguration.class`.
                    private boolean isZipkinAutoConfigurationClassReference(Expression expr) {
                        return expr instanceof J.FieldAccess &&
                                TypeUtils.isAssignableTo(ZIPKIN_AUTO_CONFIGURATION_FQN, ((J.FieldAccess) expr).getTarget().getType());
                    }
                }
        );
    }
}
