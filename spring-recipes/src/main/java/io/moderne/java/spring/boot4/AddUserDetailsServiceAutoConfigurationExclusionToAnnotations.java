/*
 * Appends `UserDetailsServiceAutoConfiguration.class` to any annotation attribute named `exclude`
 * or `excludeAutoConfiguration` that already excludes `SecurityAutoConfiguration`. A precondition
 * requires the source file to reference `SecurityAutoConfiguration`. Each annotation is then
 * scanned by `securityExclusionAttribute`. When that returns an attribute name, the visitor hands
 * the annotation to an `AddOrUpdateAnnotationAttribute` visitor that appends the class to that
 * attribute. The annotation's own resolved type tells the nested visitor which annotation to
 * target, so no annotation type is fixed in the code.
 */
package io.moderne.java.spring.boot4;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AddOrUpdateAnnotationAttribute;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Boot 4.0 decoupled the servlet `SecurityAutoConfiguration` and `UserDetailsServiceAutoConfiguration` classes,
 * and only `SecurityAutoConfiguration` registers the `SecurityProperties` bean that
 * `UserDetailsServiceAutoConfiguration` consumes. An application or test that excludes only the former
 * fails at startup, whatever annotation carries the exclusion.
 * <p>
 * The change is value-precise: the visitor only appends where `SecurityAutoConfiguration` is actually excluded
 * by an explicit class reference.
 */
public class AddUserDetailsServiceAutoConfigurationExclusionToAnnotations extends Recipe {

    @Getter
    final String displayName = "Co-exclude `UserDetailsServiceAutoConfiguration` on auto-configuration exclusion annotations";

    @Getter
    final String description = "Appends `UserDetailsServiceAutoConfiguration` to any `exclude` / `excludeAutoConfiguration` " +
            "annotation attribute that already excludes the servlet `SecurityAutoConfiguration` (for example on " +
            "`@SpringBootApplication`, `@EnableAutoConfiguration`, or a `@WebMvcTest` slice). Boot 4.0 decoupled " +
            "the two auto-configurations, and only `SecurityAutoConfiguration` registers the `SecurityProperties` " +
            "bean that `UserDetailsServiceAutoConfiguration` consumes, so excluding only the former fails at " +
            "startup. The Boot 3 FQN is added; the surrounding Spring Boot 4.0 migration relocates both classes " +
            "into the `org.springframework.boot.security.autoconfigure` package. The change is annotation-agnostic " +
            "(matched by the attribute value, not the annotation type), value-precise (it only appends where " +
            "`SecurityAutoConfiguration` is actually excluded), and idempotent.";

    private static final String SECURITY_AUTO_CONFIGURATION_FQN =
            "org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration";
    private static final String USER_DETAILS_AUTO_CONFIGURATION_FQN =
            "org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new UsesType<>(SECURITY_AUTO_CONFIGURATION_FQN, true),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.Annotation visitAnnotation(J.Annotation annotation, ExecutionContext ctx) {
                        // Children are visited first, so an annotation nested inside this one's
                        // arguments is handled before this one.
                        J.Annotation a = super.visitAnnotation(annotation, ctx);
                        String attributeName = securityExclusionAttribute(a);
                        JavaType.FullyQualified annotationType = TypeUtils.asFullyQualified(a.getType());
                        // Without a resolved annotation type the nested visitor has no name to
                        // match on. An unattributed annotation is therefore left alone even if its
                        // attribute qualifies.
                        if (attributeName == null || annotationType == null) {
                            return a;
                        }
                        // The import is requested without first requiring a reference to the type,
                        // because the reference only appears once the nested visitor has run.
                        maybeAddImport(USER_DETAILS_AUTO_CONFIGURATION_FQN, false);
                        // Given `exclude = {SecurityAutoConfiguration.class,
                        // DataSourceAutoConfiguration.class}`, the value becomes that array with
                        // `UserDetailsServiceAutoConfiguration.class` added as a further element.
                        TreeVisitor<?, ExecutionContext> append =
                                new AddOrUpdateAnnotationAttribute(
                                        annotationType.getFullyQualifiedName(),
                                        attributeName,
                                        "org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration.class",
                                        null,
                                        null,
                                        true // append into the existing array rather than replace it
                                ).getVisitor();
                        // The parent cursor lets the nested visitor see the annotation inside its
                        // enclosing declaration rather than as a detached root.
                        return (J.Annotation) append.visit(a, ctx, getCursor().getParentOrThrow());
                    }

                    /**
                     * Returns the `exclude` / `excludeAutoConfiguration` attribute name iff this annotation excludes
                     * the servlet `SecurityAutoConfiguration` (explicit class reference) and doesn't already carry
                     * `UserDetailsServiceAutoConfiguration`. Handles both the multi-element array and the
                     * single-element bare-form attribute value.
                     */
                    private @Nullable String securityExclusionAttribute(J.Annotation a) {
                        if (a.getArguments() == null) return null;
                        for (Expression arg : a.getArguments()) {
                            // Positional arguments are skipped, so
                            // `@Foo(SecurityAutoConfiguration.class)` never qualifies. Only named
                            // `exclude` or `excludeAutoConfiguration` assignments are inspected.
                            if (!(arg instanceof J.Assignment)) continue;
                            J.Assignment as = (J.Assignment) arg;
                            if (!(as.getVariable() instanceof J.Identifier)) continue;
                            String name = ((J.Identifier) as.getVariable()).getSimpleName();
                            if (!"exclude".equals(name) && !"excludeAutoConfiguration".equals(name)) continue;
                            Expression value = as.getAssignment();
                            List<Expression> excluded = (value instanceof J.NewArray)
                                    ? ((J.NewArray) value).getInitializer()
                                    : Collections.singletonList(value);
                            // An array written without an initializer yields null and is passed
                            // over.
                            if (excluded == null) continue;
                            // For `{SecurityAutoConfiguration.class,
                            // DataSourceAutoConfiguration.class}` this returns the attribute name.
                            // Adding `UserDetailsServiceAutoConfiguration.class` to that list
                            // makes it return null, which keeps a second run from appending again.
                            // The first qualifying attribute wins.
                            if (excluded.stream().anyMatch(e -> isClassReferenceTo(e, SECURITY_AUTO_CONFIGURATION_FQN))
                                    && excluded.stream().noneMatch(e -> isClassReferenceTo(e, USER_DETAILS_AUTO_CONFIGURATION_FQN))) {
                                return name;
                            }
                        }
                        return null;
                    }

                    private boolean isClassReferenceTo(Expression expr, String fqn) {
                        // A class literal `X.class` parses as a field access whose target is `X`,
                        // so the target's type is compared. Because this is an assignability test,
                        // a subclass of the named type also matches, while a class name written as
                        // a string never does.
                        return expr instanceof J.FieldAccess
                                && TypeUtils.isAssignableTo(fqn, ((J.FieldAccess) expr).getTarget().getType());
                    }
                }
        );
    }
}
