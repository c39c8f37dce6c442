/*
 * Replaces calls to RedisCacheConfiguration.getTtl() with a chain through
 * getTtlFunction().getTimeToLive(null, null), keeping the original receiver expression; sources
 * that never call getTtl() are skipped by the precondition.
 */
package io.moderne.java.spring.boot4;

import lombok.Getter;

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

public class ReplaceRedisCacheConfigurationGetTtl extends Recipe {

    private static final String CONFIG_FQN = "org.springframework.data.redis.cache.RedisCacheConfiguration";
    private static final MethodMatcher GET_TTL = new MethodMatcher(CONFIG_FQN + " getTtl()");

    @Getter
    final String displayName = "Replace removed `RedisCacheConfiguration.getTtl()`";

    @Getter
    final String description = "Spring Data Redis 4.0 removes `RedisCacheConfiguration.getTtl()`. " +
               "Replaces calls with `getTtlFunction().getTimeToLive(null, null)`, " +
               "which returns the same `Duration`.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesMethod<>(GET_TTL), new JavaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);
                // Calls without an explicit receiver, such as an unqualified getTtl() inside a
                // subclass, are left unchanged because the template needs a receiver to
                // substitute.
                if (GET_TTL.matches(mi) && mi.getSelect() != null) {
                    // The receiver fills the typed placeholder, and the template is attributed
                    // against the spring-data-redis-3.5 classpath resource, so a.getTtl() becomes
                    // a.getTtlFunction().getTimeToLive(null, null).
                    return JavaTemplate.builder("#{any(" + CONFIG_FQN + ")}.getTtlFunction().getTimeToLive(null, null)")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "spring-data-redis-3.5"))
                            .build()
                            .apply(getCursor(), mi.getCoordinates().replace(), mi.getSelect());
                }
                return mi;
            }
        });
    }
}
