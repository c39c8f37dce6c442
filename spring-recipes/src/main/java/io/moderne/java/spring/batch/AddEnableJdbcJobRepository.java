package io.moderne.java.spring.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.RemoveAnnotationAttribute;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.service.AnnotationService;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Space;

public class AddEnableJdbcJobRepository extends Recipe {

    private static final String EBP_FQN = "org.springframework.batch.core.configuration.annotation.EnableBatchProcessing";
    private static final String EJJR_FQN = "org.springframework.batch.core.configuration.annotation.EnableJdbcJobRepository";
    private static final String EMONGO_FQN = "org.springframework.batch.core.configuration.annotation.EnableMongoJobRepository";
    private static final String ISOLATION_FQN = "org.springframework.transaction.annotation.Isolation";

    private static final AnnotationMatcher EBP_MATCHER = new AnnotationMatcher(EBP_FQN);
    private static final AnnotationMatcher EJJR_MATCHER = new AnnotationMatcher(EJJR_FQN);
    private static final AnnotationMatcher EMONGO_MATCHER = new AnnotationMatcher(EMONGO_FQN);

    /**
     * Attributes that belong to `@EnableJdbcJobRepository` only and are therefore moved off `@EnableBatchProcessing`
     * (`transactionManagerRef` is handled separately as it is kept on `@EnableBatchProcessing` as well).
     */
    private static final Set<String> MOVE_ATTRS = new HashSet<>(Arrays.asList(
            "dataSourceRef", "databaseType", "executionContextSerializerRef", "charset", "tablePrefix",
            "maxVarCharLength", "clobType", "incrementerFactoryRef", "jobKeyGeneratorRef", "conversionServiceRef"));

    @Getter
    final String displayName = "Add `@EnableJdbcJobRepository` alongside `@EnableBatchProcessing`";

    @Getter
    final String description = "In Spring Batch 6, `@EnableBatchProcessing` no longer configures a JDBC-based `JobRepository` on its own: " +
            "the JDBC store configuration moved to a new `@EnableJdbcJobRepository` annotation, and a bare " +
            "`@EnableBatchProcessing` now registers an in-memory `ResourcelessJobRepository`. " +
            "This recipe adds `@EnableJdbcJobRepository` next to every `@EnableBatchProcessing` so JDBC-backed persistence is preserved, " +
            "moving the JDBC-specific attributes (`dataSourceRef`, `tablePrefix`, etc.) to the new annotation, copying `transactionManagerRef` " +
            "to it (kept on `@EnableBatchProcessing` as well), converting `isolationLevelForCreate` from its Spring Batch 5 `String` form to " +
            "the `Isolation` enum, and dropping the removed `lobHandlerRef` attribute. " +
            "Classes that already declare `@EnableJdbcJobRepository` or `@EnableMongoJobRepository`, and programmatic " +
            "`DefaultBatchConfiguration` subclasses, are left unchanged. " +
            "A non-literal `isolationLevelForCreate` value is left in place for manual migration.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesType<>(EBP_FQN, false), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Nested classes are handled by the super call before their enclosing class.
                J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);

                // An annotation type that is itself meta-annotated with `@EnableBatchProcessing`
                // is not rewritten.
                if (cd.getKind() == J.ClassDeclaration.Kind.Type.Annotation) {
                    // Skip annotation type declarations
                    return cd;
                }

                List<J.Annotation> annotations = service(AnnotationService.class).getAllAnnotations(getCursor());

                // Treat any JDBC/Mongo variant as "already migrated" so we never duplicate the annotation.
                // Checked first so a class that has `@EnableJdbcJobRepository` but no `@EnableBatchProcessing`
                // is also left untouched.
                if (annotations.stream().anyMatch(a -> EJJR_MATCHER.matches(a) || EMONGO_MATCHER.matches(a))) {
                    return cd;
                }

                // Only the first `@EnableBatchProcessing` found is used as the source of
                // attributes.
                J.Annotation enableBatchProcessing = annotations.stream()
                        .filter(EBP_MATCHER::matches)
                        .findFirst()
                        .orElse(null);
                if (enableBatchProcessing == null) {
                    return cd;
                }

                // Build `@EnableJdbcJobRepository` carrying (almost) the same JDBC-specific attributes as the
                // `@EnableBatchProcessing` it is added next to. `lobHandlerRef` was removed and
                // `isolationLevelForCreate` is converted from a `String` constant to the `Isolation` enum, so
                // both are handled explicitly rather than copied verbatim; the other moved values are passed
                // as template parameters.
                // The consumed attributes are removed from `@EnableBatchProcessing` further below.
                StringBuilder template = new StringBuilder("@EnableJdbcJobRepository");
                List<Expression> templateArgs = new ArrayList<>();
                Set<String> attributesToRemove = new LinkedHashSet<>();
                // The arguments are null when the annotation is written without parentheses,
                // giving a bare `@EnableJdbcJobRepository`.
                List<Expression> arguments = enableBatchProcessing.getArguments();
                if (arguments != null) {
                    List<String> parts = new ArrayList<>();
                    for (Expression argument : arguments) {
                        String name = attributeName(argument);
                        // Positional arguments have no name here and stay on
                        // `@EnableBatchProcessing`.
                        if (name == null) {
                            continue;
                        }
                        // This cast holds because attributeName returns a name only for a
                        // J.Assignment.
                        Expression value = ((J.Assignment) argument).getAssignment();
                        if ("isolationLevelForCreate".equals(name)) {
                            String isolation = isolationEnumConstant(value);
                            if (isolation != null) {
                                // For example, "ISOLATION_SERIALIZABLE" becomes
                                // `isolationLevelForCreate = Isolation.SERIALIZABLE`. Anything
                                // else is neither copied nor removed.
                                parts.add(name + " = Isolation." + isolation);
                                attributesToRemove.add(name);
                            }
                            // If it cannot be safely converted, leave it in place for manual migration.
                            continue;
                        }
                        if (!MOVE_ATTRS.contains(name) && !"transactionManagerRef".equals(name)) {
                            // Other attributes stay on `@EnableBatchProcessing`; `lobHandlerRef` no longer exists
                            // and is dropped.
                            if ("lobHandlerRef".equals(name)) {
                                attributesToRemove.add(name);
                            }
                            continue;
                        }
                        // Each `#{any()}` is filled from templateArgs in order, so a part and its
                        // argument must always be added together. The prefix is cleared so the
                        // copied value does not bring its old leading whitespace.
                        parts.add(name + " = #{any()}");
                        templateArgs.add(value.withPrefix(Space.EMPTY));
                        // `transactionManagerRef` is only copied. It remains on
                        // `@EnableBatchProcessing`.
                        if (!"transactionManagerRef".equals(name)) {
                            attributesToRemove.add(name);
                        }
                    }
                    // With no parts the parentheses are omitted, because an empty `()` is not
                    // wanted.
                    if (!parts.isEmpty()) {
                        template.append('(').append(String.join(", ", parts)).append(')');
                    }
                }

                // The Isolation import is requested even when no Isolation value is used.
                // maybeAddImport is expected to add an import only for a type that ends up
                // referenced.
                maybeAddImport(EJJR_FQN);
                maybeAddImport(ISOLATION_FQN);
                // This is context sensitive because the copied argument expressions can refer to
                // the surrounding code. The comparator places the new annotation in alphabetical
                // order among the existing ones, by simple name.
                cd = JavaTemplate.builder(template.toString())
                        .contextSensitive()
                        .imports(EJJR_FQN, ISOLATION_FQN)
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx,
                                "spring-batch-core-6.0.+", "spring-batch-infrastructure-6.0.+",
                                "spring-beans-6", "spring-core-5", "spring-tx-6"))
                        .build()
                        .apply(updateCursor(cd), cd.getCoordinates().addAnnotation(Comparator.comparing(
                                J.Annotation::getSimpleName)), templateArgs.toArray());

                // Removal runs after the template has copied the values. The LinkedHashSet keeps
                // source order and removes each attribute only once.
                for (String attribute : attributesToRemove) {
                    cd = (J.ClassDeclaration) new RemoveAnnotationAttribute(EBP_FQN, attribute)
                            .getVisitor()
                            .visitNonNull(cd, ctx, getCursor().getParentOrThrow());
                }

                return cd;
            }
        });
    }

    /**
     * Returns the attribute name of an annotation argument that is a named assignment ({@code name = value}),
     * or {@code null} for positional (value) arguments.
     */
    private static @Nullable String attributeName(Expression argument) {
        // Only a plain identifier on the left counts as a name. Any other form is treated as
        // unnamed.
        if (argument instanceof J.Assignment) {
            Expression variable = ((J.Assignment) argument).getVariable();
            if (variable instanceof J.Identifier) {
                return ((J.Identifier) variable).getSimpleName();
            }
        }
        return null;
    }

    /**
     * Spring Batch 5 `@EnableBatchProcessing` expressed `isolationLevelForCreate` as a string constant like
     * {@code ISOLATION_DEFAULT}. `@EnableJdbcJobRepository` uses the `Isolation` enum: returns the enum constant
     * name (e.g. {@code DEFAULT}) for such a literal, or {@code null} when the value is not a recognized literal.
     */
    private static @Nullable String isolationEnumConstant(Expression value) {
        if (value instanceof J.Literal) {
            Object literal = ((J.Literal) value).getValue();
            // For example, "ISOLATION_READ_COMMITTED" yields "READ_COMMITTED". A string without
            // the prefix, or a non-literal value, yields null.
            if (literal instanceof String && ((String) literal).startsWith("ISOLATION_")) {
                return ((String) literal).substring("ISOLATION_".length());
            }
        }
        return null;
    }

}
