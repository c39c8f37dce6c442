/*
 * Runs only on Kotlin files and acts on an assignment only when its left side is a field access
 * whose name equals propertyName. For such an assignment it resolves the type of the access target
 * and searches that class and its superclass chain for the first method matching methodPattern. It
 * then replaces the whole assignment with a template-built call to that method, passing the
 * assigned value. Finally it attaches the found method's type to the new call. Assignments that
 * fail any check are returned untouched.
 */
package io.moderne.java.spring.kotlin;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.kotlin.KotlinTemplate;
import org.openrewrite.kotlin.KotlinVisitor;
import org.openrewrite.staticanalysis.kotlin.KotlinFileChecker;

/**
 * Rewrites Kotlin property-style assignments (`obj.prop = value`) to explicit setter
 * invocations (`obj.setProp(value)`) when the resolved setter matches a supplied pattern.
 * <p>
 * The setter is looked up on the assignment target's type and its supertypes, and the
 * replacement call is built with {@link org.openrewrite.kotlin.KotlinTemplate}.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class ReplaceKotlinPropertyAssignmentWithSetterCall extends Recipe {

    @Option(displayName = "Setter method pattern",
            description = "A MethodMatcher pattern identifying the Java setter to convert to. " +
                    "Kotlin property assignments whose resolved setter matches this pattern " +
                    "will be rewritten to an explicit `set...(value)` call.",
            example = "org.springframework.boot.web.servlet.AbstractFilterRegistrationBean setFilter(..)")
    String methodPattern;

    /**
     * This value is compared with the field access name by exact, case-sensitive string equality,
     * so `Filter` does not match `filter`.
     */
    @Option(displayName = "Property name",
            description = "The Kotlin synthetic-property name corresponding to the setter " +
                    "(e.g. `filter` for `setFilter`, `URL` for `setURL`, `isEnabled` for " +
                    "`setEnabled` paired with `isEnabled()`). Kotlin's naming rules preserve " +
                    "acronyms and the `is` prefix on boolean properties, so the property name " +
                    "is stated explicitly rather than derived.",
            example = "filter")
    String propertyName;

    String displayName = "Replace Kotlin property assignment with setter call";

    String description =
            "Rewrites a Kotlin property-style assignment (`obj.prop = value`) to an explicit " +
            "setter invocation (`obj.setProp(value)`). Use when a Java library adopts JSpecify " +
            "`@NullMarked` and a previously-`var` synthetic property is demoted to `val`: Kotlin " +
            "requires the getter's return type and the setter's parameter type to share the same " +
            "nullability, and once they diverge the assignment stops compiling.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The matcher is built once per visitor rather than per assignment, with override matching
        // turned on.
        MethodMatcher matcher = new MethodMatcher(methodPattern, true);
        String prop = propertyName;
        return Preconditions.check(
                new KotlinFileChecker<>(),
                new KotlinVisitor<ExecutionContext>() {
                    @Override
                    public J visitAssignment(J.Assignment assignment, ExecutionContext ctx) {
                        J.Assignment assign = (J.Assignment) super.visitAssignment(assignment, ctx);
                        // A bare name on the left side, such as `prop = value`, is not a
                        // J.FieldAccess and is left alone.
                        if (!(assign.getVariable() instanceof J.FieldAccess)) {
                            return assign;
                        }
                        J.FieldAccess fieldAccess = (J.FieldAccess) assign.getVariable();
                        if (!prop.equals(fieldAccess.getName().getSimpleName())) {
                            return assign;
                        }
                        // This yields null for primitives and other types that are not fully
                        // qualified classes, which stops the rewrite.
                        JavaType.FullyQualified targetType = TypeUtils.asFullyQualified(
                                fieldAccess.getTarget().getType());
                        if (targetType == null) {
                            return assign;
                        }
                        JavaType.Method setter = findMatchingMethod(targetType, matcher);
                        if (setter == null) {
                            return assign;
                        }
                        // For `bean.filter = f` with the matching setter setFilter, the template
                        // becomes `#{any()}.setFilter(#{any()})`, and filling it with `bean` and
                        // `f` gives `bean.setFilter(f)`; updateCursor positions the template at
                        // the current assignment before it is replaced.
                        J.MethodInvocation result = KotlinTemplate
                                .builder("#{any()}." + setter.getName() + "(#{any()})")
                                .build()
                                .apply(
                                        updateCursor(assign),
                                        assign.getCoordinates().replace(),
                                        fieldAccess.getTarget(),
                                        assign.getAssignment());
                        // The resolved setter type is attached to the new call so that type-aware
                        // matching can recognise it.
                        return typed(result, setter);
                    }
                });
    }

    /**
     * Sets the method type on both the invocation and its name identifier, so either one reports
     * the setter.
     */
    private static J.MethodInvocation typed(J.MethodInvocation invocation, JavaType.Method type) {
        return invocation.withMethodType(type).withName(invocation.getName().withType(type));
    }

    /**
     * Returns the first matching declared method, checking the given type before its superclasses.
     * Only getSupertype is followed, so methods declared only on interfaces are not found. Returns
     * null once the chain ends without a match.
     */
    private static JavaType.@Nullable Method findMatchingMethod(JavaType.FullyQualified type,
                                                                MethodMatcher matcher) {
        JavaType.@Nullable FullyQualified current = type;
        while (current != null) {
            for (JavaType.Method m : current.getMethods()) {
                if (matcher.matches(m)) {
                    return m;
                }
            }
            // When there is no further supertype this becomes null, which ends the loop.
            current = current.getSupertype();
        }
        return null;
    }
}
