/*
 * Strips Kotlin's nullable marker from type arguments of HttpEntity and of types assignable to it.
 * This covers both written parameterized types and the explicit type arguments of calls whose
 * return type is such a type. Each visit method lets the superclass visit children first, then
 * checks the type, then passes the argument list to stripNullable. That helper unwraps each
 * J.NullableType into its inner type tree. Sources are visited only when the UsesType precondition
 * finds HttpEntity.
 */
package io.moderne.java.spring.framework7;

import java.util.List;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JContainer;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.kotlin.KotlinVisitor;

public class RemoveNullabilityFromSpringHttpEntityTypeArguments extends Recipe {

    /**
     * The same name serves the precondition and every assignability check, so subtypes of
     * HttpEntity match as well.
     */
    private static final String HTTP_ENTITY = "org.springframework.http.HttpEntity";

    @Override
    public String getDisplayName() {
        return "Remove Kotlin nullability from Spring HTTP entity type arguments";
    }

    @Override
    public String getDescription() {
        return "Spring Framework 7 narrowed `HttpEntity<T>` (and its subtypes `ResponseEntity` and `RequestEntity`) to `<T : Any>`. " +
                "This recipe removes Kotlin's `?` nullable marker from the type argument of these types in declared parameterized types " +
                "and in explicit method-invocation type arguments, so Kotlin sources continue to compile.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesType<>(HTTP_ENTITY, true), new KotlinVisitor<ExecutionContext>() {
            @Override
            public J visitParameterizedType(J.ParameterizedType parameterizedType, ExecutionContext ctx) {
                J.ParameterizedType pt = (J.ParameterizedType) super.visitParameterizedType(parameterizedType, ctx);
                // Parameterized types not assignable to HttpEntity keep their nullable arguments.
                if (!TypeUtils.isAssignableTo(HTTP_ENTITY, pt.getType())) {
                    return pt;
                }
                return pt.withTypeParameters(stripNullable(pt.getTypeParameters()));
            }

            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);
                // Without a resolved method type the return type cannot be checked, so the call is
                // left alone.
                if (mi.getMethodType() == null) {
                    return mi;
                }
                JavaType returnType = mi.getMethodType().getReturnType();
                // The raw type is taken from a parameterized return, so a ResponseEntity<String?>
                // return is checked as ResponseEntity.
                JavaType rawReturn = returnType instanceof JavaType.Parameterized
                        ? ((JavaType.Parameterized) returnType).getType()
                        : returnType;
                if (!TypeUtils.isAssignableTo(HTTP_ENTITY, rawReturn)) {
                    return mi;
                }
                // Rebuilding through the padded container keeps its existing formatting while only
                // the elements are replaced.
                return mi.withTypeParameters(JContainer.withElementsNullable(
                        mi.getPadding().getTypeParameters(),
                        stripNullable(mi.getTypeParameters())));
            }
        });
    }

    /**
     * Non-nullable arguments pass through unchanged; a nullable one such as String? becomes
     * String, keeping the whitespace that stood before it.
     */
    private static List<Expression> stripNullable(List<Expression> args) {
        return ListUtils.map(args, e -> {
            if (!(e instanceof J.NullableType)) {
                return e;
            }
            J.NullableType nt = (J.NullableType) e;
            TypeTree inner = nt.getTypeTree();
            // The unwrapped type keeps the whitespace that preceded the nullable type
            return inner.withPrefix(nt.getPrefix());
        });
    }
}
