/*
 * Rewrites null comparisons on Optional constructor parameters, and on the fields that share their
 * names, inside @ConfigurationProperties classes, then schedules constant-branch cleanup. The
 * outer iso visitor selects annotated classes and gathers the target variable types. A separate
 * NullCheckRewriter, given that set, walks the whole class and swaps each matching comparison for
 * a boolean literal. The cleanup visitor is queued only when the rewriter changed the class.
 */
package io.moderne.java.spring.boot4;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.staticanalysis.SimplifyConstantIfBranchExecution;

/**
 * Spring Boot 4.1 introduced a change to how constructor-bound
 * {@code @ConfigurationProperties} classes handle {@code Optional<T>} parameters: when the
 * underlying property is absent, the constructor parameter is now bound to
 * {@code Optional.empty()} instead of {@code null}. Code that previously guarded against
 * {@code null} for {@code Optional} parameters can be simplified.
 * <p>
 * This recipe finds classes annotated with {@code @ConfigurationProperties}, collects
 * their {@code java.util.Optional}-typed constructor parameters from
 * constructors that are annotated with {@code @ConstructorBinding} (or the sole
 * constructor of the class) and the same-named {@code Optional} fields of the class, and
 * rewrites references to those variables (either bare identifiers or field accesses such
 * as {@code this.name}) that are compared against
 * {@code null} with {@code ==} / {@code !=} to the constant they will always evaluate
 * to: {@code true} for {@code !=}, {@code false} for {@code ==}. The dead branches
 * are then removed by {@link SimplifyConstantIfBranchExecution}.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class SimplifyOptionalConfigurationPropertiesNullChecks extends Recipe {

    private static final String CONFIGURATION_PROPERTIES_FQN =
            "org.springframework.boot.context.properties.ConfigurationProperties";
    private static final String CONSTRUCTOR_BINDING_FQN =
            "org.springframework.boot.context.properties.bind.ConstructorBinding";
    private static final String OPTIONAL_FQN = "java.util.Optional";

    /**
     * Both matchers compare annotations by fully qualified type, so they depend on type
     * attribution rather than on the simple annotation name.
     */
    private static final AnnotationMatcher CONFIG_PROPS_MATCHER = new AnnotationMatcher("@" + CONFIGURATION_PROPERTIES_FQN);
    private static final AnnotationMatcher CONSTRUCTOR_BINDING_MATCHER = new AnnotationMatcher("@" + CONSTRUCTOR_BINDING_FQN);

    String displayName = "Simplify null checks on `Optional` `@ConfigurationProperties` parameters";

    String description = "Spring Boot 4.1 changes constructor-bound `@ConfigurationProperties` so that " +
               "`Optional<T>` parameters bind to `Optional.empty()` rather than `null`. " +
               "This recipe replaces `== null` / `!= null` checks against such parameters " +
               "(or same-named `Optional` fields in the binding constructor's class) with the constant " +
               "they will always evaluate to, then runs " +
               "`SimplifyConstantIfBranchExecution` to remove the dead branches.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesType<>(CONFIGURATION_PROPERTIES_FQN, false), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Classes without the annotation are still descended into, so an annotated nested
                // class is reached through super.
                if (!hasConfigurationPropertiesAnnotation(classDecl)) {
                    return super.visitClassDeclaration(classDecl, ctx);
                }
                Set<JavaType.Variable> optionalVariables = collectOptionalConstructorParameters(classDecl);
                if (optionalVariables.isEmpty()) {
                    return super.visitClassDeclaration(classDecl, ctx);
                }
                // Passing the parent cursor lets the rewriter see the class in its real position.
                // The result is returned without calling super, so this visitor does not descend
                // into the class any further.
                J.ClassDeclaration rewritten = (J.ClassDeclaration) new NullCheckRewriter(optionalVariables)
                        .visit(classDecl, ctx, getCursor().getParentOrThrow());
                // The rewriter returns the same instance when it replaced nothing, so this
                // identity check keeps cleanup from being queued for unchanged classes.
                if (rewritten != classDecl) {
                    doAfterVisit(new SimplifyConstantIfBranchExecution().getVisitor());
                }
                return rewritten;
            }

            private boolean hasConfigurationPropertiesAnnotation(J.ClassDeclaration cd) {
                for (J.Annotation annotation : cd.getLeadingAnnotations()) {
                    if (CONFIG_PROPS_MATCHER.matches(annotation)) {
                        return true;
                    }
                }
                return false;
            }

            // Scans only constructors declared directly in the class body. With one constructor,
            // it qualifies without @ConstructorBinding; with two, only an annotated one
            // contributes its parameters; with none, the result is empty.
            private Set<JavaType.Variable> collectOptionalConstructorParameters(J.ClassDeclaration cd) {
                List<J.MethodDeclaration> constructors = new ArrayList<>();
                for (Statement stmt : cd.getBody().getStatements()) {
                    if (stmt instanceof J.MethodDeclaration && ((J.MethodDeclaration) stmt).isConstructor()) {
                        constructors.add((J.MethodDeclaration) stmt);
                    }
                }
                Set<JavaType.Variable> variables = new HashSet<>();
                for (J.MethodDeclaration constructor : constructors) {
                    if (!isConstructorBindingCandidate(constructor, constructors.size() == 1)) {
                        continue;
                    }
                    for (Statement parameter : constructor.getParameters()) {
                        // Entries that are not variable declarations, such as the empty element of
                        // a parameterless constructor, are skipped.
                        if (!(parameter instanceof J.VariableDeclarations)) {
                            continue;
                        }
                        J.VariableDeclarations vd = (J.VariableDeclarations) parameter;
                        if (!isOptionalType(vd.getType())) {
                            continue;
                        }
                        for (J.VariableDeclarations.NamedVariable nv : vd.getVariables()) {
                            // Parameters without an attributed type cannot be matched later by
                            // type, so they are left out.
                            if (nv.getVariableType() != null) {
                                variables.add(nv.getVariableType());
                            }
                        }
                    }
                }
                // Fields the parameters are stored in: same-named Optional fields of this class
                if (cd.getType() != null) {
                    // Fields are matched by name only, after all parameters are gathered. A
                    // parameter Optional<String> host adds an Optional field host, but not a
                    // String field host or an Optional field port.
                    for (JavaType.Variable field : cd.getType().getMembers()) {
                        if (isOptionalType(field.getType()) && variables.stream().anyMatch(v -> v.getName().equals(field.getName()))) {
                            variables.add(field);
                        }
                    }
                }
                return variables;
            }

            // An explicit @ConstructorBinding qualifies regardless of the constructor count;
            // otherwise only a sole constructor does.
            private boolean isConstructorBindingCandidate(J.MethodDeclaration constructor, boolean isSoleConstructor) {
                for (J.Annotation annotation : constructor.getLeadingAnnotations()) {
                    if (CONSTRUCTOR_BINDING_MATCHER.matches(annotation)) {
                        return true;
                    }
                }
                return isSoleConstructor;
            }

            private boolean isOptionalType(@Nullable JavaType type) {
                // A generic use such as Optional<String> is unwrapped to its raw type before the
                // class check; a raw Optional is checked directly.
                if (type instanceof JavaType.Parameterized) {
                    return TypeUtils.isOfClassType(((JavaType.Parameterized) type).getType(), OPTIONAL_FQN);
                }
                return TypeUtils.isOfClassType(type, OPTIONAL_FQN);
            }
        });
    }

    /**
     * A plain visitor rather than an iso one, because a binary expression is replaced by a
     * literal, which is a different tree type.
     */
    private static class NullCheckRewriter extends JavaVisitor<ExecutionContext> {
        private final Set<JavaType.Variable> targets;

        NullCheckRewriter(Set<JavaType.Variable> targets) {
            this.targets = targets;
        }

        @Override
        public J visitBinary(J.Binary binary, ExecutionContext ctx) {
            // Children are visited first so nested comparisons are already replaced when this one
            // is examined.
            J.Binary b = (J.Binary) super.visitBinary(binary, ctx);
            if (b.getOperator() != J.Binary.Type.Equal && b.getOperator() != J.Binary.Type.NotEqual) {
                return b;
            }
            // Both operand orders are tried, so host == null and null == host are both recognised.
            if (!matchesNullCheck(b.getLeft(), b.getRight()) &&
                !matchesNullCheck(b.getRight(), b.getLeft())) {
                return b;
            }
            // host != null becomes true and host == null becomes false. The cursor is updated to
            // the already-visited binary before the template replaces it.
            String literal = b.getOperator() == J.Binary.Type.NotEqual ? "true" : "false";
            return JavaTemplate.apply(literal, updateCursor(b), b.getCoordinates().replace());
        }

        private boolean matchesNullCheck(Expression nameSide, Expression nullSide) {
            // Only the null literal qualifies; any other literal or expression on this side
            // rejects the pair.
            if (!(nullSide instanceof J.Literal) || ((J.Literal) nullSide).getValue() != null) {
                return false;
            }
            JavaType.Variable variable = variable(nameSide);
            // Targets are compared with TypeUtils.isOfType, so an identifier resolving to a
            // collected parameter or field matches.
            return variable != null && targets.stream().anyMatch(target -> TypeUtils.isOfType(target, variable));
        }

        /**
         * Resolves a bare identifier, or the name part of a field access such as this.host, to its
         * variable type. Method calls and other expressions give null and are never rewritten.
         */
        private static JavaType.@Nullable Variable variable(Expression expr) {
            if (expr instanceof J.Identifier) {
                return ((J.Identifier) expr).getFieldType();
            }
            if (expr instanceof J.FieldAccess) {
                return ((J.FieldAccess) expr).getName().getFieldType();
            }
            return null;
        }
    }
}
