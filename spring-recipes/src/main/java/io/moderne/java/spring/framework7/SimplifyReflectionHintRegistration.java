/*
 * Drops deprecated MemberCategory arguments from ReflectionHints.registerType(Class,
 * MemberCategory...) calls. The class argument and any category in the kept set stay. The visitor
 * runs only when the source uses MemberCategory. For each matching call with more than one
 * argument, it filters the arguments and puts the original leading whitespace back on the first
 * remaining one. When only the class argument is left, it also asks to remove the MemberCategory
 * import. Which arguments are dropped is decided by two private helpers that read each constant's
 * simple name.
 */
package io.moderne.java.spring.framework7;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.TypeUtils;

public class SimplifyReflectionHintRegistration extends Recipe {

    private static final String MEMBER_CATEGORY = "org.springframework.aot.hint.MemberCategory";

    /**
     * Names of the categories that are kept; any other MemberCategory constant referenced by name
     * counts as deprecated and is removed.
     */
    private static final Set<String> NON_DEPRECATED_MEMBER_CATEGORIES = new HashSet<>(Arrays.asList(
            "INVOKE_PUBLIC_FIELDS",
            "INVOKE_DECLARED_FIELDS",
            "INVOKE_PUBLIC_CONSTRUCTORS",
            "INVOKE_DECLARED_CONSTRUCTORS",
            "INVOKE_PUBLIC_METHODS",
            "INVOKE_DECLARED_METHODS",
            "ACCESS_PUBLIC_FIELDS",
            "ACCESS_DECLARED_FIELDS",
            "UNSAFE_ALLOCATED"
    ));

    @Override
    public String getDisplayName() {
        return "Simplify reflection hint registrations for Spring Framework 7.0";
    }

    @Override
    public String getDescription() {
        return "Removes deprecated `MemberCategory` arguments from `registerType()` calls on `ReflectionHints`. " +
                "In Spring Framework 7.0, registering a reflection hint for a type now implies methods, constructors, and fields introspection. " +
                "All `MemberCategory` values except `INVOKE_*`, `ACCESS_*` and `UNSAFE_ALLOCATED` have been deprecated. This recipe removes those deprecated arguments, " +
                "simplifying code like `hints.reflection().registerType(MyType.class, MemberCategory.DECLARED_FIELDS)` " +
                "to `hints.reflection().registerType(MyType.class)`.";
    }

    /**
     * Matches the varargs overload that takes a Class first and MemberCategory values after it.
     */
    private static final MethodMatcher REGISTER_TYPE_MATCHER = new MethodMatcher(
            "org.springframework.aot.hint.ReflectionHints registerType(java.lang.Class, org.springframework.aot.hint.MemberCategory[])");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new UsesType<>(MEMBER_CATEGORY, false),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                        if (REGISTER_TYPE_MATCHER.matches(mi)) {
                            List<Expression> arguments = mi.getArguments();
                            // Only calls that pass at least one MemberCategory
                            if (arguments.size() > 1) {
                                // The first argument is the Class, which is never typed as
                                // MemberCategory. It therefore survives filtering, stays first,
                                // and gets this prefix back.
                                Space firstArgumentPrefix = arguments.get(0).getPrefix();
                                List<Expression> filteredArgs =
                                        ListUtils.filter(arguments, arg -> !isDeprecatedMemberCategory(arg));

                                // An unchanged size means no argument was deprecated, so the call
                                // is returned as visited.
                                if (filteredArgs.size() != arguments.size()) {
                                    filteredArgs = ListUtils.mapFirst(filteredArgs, firstArg ->
                                            firstArg.withPrefix(firstArgumentPrefix));
                                    // A size of 1 means only the class argument remains, so
                                    // registerType(A.class, DECLARED_FIELDS) becomes
                                    // registerType(A.class). maybeRemoveImport drops the import
                                    // only if nothing else still uses it.
                                    if (filteredArgs.size() == 1) {
                                        // Removed all MemberCategory arguments, need to remove import
                                        maybeRemoveImport(MEMBER_CATEGORY);
                                    }
                                    return mi.withArguments(filteredArgs);
                                }
                            }
                        }
                        return mi;
                    }

                    // True only for an expression typed as MemberCategory whose name can be read
                    // and lies outside the kept set. For example, MemberCategory.DECLARED_FIELDS
                    // gives true and MemberCategory.INVOKE_PUBLIC_METHODS gives false. A call that
                    // returns a category has no readable name and is kept.
                    private boolean isDeprecatedMemberCategory(Expression expr) {
                        if (TypeUtils.isOfClassType(expr.getType(), MEMBER_CATEGORY)) {
                            String fieldName = getFieldAccessName(expr);
                            return fieldName != null && !NON_DEPRECATED_MEMBER_CATEGORIES.contains(fieldName);
                        }
                        return false;
                    }

                    // Returns the simple name of a qualified reference such as
                    // MemberCategory.PUBLIC_FIELDS. Any expression kind not handled below yields
                    // null.
                    private @Nullable String getFieldAccessName(Expression expr) {
                        if (expr instanceof J.FieldAccess) {
                            return ((J.FieldAccess) expr).getSimpleName();
                        }
                        // Handle static imports like `DECLARED_FIELDS` without qualifier
                        if (expr instanceof J.Identifier) {
                            return ((J.Identifier) expr).getSimpleName();
                        }
                        return null;
                    }
                });
    }
}
