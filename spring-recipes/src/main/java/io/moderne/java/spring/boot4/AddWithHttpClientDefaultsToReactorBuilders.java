package io.moderne.java.spring.boot4;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;

/**
 * As of Spring Boot 4.1, {@code ClientHttpRequestFactoryBuilder.reactor()} and
 * {@code ClientHttpConnectorBuilder.reactor()} no longer apply
 * {@code proxyWithSystemProperties()} by default. Callers who depended on
 * the previous default must now opt-in by appending {@code withHttpClientDefaults()}.
 * <p>
 * This recipe inserts the opt-in directly after {@code reactor()} on either
 * builder type, unless the chain already calls {@code withHttpClientDefaults()}
 * or {@code proxyWithSystemProperties()}.
 * <p>
 * Precondition-gated: the visitor body is guarded by
 * {@link Preconditions#check(org.openrewrite.TreeVisitor, org.openrewrite.TreeVisitor)}
 * against two {@link UsesType} markers so the expensive AST walk is skipped
 * on any source file that does not reference either builder type.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class AddWithHttpClientDefaultsToReactorBuilders extends Recipe {

    private static final String CONNECTOR_BUILDER_FQN = "org.springframework.boot.http.client.reactive.ClientHttpConnectorBuilder";
    private static final String REQUEST_FACTORY_BUILDER_FQN = "org.springframework.boot.http.client.ClientHttpRequestFactoryBuilder";

    private static final MethodMatcher CONNECTOR_REACTOR =
            new MethodMatcher(CONNECTOR_BUILDER_FQN + " reactor()");
    private static final MethodMatcher REQUEST_FACTORY_REACTOR =
            new MethodMatcher(REQUEST_FACTORY_BUILDER_FQN + " reactor()");

    /**
     * Opt-in calls are recognised by simple name alone, whatever their arguments or declaring
     * type.
     */
    private static final String WITH_HTTP_CLIENT_DEFAULTS = "withHttpClientDefaults";
    private static final String PROXY_WITH_SYSTEM_PROPERTIES = "proxyWithSystemProperties";

    String displayName = "Preserve system-proxy defaults on Reactor HTTP client builders";

    String description = "Spring Boot 4.1 no longer applies `proxyWithSystemProperties()` by default on " +
            "`ReactorClientHttpRequestFactoryBuilder` and `ReactorClientHttpConnectorBuilder`. This " +
            "recipe appends `.withHttpClientDefaults()` to chains starting at " +
            "`ClientHttpRequestFactoryBuilder.reactor()` or `ClientHttpConnectorBuilder.reactor()` to " +
            "restore the previous behavior. Chains that already call `withHttpClientDefaults(..)` or " +
            "`proxyWithSystemProperties(..)` are left untouched.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Either builder type being referenced is enough to run the visitor.
        return Preconditions.check(
                Preconditions.or(
                        new UsesType<>(CONNECTOR_BUILDER_FQN, false),
                        new UsesType<>(REQUEST_FACTORY_BUILDER_FQN, false)
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(
                            J.MethodInvocation method,
                            ExecutionContext ctx) {
                        // Children are visited first, so a reactor() call nested in an argument is
                        // handled before its enclosing call.
                        J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                        boolean isReactorOnTarget =
                                CONNECTOR_REACTOR.matches(mi) ||
                                REQUEST_FACTORY_REACTOR.matches(mi);
                        if (!isReactorOnTarget) {
                            return mi;
                        }

                        // Walk up the parent chain to determine whether any
                        // enclosing method invocation already calls
                        // withHttpClientDefaults or proxyWithSystemProperties.
                        // If so, this chain is opted in (or opted out) already.
                        if (chainAlreadyOptedIn(getCursor())) {
                            return mi;
                        }

                        // The template is type-attributed against the two stubs below rather than
                        // real Spring Boot jars.
                        JavaParser.Builder<?, ?> parser = JavaParser.fromJavaVersion()
                                .dependsOn(REACTOR_CLIENT_HTTP_CONNECTOR_BUILDER_STUB,
                                          REACTOR_CLIENT_HTTP_REQUEST_FACTORY_BUILDER_STUB);

                        // For example, `ClientHttpConnectorBuilder.reactor().build()` becomes
                        // `ClientHttpConnectorBuilder.reactor().withHttpClientDefaults().build()`.
                        // The original call becomes the select of the new invocation.
                        return JavaTemplate
                                .builder("#{any()}." + WITH_HTTP_CLIENT_DEFAULTS + "()")
                                .javaParser(parser)
                                .build()
                                .apply(updateCursor(mi), mi.getCoordinates().replace(), mi);
                    }

                    /**
                     * Returns true iff an enclosing method invocation in the
                     * same select chain as the cursor's value is named
                     * {@code withHttpClientDefaults} or
                     * {@code proxyWithSystemProperties}.
                     */
                    private boolean chainAlreadyOptedIn(Cursor cursor) {
                        // The cursor still holds the original invocation instance, and the
                        // unmodified parents above it reference that same instance as their
                        // select.
                        Object child = cursor.getValue();
                        // Skips non-tree cursor entries, such as padding wrappers, to reach the
                        // next enclosing tree element.
                        Cursor parent = cursor.dropParentUntil(v -> v instanceof J);
                        while (parent != null && parent.getValue() instanceof J.MethodInvocation) {
                            J.MethodInvocation parentInvocation = parent.getValue();
                            // Compared by identity. When reactor() is an argument rather than the
                            // receiver, as in `use(reactor()).withHttpClientDefaults()`, the
                            // opt-in does not apply to it.
                            if (parentInvocation.getSelect() != child) {
                                // `child` is not the select() of this parent
                                // method call, so the opt-in call would be on
                                // an unrelated branch -- stop walking.
                                return false;
                            }
                            String name = parentInvocation.getSimpleName();
                            if (WITH_HTTP_CLIENT_DEFAULTS.equals(name) ||
                                    PROXY_WITH_SYSTEM_PROPERTIES.equals(name)) {
                                return true;
                            }
                            // Moves one link up the chain. In
                            // `reactor().a().proxyWithSystemProperties()` the opt-in is found on
                            // the second step.
                            child = parentInvocation;
                            parent = parent.dropParentUntil(v -> v instanceof J);
                        }
                        return false;
                    }
                });
    }

    // Compile-only stub for ReactorClientHttpConnectorBuilder. Public minimal
    // API: the static reactor() factory and the withHttpClientDefaults() opt-in.
    private static final String REACTOR_CLIENT_HTTP_CONNECTOR_BUILDER_STUB =
            "package org.springframework.boot.http.client.reactive;\n" +
            "public final class ReactorClientHttpConnectorBuilder {\n" +
            "    public static ReactorClientHttpConnectorBuilder reactor() { return new ReactorClientHttpConnectorBuilder(); }\n" +
            "    public ReactorClientHttpConnectorBuilder withHttpClientDefaults() { return this; }\n" +
            "}\n";

    // Compile-only stub for ReactorClientHttpRequestFactoryBuilder.
    private static final String REACTOR_CLIENT_HTTP_REQUEST_FACTORY_BUILDER_STUB =
            "package org.springframework.boot.http.client;\n" +
            "public final class ReactorClientHttpRequestFactoryBuilder {\n" +
            "    public static ReactorClientHttpRequestFactoryBuilder reactor() { return new ReactorClientHttpRequestFactoryBuilder(); }\n" +
            "    public ReactorClientHttpRequestFactoryBuilder withHttpClientDefaults() { return this; }\n" +
            "}\n";
}
