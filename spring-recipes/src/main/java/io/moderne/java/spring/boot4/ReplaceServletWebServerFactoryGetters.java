/*
 * Inserts getSettings() between a servlet web server factory and any of a fixed set of getter
 * names, for factories in either the Boot 3 package or the relocated package. The visitor runs
 * only when a source uses a no-argument method of either factory type. It rewrites each matching
 * invocation after its children, keeping or omitting the receiver as the original call did.
 */
package io.moderne.java.spring.boot4;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.J;

public class ReplaceServletWebServerFactoryGetters extends Recipe {

    /**
     * The wildcard matches any no-argument method on the factory, so GETTERS does the narrowing to
     * the names that move onto the settings object.
     */
    private static final MethodMatcher BOOT_3_FACTORY = new MethodMatcher(
            "org.springframework.boot.web.servlet.server.AbstractServletWebServerFactory *()");
    private static final MethodMatcher RELOCATED_FACTORY = new MethodMatcher(
            "org.springframework.boot.web.server.servlet.AbstractServletWebServerFactory *()");

    private static final Set<String> GETTERS = new HashSet<>(Arrays.asList(
            "getCookieSameSiteSuppliers",
            "getDisplayName",
            "getDocumentRoot",
            "getInitParameters",
            "getJsp",
            "getLocaleCharsetMappings",
            "getMimeMappings",
            "getSession",
            "isRegisterDefaultServlet"));

    @Getter
    final String displayName = "Read servlet web server factory settings through `getSettings()`";

    @Getter
    final String description = "Spring Boot 4.0 moved the servlet web server factory getters onto " +
               "`ServletWebServerSettings`, reachable through `ConfigurableServletWebServerFactory.getSettings()`. " +
               "Calls such as `factory.getMimeMappings()` become `factory.getSettings().getMimeMappings()`. " +
               "The setters and `getContextPath()` remain on the factory, and are left alone.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(Preconditions.or(
                new UsesMethod<>(BOOT_3_FACTORY),
                new UsesMethod<>(RELOCATED_FACTORY)),
                new JavaVisitor<ExecutionContext>() {
                    @Override
                    public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);
                        // Both the name and the declaring type must match, so getMimeMappings() on
                        // an unrelated type, or getContextPath() on the factory, is returned
                        // unchanged.
                        if (!GETTERS.contains(mi.getSimpleName()) ||
                            (!BOOT_3_FACTORY.matches(mi) && !RELOCATED_FACTORY.matches(mi))) {
                            return mi;
                        }
                        // A bare call made inside a factory subclass becomes
                        // getSettings().getMimeMappings(), still with no receiver.
                        if (mi.getSelect() == null) {
                            return JavaTemplate.builder("getSettings()." + mi.getSimpleName() + "()")
                                    .build()
                                    .apply(getCursor(), mi.getCoordinates().replace());
                        }
                        // Otherwise the receiver fills the untyped placeholder, so
                        // factory.getJsp() becomes factory.getSettings().getJsp().
                        return JavaTemplate.builder("#{any()}.getSettings()." + mi.getSimpleName() + "()")
                                .build()
                                .apply(getCursor(), mi.getCoordinates().replace(), mi.getSelect());
                    }
                });
    }
}
