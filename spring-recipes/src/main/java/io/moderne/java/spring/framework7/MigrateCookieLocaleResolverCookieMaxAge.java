/*
 * Rewrites calls to the Integer-taking setCookieMaxAge on CookieLocaleResolver so that the seconds
 * argument is wrapped in Duration.ofSeconds. The precondition skips sources that never call the
 * matched method. The visitor visits children first and then checks each invocation. It leaves the
 * call alone when the argument is already a Duration.ofSeconds call, and otherwise rebuilds the
 * whole call from a template, keeping the receiver when there is one. The template is parsed
 * against bundled Spring and servlet classpath resources so the replacement carries type
 * information.
 */
package io.moderne.java.spring.framework7;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;

/**
 * Migrate {@code CookieLocaleResolver#setCookieMaxAge(Integer)} to the {@code Duration} overload.
 * <p>
 * <strong>Rationale:</strong> Spring Framework 6.0 deprecated {@code CookieLocaleResolver#setCookieMaxAge(Integer)}.
 * Spring Framework 7.0 removed the {@code Integer seconds} overload, leaving only the {@code Duration} overload.
 * <p>
 * <strong>Source migration:</strong> This recipe wraps the seconds argument in {@code Duration.ofSeconds(..)}.
 */
public class MigrateCookieLocaleResolverCookieMaxAge extends Recipe {

    private static final String COOKIE_LOCALE_RESOLVER = "org.springframework.web.servlet.i18n.CookieLocaleResolver";
    private static final MethodMatcher SET_COOKIE_MAX_AGE = new MethodMatcher(COOKIE_LOCALE_RESOLVER + " setCookieMaxAge(java.lang.Integer)");
    /**
     * The "(..)" pattern accepts any argument list, so every Duration.ofSeconds call counts as
     * already migrated.
     */
    private static final MethodMatcher DURATION_OF_SECONDS = new MethodMatcher("java.time.Duration ofSeconds(..)");

    @Override
    public String getDisplayName() {
        return "Migrate `CookieLocaleResolver#setCookieMaxAge(Integer)` to `Duration`";
    }

    @Override
    public String getDescription() {
        return "`CookieLocaleResolver#setCookieMaxAge(Integer)` was deprecated in Spring Framework 6.0 and removed " +
               "in Spring Framework 7.0, leaving only the `Duration` overload. This recipe wraps the seconds " +
               "argument in `Duration.ofSeconds(..)`.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesMethod<>(SET_COOKIE_MAX_AGE), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation m = super.visitMethodInvocation(method, ctx);
                if (!SET_COOKIE_MAX_AGE.matches(m)) {
                    return m;
                }

                Expression seconds = m.getArguments().get(0);
                // A call whose argument is already a Duration.ofSeconds call is left as is, so an
                // argument is never wrapped twice.
                if (DURATION_OF_SECONDS.matches(seconds)) {
                    return m;
                }

                // The template's imports(...) only helps parse the template snippet; this call is
                // what asks for the import in the edited source.
                maybeAddImport("java.time.Duration");

                // An unqualified call, such as one made from a subclass, has no receiver to pass
                // in, so its template is parsed in the surrounding context to resolve the
                // inherited method; a qualified call passes its receiver as the first placeholder
                // instead.
                JavaTemplate.Builder template = m.getSelect() == null ?
                        JavaTemplate.builder("setCookieMaxAge(Duration.ofSeconds(#{any(java.lang.Integer)}))").contextSensitive() :
                        JavaTemplate.builder("#{any(" + COOKIE_LOCALE_RESOLVER + ")}.setCookieMaxAge(Duration.ofSeconds(#{any(java.lang.Integer)}))");

                // Parameter order must follow placeholder order: `resolver.setCookieMaxAge(3600)`
                // supplies {resolver, 3600} and becomes
                // `resolver.setCookieMaxAge(Duration.ofSeconds(3600))`.
                Object[] parameters = m.getSelect() == null ? new Object[]{seconds} : new Object[]{m.getSelect(), seconds};

                // updateCursor(m) points the cursor at the already visited invocation, so the
                // replacement is applied to m rather than to the original node.
                return template.imports("java.time.Duration")
                        .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx,
                                        "spring-webmvc-6.2",
                                        "spring-context-6.2",
                                        "spring-web-6.2",
                                        "jakarta.servlet-api"))
                        .build()
                        .apply(updateCursor(m), m.getCoordinates().replace(), parameters);
            }
        });
    }
}
