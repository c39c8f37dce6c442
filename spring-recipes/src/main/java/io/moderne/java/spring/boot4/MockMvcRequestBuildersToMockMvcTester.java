/*
 * Rewrites a `perform(...)` call on `MockMvcTester` or `MockMvc` into the tester's fluent request
 * form, when its argument is a chain rooted at a static `MockMvcRequestBuilders` verb. The visitor
 * runs only in sources that call one of the two `perform` methods. For each match it walks the
 * argument's select chain down to the builder call and checks that the verb is supported. It then
 * builds a template string of the form `receiver.verb().uri(args)`, followed by each chained call
 * in source order, passing the original expressions as placeholders. The template is parsed
 * against two declared stub classes plus spring-web and spring-core resources.
 */
package io.moderne.java.spring.boot4;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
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
 * Migrates request building from inline {@code MockMvcRequestBuilders} calls inside {@code perform()}
 * to the fluent {@code MockMvcTester} request methods.
 * <p>
 * Example:
 * <pre>
 * // Before
 * mockMvcTester.perform(get("/api").param("k","v"));
 *
 * // After
 * mockMvcTester.get().uri("/api").param("k","v");
 * </pre>
 */
public class MockMvcRequestBuildersToMockMvcTester extends Recipe {

    private static final String MOCK_MVC_TESTER = "org.springframework.test.web.servlet.assertj.MockMvcTester";
    private static final String MOCK_MVC = "org.springframework.test.web.servlet.MockMvc";
    private static final String REQUEST_BUILDERS = "org.springframework.test.web.servlet.request.MockMvcRequestBuilders";
    private static final MethodMatcher PERFORM_MATCHER = new MethodMatcher(MOCK_MVC_TESTER + " perform(..)");
    private static final MethodMatcher PERFORM_MATCHER_OLD = new MethodMatcher(MOCK_MVC + " perform(..)");

    /**
     * Declares the seven verb methods used as the template's first call so that the template can
     * be type-attributed; the null returns only need to compile.
     */
    private static final String TESTER_STUB = "package org.springframework.test.web.servlet.assertj;\n" +
        "public class MockMvcTester {\n" +
        "  public MockMvcTesterRequestBuilder get() { return null; }\n" +
        "  public MockMvcTesterRequestBuilder post() { return null; }\n" +
        "  public MockMvcTesterRequestBuilder put() { return null; }\n" +
        "  public MockMvcTesterRequestBuilder delete() { return null; }\n" +
        "  public MockMvcTesterRequestBuilder patch() { return null; }\n" +
        "  public MockMvcTesterRequestBuilder options() { return null; }\n" +
        "  public MockMvcTesterRequestBuilder head() { return null; }\n" +
        "}\n";

    /**
     * Declares the request-builder methods, with their overloads, so that chained calls with these
     * names and argument shapes attribute when the template is parsed.
     */
    private static final String REQUEST_BUILDER_STUB = "package org.springframework.test.web.servlet.assertj;\n" +
        "public class MockMvcTesterRequestBuilder {\n" +
        "  public MockMvcTesterRequestBuilder uri(String uri, Object... args) { return this; }\n" +
        "  public MockMvcTesterRequestBuilder uri(java.net.URI uri) { return this; }\n" +
        "  public MockMvcTesterRequestBuilder param(String name, String... values) { return this; }\n" +
        "  public MockMvcTesterRequestBuilder content(String content) { return this; }\n" +
        "  public MockMvcTesterRequestBuilder content(byte[] content) { return this; }\n" +
        "  public MockMvcTesterRequestBuilder contentType(String type) { return this; }\n" +
        "  public MockMvcTesterRequestBuilder contentType(org.springframework.http.MediaType type) { return this; }\n" +
        "  public MockMvcTesterRequestBuilder header(String name, Object... values) { return this; }\n" +
        "  public MockMvcTesterRequestBuilder accept(String... types) { return this; }\n" +
        "  public MockMvcTesterRequestBuilder accept(org.springframework.http.MediaType... types) { return this; }\n" +
        "}\n";

    @Getter
    final String displayName = "Migrate `MockMvcRequestBuilders` to `MockMvcTester` request methods";

    @Getter
    final String description = "Converts `mockMvcTester.perform(get(\"/api\").param(\"k\",\"v\"))` to " +
        "`mockMvcTester.get().uri(\"/api\").param(\"k\",\"v\")`, removing the `perform()` wrapper and " +
        "`MockMvcRequestBuilders` static method calls.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Gates the visitor so that only compilation units calling either `perform` method are
        // visited at all.
        return Preconditions.check(
            Preconditions.or(
                new UsesMethod<>(PERFORM_MATCHER),
                new UsesMethod<>(PERFORM_MATCHER_OLD)
            ),
            new JavaIsoVisitor<>() {
                @Override
                public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                    // Children are visited first, so any nested invocations are already processed
                    // before this call is inspected.
                    J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                    // Leave chains ending in andReturn() untouched, discarding any changes below them
                    if ("andReturn".equals(mi.getSimpleName()) && mi.getSelect() instanceof J.MethodInvocation) {
                        return method;
                    }

                    if (!PERFORM_MATCHER.matches(mi) && !PERFORM_MATCHER_OLD.matches(mi)) {
                        return mi;
                    }

                    // Only the first argument is inspected as the request-builder chain.
                    Expression arg = mi.getArguments().get(0);
                    // For `get("/api").param("k","v")` the root is `get("/api")`. It is null when
                    // the chain never reaches a `MockMvcRequestBuilders` method, for example when
                    // the argument is a variable holding a builder.
                    J.MethodInvocation rootBuilder = findRootRequestBuilder(arg);
                    if (rootBuilder == null) {
                        return mi;
                    }

                    String httpVerb = rootBuilder.getSimpleName();
                    // Other builder methods, such as ones not named after a verb, are left
                    // unchanged because the tester stub declares only these seven.
                    if (!isKnownHttpVerb(httpVerb)) {
                        return mi;
                    }

                    // Build template
                    StringBuilder template = new StringBuilder();
                    // The placeholders in `template` and the entries in `templateArgs` are
                    // appended in lockstep, so the n-th `#{any()}` binds the n-th argument.
                    List<Object> templateArgs = new ArrayList<>();

                    // Receiver
                    templateArgs.add(mi.getSelect());
                    // The original receiver expression is reused, so `mockMvcTester` stays as
                    // written.
                    template.append("#{any()}").append(".").append(httpVerb).append("()");

                    // .uri(urlArgs...)
                    template.append(".uri(");
                    // Each URI argument gets its own placeholder, so `get("/a/{id}", id)` becomes
                    // `.uri(#{any()}, #{any()})`; a root with no arguments yields `.uri()`.
                    List<Expression> uriArgs = rootBuilder.getArguments();
                    for (int i = 0; i < uriArgs.size(); i++) {
                        if (i > 0) template.append(", ");
                        template.append("#{any()}");
                        templateArgs.add(uriArgs.get(i));
                    }
                    template.append(")");

                    // Collect and render chained methods
                    List<ChainedMethod> chain = collectChainedMethods(arg, rootBuilder);
                    // Each chained call is replayed by name with its original arguments, in source
                    // order. For `perform(get("/api").param("k","v"))` on `mockMvcTester`, the
                    // template becomes `#{any()}.get().uri(#{any()}).param(#{any()}, #{any()})`
                    // with the arguments `[mockMvcTester, "/api", "k", "v"]`.
                    for (ChainedMethod cm : chain) {
                        template.append(".").append(cm.name).append("(");
                        for (int i = 0; i < cm.args.size(); i++) {
                            if (i > 0) template.append(", ");
                            template.append("#{any()}");
                            templateArgs.add(cm.args.get(i));
                        }
                        template.append(")");
                    }

                    // Remove the MockMvcRequestBuilders import for this verb
                    maybeRemoveImport(REQUEST_BUILDERS + "." + httpVerb);

                    // `updateCursor(mi)` points the cursor at the visited node, and the replace
                    // coordinates swap out the whole `perform(...)` invocation.
                    return JavaTemplate.builder(template.toString())
                        .javaParser(JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "spring-web-6", "spring-core-6")
                            .dependsOn(TESTER_STUB, REQUEST_BUILDER_STUB))
                        .build()
                        .apply(updateCursor(mi), mi.getCoordinates().replace(),
                            templateArgs.toArray());
                }

                // Exactly the verb methods declared in `TESTER_STUB`.
                private boolean isKnownHttpVerb(String name) {
                    return "get".equals(name) || "post".equals(name) || "put".equals(name) ||
                           "delete".equals(name) || "patch".equals(name) || "options".equals(name) ||
                           "head".equals(name);
                }

                /**
                 * Walk down the select chain to find the root MockMvcRequestBuilders call.
                 * Returns null if the chain doesn't start with a request builder method.
                 */
                private J.@Nullable MethodInvocation findRootRequestBuilder(Expression expr) {
                    if (!(expr instanceof J.MethodInvocation)) {
                        return null;
                    }
                    // The chain is checked from the outermost call inward, so trailing calls like
                    // `.param(...)` are skipped until a call declared on `MockMvcRequestBuilders`
                    // is reached.
                    J.MethodInvocation mi = (J.MethodInvocation) expr;
                    if (isRequestBuilderMethod(mi)) {
                        return mi;
                    }
                    if (mi.getSelect() != null) {
                        return findRootRequestBuilder(mi.getSelect());
                    }
                    return null;
                }

                /**
                 * Check if a MethodInvocation is a MockMvcRequestBuilders method by type attribution.
                 */
                private boolean isRequestBuilderMethod(J.MethodInvocation mi) {
                    org.openrewrite.java.tree.JavaType.@Nullable Method methodType = mi.getMethodType();
                    // Without type attribution the call is never treated as a request builder, so
                    // unresolved code is left unchanged.
                    if (methodType != null) {
                        return REQUEST_BUILDERS.equals(methodType.getDeclaringType().getFullyQualifiedName());
                    }
                    return false;
                }

                /**
                 * Walk from the expression up to (but not including) the root request builder,
                 * collecting chained method calls in order.
                 */
                private List<ChainedMethod> collectChainedMethods(Expression expr, J.MethodInvocation root) {
                    List<ChainedMethod> methods = new ArrayList<>();
                    Expression current = expr;
                    // The loop stops on reference identity with `root`, which holds because `root`
                    // was found inside this same expression tree.
                    while (current instanceof J.MethodInvocation && current != root) {
                        J.MethodInvocation mi = (J.MethodInvocation) current;
                        // Walking runs from outermost to innermost, so inserting at the front
                        // restores source order: walking `.param(a).header(b)` from `header`
                        // yields `[param, header]`.
                        methods.add(0, new ChainedMethod(mi.getSimpleName(), mi.getArguments()));
                        current = mi.getSelect();
                    }
                    return methods;
                }
            }
        );
    }

    /**
     * Holds a chained call's simple name and its original argument expressions, ready to be
     * re-emitted as placeholders; Lombok generates the constructor for the two final fields.
     */
    @RequiredArgsConstructor
    private static class ChainedMethod {
        final String name;
        final List<Expression> args;
    }
}
