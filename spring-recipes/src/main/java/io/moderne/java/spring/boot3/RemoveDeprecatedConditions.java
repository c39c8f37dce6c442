/*
 * Replaces `@Conditional(X.class)` annotations with the dedicated annotation mapped to condition
 * class `X`. Each annotation is visited after its children. Only a single `Class` literal whose
 * target type has a mapping is rewritten. The rewrite swaps the whole annotation for the mapped
 * one and adjusts the imports. Files that never reference `Conditional` are skipped by the
 * precondition.
 */
package io.moderne.java.spring.boot3;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

@Value
public class RemoveDeprecatedConditions extends Recipe {

    /**
     * Maps the fully qualified name of each condition class to the fully qualified name of its
     * replacement annotation. Lookup is by exact name, and classes not listed are left untouched.
     */
    private static final Map<String, String> CONDITION_REPLACEMENTS = new HashMap<>();

    private static final String CONDITIONAL_FQN = "org.springframework.context.annotation.Conditional";
    private static final AnnotationMatcher CONDITIONAL_MATCHER = new AnnotationMatcher(CONDITIONAL_FQN);

    static {
        CONDITION_REPLACEMENTS.put("org.springframework.boot.autoconfigure.security.oauth2.client.ClientsConfiguredCondition",
                "org.springframework.boot.autoconfigure.security.oauth2.client.ConditionalOnOAuth2ClientRegistrationProperties");
        CONDITION_REPLACEMENTS.put("org.springframework.boot.autoconfigure.security.oauth2.resource.IssuerUriCondition",
                "org.springframework.boot.autoconfigure.security.oauth2.resource.ConditionalOnIssuerLocationJwtDecoder");
        CONDITION_REPLACEMENTS.put("org.springframework.boot.autoconfigure.security.oauth2.resource.KeyValueCondition",
                "org.springframework.boot.autoconfigure.security.oauth2.resource.ConditionalOnPublicKeyJwtDecoder");
        CONDITION_REPLACEMENTS.put("org.springframework.boot.devtools.autoconfigure.OnEnabledDevToolsCondition",
                "org.springframework.boot.devtools.autoconfigure.ConditionalOnEnabledDevTools");
    }

    @Getter
    final String displayName = "Remove Spring Boot 3.5 deprecated conditions";

    @Getter
    final String description = "Replace Spring Boot 3.5 deprecated condition classes with their corresponding conditional annotations.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The second argument `false` limits the type check to the type itself, leaving out
        // subtypes.
        return Preconditions.check(new UsesType<>(CONDITIONAL_FQN, false), new JavaIsoVisitor<>() {
            @Override
            public J.Annotation visitAnnotation(J.Annotation annotation, ExecutionContext ctx) {
                // Children are visited first, and later checks read the visited result.
                J.Annotation visited = super.visitAnnotation(annotation, ctx);
                // Only a one-argument `@Conditional` qualifies. `@Conditional({A.class, B.class})`
                // still has one argument, but that argument is an array and is rejected by the
                // next check.
                if (!CONDITIONAL_MATCHER.matches(visited) || visited.getArguments() == null || visited.getArguments().size() != 1) {
                    return visited;
                }

                // check that the condition is one that we should replace
                Expression arg = visited.getArguments().get(0);
                // A literal like `KeyValueCondition.class` parses as a field access whose target
                // is the class name, while a named `value = ...` argument or an array is a
                // different node and is skipped.
                if (!(arg instanceof J.FieldAccess)) {
                    return visited;
                }

                // Yields null when the class name is unresolved or not a class type, and such
                // annotations are then kept as written.
                JavaType.FullyQualified targetType = TypeUtils.asFullyQualified(((J.FieldAccess) arg).getTarget().getType());
                if (targetType == null) {
                    return visited;
                }

                String conditionClass = targetType.getFullyQualifiedName();
                String replacementAnnotation = CONDITION_REPLACEMENTS.get(conditionClass);
                if (replacementAnnotation != null) {
                    // Each import is removed only if nothing else in the file still uses it, so
                    // other `@Conditional` uses keep theirs.
                    maybeRemoveImport(CONDITIONAL_FQN);
                    maybeRemoveImport(conditionClass);
                    maybeAddImport(replacementAnnotation);

                    // Takes the text after the last dot. For example,
                    // `...devtools.autoconfigure.ConditionalOnEnabledDevTools` gives
                    // `ConditionalOnEnabledDevTools`, which the import makes resolvable.
                    String simpleName = replacementAnnotation.substring(replacementAnnotation.lastIndexOf('.') + 1);
                    // The replacement annotation takes no arguments and replaces the whole
                    // `@Conditional` node. Both artifacts are on the classpath because the mapped
                    // annotations come from autoconfigure and devtools.
                    visited = JavaTemplate.builder("@" + simpleName)
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx,
                                            "spring-boot-autoconfigure-3.5.+", "spring-boot-devtools-3.5.+"))
                            .imports(replacementAnnotation)
                            .build()
                            .apply(getCursor(), visited.getCoordinates().replace());
                }

                return visited;
            }
        });
    }
}
