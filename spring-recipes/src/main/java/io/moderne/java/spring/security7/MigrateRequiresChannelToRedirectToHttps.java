/*
 * Rewrites HttpSecurity.requiresChannel(...) calls into redirectToHttps(...). When the sole
 * argument is a lambda whose body is an anyRequest().requiresSecure() chain, that lambda is
 * replaced with Customizer.withDefaults(). Only sources that call requiresChannel are visited.
 * Each matching invocation is handled after its children: first it is renamed along with its type
 * attribution, then isAnyRequestRequiresSecure checks it for the lambda shape.
 */
package io.moderne.java.spring.security7;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

public class MigrateRequiresChannelToRedirectToHttps extends Recipe {

    /**
     * The (..) pattern matches any argument list, so calls with or without a customizer are all
     * renamed.
     */
    private static final MethodMatcher REQUIRES_CHANNEL =
            new MethodMatcher("org.springframework.security.config.annotation.web.builders.HttpSecurity requiresChannel(..)");

    @Override
    public String getDisplayName() {
        return "Migrate `requiresChannel()` to `redirectToHttps()`";
    }

    @Override
    public String getDescription() {
        return "In Spring Security 7.0, `HttpSecurity.requiresChannel()` is deprecated in favor of " +
                "`HttpSecurity.redirectToHttps()`. This recipe renames the method call and simplifies " +
                "`anyRequest().requiresSecure()` to `Customizer.withDefaults()`.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new UsesMethod<>(REQUIRES_CHANNEL),
                new JavaVisitor<>() {
                    @Override
                    public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // Children are visited first, so any nested invocations are already
                        // processed before this call is matched.
                        J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);

                        if (!REQUIRES_CHANNEL.matches(mi)) {
                            return mi;
                        }

                        // Rename method to redirectToHttps
                        JavaType.Method methodType = mi.getMethodType();
                        // The method type is null on unattributed calls; the rename then changes
                        // only the simple name.
                        if (methodType != null) {
                            methodType = methodType.withName("redirectToHttps");
                        }
                        // Both the identifier and the invocation carry the renamed type, keeping
                        // the attribution consistent with the new name.
                        mi = mi.withName(mi.getName().withSimpleName("redirectToHttps").withType(methodType))
                                .withMethodType(methodType);

                        // Simplify: .redirectToHttps(channel -> channel.anyRequest().requiresSecure())
                        // → .redirectToHttps(Customizer.withDefaults())
                        if (mi.getArguments().size() == 1 &&
                                mi.getArguments().get(0) instanceof J.Lambda) {
                            // Only a single lambda argument is inspected; a method reference or a
                            // customizer variable keeps its argument and only gets the new method
                            // name.
                            J.Lambda lambda = (J.Lambda) mi.getArguments().get(0);
                            // Other lambdas, such as channel ->
                            // channel.requestMatchers("/a").requiresSecure(), keep their body
                            // unchanged.
                            if (isAnyRequestRequiresSecure(lambda.getBody())) {
                                // The import is requested before the template replaces the
                                // arguments, so that Customizer is imported once the rewritten
                                // call references it.
                                maybeAddImport("org.springframework.security.config.Customizer");
                                // Replaces the whole argument list with Customizer.withDefaults(),
                                // resolved against the spring-security-config classpath resource;
                                // updateCursor anchors the template at the renamed mi.
                                return JavaTemplate.builder("Customizer.withDefaults()")
                                        .imports("org.springframework.security.config.Customizer")
                                        .javaParser(JavaParser.fromJavaVersion()
                                                .classpathFromResources(ctx, "spring-security-config-6.5.+"))
                                        .build()
                                        .apply(updateCursor(mi), mi.getCoordinates().replaceArguments());
                            }
                        }

                        return mi;
                    }

                    // Matches by simple names only: the body must be an invocation named
                    // requiresSecure whose receiver is an invocation named anyRequest, and neither
                    // the lambda parameter nor any types are checked. A block body such as channel
                    // -> { channel.anyRequest().requiresSecure(); } is a J.Block, so it yields
                    // false.
                    private boolean isAnyRequestRequiresSecure(J body) {
                        // Match: channel.anyRequest().requiresSecure()
                        if (body instanceof J.MethodInvocation) {
                            J.MethodInvocation outer = (J.MethodInvocation) body;
                            if ("requiresSecure".equals(outer.getSimpleName()) &&
                                    outer.getSelect() instanceof J.MethodInvocation) {
                                J.MethodInvocation inner = (J.MethodInvocation) outer.getSelect();
                                return "anyRequest".equals(inner.getSimpleName());
                            }
                        }
                        // Any other body shape, such as a chain ending in a call other than
                        // requiresSecure, leaves the lambda as it is.
                        return false;
                    }
                }
        );
    }
}
