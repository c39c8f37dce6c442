/*
 * Replaces each no-argument `new RestTemplate()` with `RestClient.create()` and adds the
 * `RestClient` import. The matcher picks out the constructor call. The cursor then decides between
 * two templates: Kotlin sources are rewritten with a Kotlin template and all other sources with a
 * Java template. Both templates parse against a spring-web classpath so that the inserted call is
 * typed.
 */
package io.moderne.java.spring.boot3;

import lombok.Getter;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.J;
import org.openrewrite.kotlin.KotlinParser;
import org.openrewrite.kotlin.KotlinTemplate;
import org.openrewrite.kotlin.tree.K;

@Value
public final class MigrateToRestClientConstructor extends Recipe {

    /**
     * The empty parameter list matches only the no-argument constructor, so `RestTemplate`
     * constructions that pass a request factory or converters are left unchanged.
     */
    private static final MethodMatcher REST_TEMPLATE_CTOR =
        new MethodMatcher("org.springframework.web.client.RestTemplate <constructor>()");
    private static final String REST_CLIENT = "org.springframework.web.client.RestClient";
    /**
     * Classpath resource pattern given to the template parsers so that `RestClient` resolves while
     * the replacement snippet is compiled.
     */
    private static final String CP_SPRING_WEB = "spring-web-6.2.+";

    @Getter
    final String displayName = "Migrate `RestTemplate` constructor calls to `RestClient.create()`";

    @Getter
    final String description = "Migrates Spring's `RestTemplate` constructor invocations to the modern " +
        "`RestClient` API `create()` introduced in Spring Framework 6.1. `RestClient` provides a fluent, " +
        "synchronous API that is the recommended approach.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaVisitor<ExecutionContext>() {

            @Override
            public J visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                if (REST_TEMPLATE_CTOR.matches(newClass)) {
                    maybeAddImport(REST_CLIENT);
                    // A Kotlin compilation unit above the cursor means the expression sits in a
                    // Kotlin file, where a Java template would produce the wrong tree type.
                    if (getCursor().firstEnclosing(K.CompilationUnit.class) != null) {
                        return KotlinTemplate.builder("RestClient.create()")
                                .parser(KotlinParser.builder()
                                        .classpathFromResources(ctx, CP_SPRING_WEB))
                                .imports(REST_CLIENT)
                                .build()
                                .apply(updateCursor(newClass), newClass.getCoordinates().replace());
                    }
                    // Context-sensitive parsing compiles the snippet inside its surrounding code,
                    // so the replacement is typed against the enclosing scope.
                    return JavaTemplate.builder("RestClient.create()")
                            .contextSensitive()
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, CP_SPRING_WEB))
                            .imports(REST_CLIENT)
                            .build()
                            .apply(updateCursor(newClass), newClass.getCoordinates().replace());
                }
                // Only non-matching expressions descend further, so `new` expressions nested in
                // their arguments are still visited.
                return super.visitNewClass(newClass, ctx);
            }
        };
    }
}
