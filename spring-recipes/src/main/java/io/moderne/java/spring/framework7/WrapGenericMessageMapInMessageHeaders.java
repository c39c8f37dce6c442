/*
 * In Kotlin sources, wraps the second argument of a two-argument GenericMessage constructor call
 * in MessageHeaders(...). This happens only when that argument is a Java or Kotlin Map and is not
 * already a MessageHeaders. The visitor runs only where GenericMessage is used and visits children
 * first. It replaces just the map argument through a Kotlin template parsed against the
 * spring-messaging-6 classpath resources, and adds the MessageHeaders import where needed.
 */
package io.moderne.java.spring.framework7;

import java.util.List;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.kotlin.KotlinParser;
import org.openrewrite.kotlin.KotlinTemplate;
import org.openrewrite.kotlin.KotlinVisitor;

public class WrapGenericMessageMapInMessageHeaders extends Recipe {

    private static final String GENERIC_MESSAGE = "org.springframework.messaging.support.GenericMessage";
    private static final String MESSAGE_HEADERS = "org.springframework.messaging.MessageHeaders";

    @Override
    public String getDisplayName() {
        return "Wrap `GenericMessage` map argument in `MessageHeaders`";
    }

    @Override
    public String getDescription() {
        return "Wraps the `Map` argument in `GenericMessage` constructors in Kotlin sources with " +
                "`MessageHeaders(map)` to explicitly use the `MessageHeaders` overload. " +
                "This resolves Kotlin overload resolution ambiguity between the `Map` and " +
                "`MessageHeaders` constructor overloads.";
    }

    /**
     * Matches every GenericMessage constructor whatever its arguments; the argument count is
     * checked separately.
     */
    private static final MethodMatcher GENERIC_MESSAGE_CONSTRUCTOR =
            new MethodMatcher(GENERIC_MESSAGE + " <constructor>(..)");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new UsesType<>(GENERIC_MESSAGE, false),
                new KotlinVisitor<ExecutionContext>() {
                    @Override
                    public J visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                        J.NewClass nc = (J.NewClass) super.visitNewClass(newClass, ctx);

                        if (!GENERIC_MESSAGE_CONSTRUCTOR.matches(nc)) {
                            return nc;
                        }

                        List<Expression> args = nc.getArguments();
                        // Only the payload-plus-headers form is handled; calls with one argument
                        // or any other count are left alone.
                        if (args.size() != 2) {
                            return nc;
                        }

                        Expression mapArg = args.get(1);
                        JavaType argType = mapArg.getType();

                        // The argument already selects the MessageHeaders overload, and wrapping
                        // it again would nest MessageHeaders inside MessageHeaders.
                        if (TypeUtils.isOfClassType(argType, MESSAGE_HEADERS)) {
                            return nc;
                        }

                        // Only handle Map-typed arguments
                        if (!TypeUtils.isAssignableTo("java.util.Map", argType) && !TypeUtils.isAssignableTo("kotlin.collections.Map", argType)) {
                            return nc;
                        }

                        // The import is queued before the template runs and is added only if it is
                        // not already present.
                        maybeAddImport(MESSAGE_HEADERS);

                        // The placeholder receives the original map expression, so an argument
                        // hdrs becomes MessageHeaders(hdrs) in place while the payload and the
                        // rest of the call stay untouched.
                        return KotlinTemplate.builder("MessageHeaders(#{any(java.util.Map)})")
                                .parser(KotlinParser.builder().classpathFromResources(ctx, "spring-messaging-6"))
                                .imports(MESSAGE_HEADERS)
                                .build()
                                .apply(updateCursor(nc), mapArg.getCoordinates().replace(), mapArg);
                    }
                });
    }
}
