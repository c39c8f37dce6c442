/*
 * Rewrites uses of `AntPathRequestMatcher` in Java and Kotlin source trees into
 * `PathPatternRequestMatcher.withDefaults().matcher(...)` calls. One visitor runs only on sources
 * that reference the old type. It handles static `antMatcher` calls, method references to
 * `antMatcher(String)` and constructor calls. Each match swaps the imports and replaces the node
 * with a template. That template is parsed against a spring-security-web classpath, plus
 * spring-web where `HttpMethod` appears. Each node is checked for whether it sits inside a Kotlin
 * compilation unit, which picks the Kotlin or the Java template, and nodes that match no pattern
 * come back unchanged once their children are visited.
 */
package io.moderne.java.spring.security6;

import java.util.List;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.kotlin.KotlinParser;
import org.openrewrite.kotlin.KotlinTemplate;
import org.openrewrite.kotlin.tree.K;

public class MigrateAntPathRequestMatcher extends Recipe {
    private static final String ANT_PATH_REQUEST_MATCHER = "org.springframework.security.web.util.matcher.AntPathRequestMatcher";
    private static final String PATH_PATTERN_REQUEST_MATCHER = "org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher";

    /**
     * Classpath resource names handed to the template parsers, so the generated snippets can be
     * type-attributed against `PathPatternRequestMatcher`.
     */
    private static final String CP_SECURITY_WEB = "spring-security-web-6.5.+";
    private static final String CP_SPRING_WEB = "spring-web-6.2.+"; // Required for org.springframework.http.HttpMethod

    /**
     * Only these four signatures are rewritten. Any other overload or constructor of the old class
     * is left as it is.
     */
    private static final MethodMatcher ANT_MATCHER_STATIC = new MethodMatcher("org.springframework.security.web.util.matcher.AntPathRequestMatcher antMatcher(String)");
    private static final MethodMatcher ANT_MATCHER_STATIC_HTTP_METHOD = new MethodMatcher("org.springframework.security.web.util.matcher.AntPathRequestMatcher antMatcher(org.springframework.http.HttpMethod, String)");
    private static final MethodMatcher ANT_MATCHER_CONSTRUCTOR_ONE_ARG = new MethodMatcher("org.springframework.security.web.util.matcher.AntPathRequestMatcher <constructor>(String)");
    private static final MethodMatcher ANT_MATCHER_CONSTRUCTOR_TWO_ARGS = new MethodMatcher("org.springframework.security.web.util.matcher.AntPathRequestMatcher <constructor>(String, String)");

    @Override
    public String getDisplayName() {
        return "Migrate antPathRequestMatcher to pathPatternRequestMatcher";
    }

    @Override
    public String getDescription() {
        return "In Spring Security 6.5, `AntPathRequestMatcher` is deprecated in favor of `PathPatternRequestMatcher`. This recipe migrates static method calls and constructor usage to the new pattern in both Java and Kotlin sources.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new UsesType<>(ANT_PATH_REQUEST_MATCHER, false),
                new JavaVisitor<ExecutionContext>() {

                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // Visiting children first means nested arguments are already rewritten
                        // before this call is matched and replaced.
                        J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);

                        if (ANT_MATCHER_STATIC.matches(mi)) {
                            // Removal only happens if no reference to the old type remains once
                            // the file is visited, so other untouched uses keep their import.
                            maybeRemoveImport(ANT_PATH_REQUEST_MATCHER);
                            maybeAddImport(PATH_PATTERN_REQUEST_MATCHER);

                            // The Kotlin template uses the simple class name and relies on the
                            // declared import, while the Java template below spells out the fully
                            // qualified name.
                            if (isKotlinSource()) {
                                return KotlinTemplate.builder("PathPatternRequestMatcher.withDefaults().matcher(#{any(java.lang.String)})")
                                        .imports(PATH_PATTERN_REQUEST_MATCHER)
                                        .parser(KotlinParser.builder().classpathFromResources(ctx, CP_SECURITY_WEB))
                                        .build()
                                        .apply(updateCursor(mi), mi.getCoordinates().replace(), mi.getArguments().get(0));
                            }

                            return JavaTemplate.builder("org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher.withDefaults().matcher(#{any(java.lang.String)})")
                                    .imports(PATH_PATTERN_REQUEST_MATCHER)
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, CP_SECURITY_WEB))
                                    .build()
                                    .apply(updateCursor(mi), mi.getCoordinates().replace(), mi.getArguments().get(0));
                        }

                        // The `HttpMethod` argument comes first and the path second, the same
                        // order the new `matcher` takes, so arguments pass through unreordered.
                        if (ANT_MATCHER_STATIC_HTTP_METHOD.matches(mi)) {
                            List<Expression> args = mi.getArguments();
                            maybeRemoveImport(ANT_PATH_REQUEST_MATCHER);
                            maybeAddImport(PATH_PATTERN_REQUEST_MATCHER);

                            if (isKotlinSource()) {
                                return KotlinTemplate.builder("PathPatternRequestMatcher.withDefaults().matcher(#{any(org.springframework.http.HttpMethod)}, #{any(java.lang.String)})")
                                        .imports(PATH_PATTERN_REQUEST_MATCHER)
                                        .parser(KotlinParser.builder().classpathFromResources(ctx, CP_SECURITY_WEB, CP_SPRING_WEB))
                                        .build()
                                        .apply(updateCursor(mi), mi.getCoordinates().replace(), args.get(0), args.get(1));
                            }

                            return JavaTemplate.builder("org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher.withDefaults().matcher(#{any(org.springframework.http.HttpMethod)}, #{any(java.lang.String)})")
                                    .imports(PATH_PATTERN_REQUEST_MATCHER)
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, CP_SECURITY_WEB, CP_SPRING_WEB))
                                    .build()
                                    .apply(updateCursor(mi), mi.getCoordinates().replace(), args.get(0), args.get(1));
                        }

                        return mi;
                    }

                    @Override
                    public J visitMemberReference(J.MemberReference memberRef, ExecutionContext ctx) {
                        J.MemberReference mr = (J.MemberReference) super.visitMemberReference(memberRef, ctx);

                        // The match is on the reference's method type, so only references to the
                        // `String` overload are rewritten; `HttpMethod` overload references stay
                        // untouched.
                        if (!ANT_MATCHER_STATIC.matches(mr.getMethodType())) {
                            return mr;
                        }

                        maybeRemoveImport(ANT_PATH_REQUEST_MATCHER);
                        maybeAddImport(PATH_PATTERN_REQUEST_MATCHER);

                        // A method reference can't point at a chained call, so it is replaced with
                        // an equivalent lambda; Kotlin uses brace lambda syntax.
                        if (isKotlinSource()) {
                            return KotlinTemplate.builder("{ path -> PathPatternRequestMatcher.withDefaults().matcher(path) }")
                                    .imports(PATH_PATTERN_REQUEST_MATCHER)
                                    .parser(KotlinParser.builder().classpathFromResources(ctx, CP_SECURITY_WEB))
                                    .build()
                                    .apply(getCursor(), mr.getCoordinates().replace());
                        }

                        return JavaTemplate.builder("path -> org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher.withDefaults().matcher(path)")
                                .bindType("java.util.function.Function<java.lang.String, org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher>")
                                .imports(PATH_PATTERN_REQUEST_MATCHER)
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, CP_SECURITY_WEB))
                                .build()
                                .apply(getCursor(), mr.getCoordinates().replace());
                    }

                    @Override
                    public J visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                        J.NewClass nc = (J.NewClass) super.visitNewClass(newClass, ctx);

                        if (ANT_MATCHER_CONSTRUCTOR_ONE_ARG.matches(nc.getMethodType()) ||
                            ANT_MATCHER_CONSTRUCTOR_TWO_ARGS.matches(nc.getMethodType()) && J.Literal.isLiteralValue(nc.getArguments().get(1), null)) {
                            maybeRemoveImport(ANT_PATH_REQUEST_MATCHER);
                            maybeAddImport(PATH_PATTERN_REQUEST_MATCHER);

                            if (isKotlinSource()) {
                                return KotlinTemplate.builder("PathPatternRequestMatcher.withDefaults().matcher(#{any(java.lang.String)})")
                                        .imports(PATH_PATTERN_REQUEST_MATCHER)
                                        .parser(KotlinParser.builder().classpathFromResources(ctx, CP_SECURITY_WEB))
                                        .build()
                                        .apply(updateCursor(nc), nc.getCoordinates().replace(), nc.getArguments().get(0));
                            }

                            return JavaTemplate.builder("org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher.withDefaults().matcher(#{any(java.lang.String)})")
                                    .imports(PATH_PATTERN_REQUEST_MATCHER)
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, CP_SECURITY_WEB))
                                    .build()
                                    .apply(updateCursor(nc), nc.getCoordinates().replace(), nc.getArguments().get(0));
                        }

                        if (ANT_MATCHER_CONSTRUCTOR_TWO_ARGS.matches(nc.getMethodType())) {
                            List<Expression> args = nc.getArguments();
                            maybeRemoveImport(ANT_PATH_REQUEST_MATCHER);
                            maybeAddImport(PATH_PATTERN_REQUEST_MATCHER);
                            // Both templates here write `HttpMethod` by simple name, so its import
                            // must be added alongside the new matcher's.
                            maybeAddImport("org.springframework.http.HttpMethod");

                            if (isKotlinSource()) {
                                return KotlinTemplate.builder("PathPatternRequestMatcher.withDefaults().matcher(HttpMethod.valueOf(#{any(java.lang.String)}), #{any(java.lang.String)})")
                                        .imports(PATH_PATTERN_REQUEST_MATCHER, "org.springframework.http.HttpMethod")
                                        .parser(KotlinParser.builder().classpathFromResources(ctx, CP_SECURITY_WEB, CP_SPRING_WEB))
                                        .build()
                                        .apply(updateCursor(nc), nc.getCoordinates().replace(), args.get(1), args.get(0));
                            }

                            return JavaTemplate.builder("org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher.withDefaults().matcher(HttpMethod.valueOf(#{any(java.lang.String)}), #{any(java.lang.String)})")
                                    .imports(PATH_PATTERN_REQUEST_MATCHER, "org.springframework.http.HttpMethod")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, CP_SECURITY_WEB, CP_SPRING_WEB))
                                    .build()
                                    .apply(updateCursor(nc), nc.getCoordinates().replace(), args.get(1), args.get(0));
                        }

                        // Constructors not covered by any branch above are returned with only
                        // their children rewritten.
                        return nc;
                    }

                    // Java sources have no enclosing Kotlin compilation unit, so the lookup yields
                    // null and the Java templates are used.
                    private boolean isKotlinSource() {
                        return getCursor().firstEnclosing(K.CompilationUnit.class) != null;
                    }
                }
        );
    }
}
