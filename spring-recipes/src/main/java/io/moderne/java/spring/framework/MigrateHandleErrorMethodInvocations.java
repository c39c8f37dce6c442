package io.moderne.java.spring.framework;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.IsLikelyTest;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.Comment;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.TextComment;
import org.openrewrite.marker.Markers;

public class MigrateHandleErrorMethodInvocations extends Recipe {

    /**
     * Without override matching, the interface method and the default implementation's method each
     * need their own matcher.
     */
    private static final MethodMatcher HANDLE_ERROR_OLD = new MethodMatcher(
            "org.springframework.web.client.ResponseErrorHandler handleError(org.springframework.http.client.ClientHttpResponse)");
    private static final MethodMatcher DEFAULT_HANDLE_ERROR_OLD = new MethodMatcher(
            "org.springframework.web.client.DefaultResponseErrorHandler handleError(org.springframework.http.client.ClientHttpResponse)");

    @Override
    public String getDisplayName() {
        return "Migrate `handleError` method invocations to new signature";
    }

    @Override
    public String getDescription() {
        return "Updates invocations of `handleError(ClientHttpResponse)` to the new " +
               "`handleError(URI, HttpMethod, ClientHttpResponse)` signature " +
               "introduced in Spring Framework 7.0. " +
               "In test sources, example values are used. " +
               "In main sources, `null` is passed with a TODO comment.";
    }

    /**
     * hasTodoComment searches for the phrase "Replace (URI) null", so any edit to this text needs
     * the same edit there.
     */
    private static final String TODO_MSG = " TODO: Replace (URI) null and (HttpMethod) null with actual values";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Runs only on sources that call either old method.
        return Preconditions.check(
                Preconditions.or(
                        new UsesMethod<>(HANDLE_ERROR_OLD),
                        new UsesMethod<>(DEFAULT_HANDLE_ERROR_OLD)
                ),
                new JavaVisitor<ExecutionContext>() {
                    @Override
                    public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // Children are visited first, so a matching call nested in another call's
                        // arguments is migrated before its parent.
                        J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);
                        if (!HANDLE_ERROR_OLD.matches(mi) && !DEFAULT_HANDLE_ERROR_OLD.matches(mi)) {
                            return mi;
                        }

                        // Both templates name URI and HttpMethod by simple name, which is why
                        // these imports are requested.
                        maybeAddImport("java.net.URI");
                        maybeAddImport("org.springframework.http.HttpMethod");

                        J.CompilationUnit cu = getCursor().firstEnclosing(J.CompilationUnit.class);
                        // IsLikelyTest's visitor returns a changed tree only when it judges the
                        // file to be a test, so comparing by identity gives the test flag. Without
                        // an enclosing compilation unit, the call is treated as main code.
                        boolean isTest = cu != null && new IsLikelyTest().getVisitor().visit(cu, ctx) != cu;

                        // The stub sources declare the three-argument signatures and the types
                        // they use, so the template can be parsed and type-attributed. This
                        // builder is created anew for every matching call.
                        JavaParser.Builder<?, ?> parser = JavaParser.fromJavaVersion().dependsOn(
                                "package java.net; public class URI { public static URI create(String str) { return null; } }",
                                "package org.springframework.http; public enum HttpMethod { GET, POST }",
                                "package org.springframework.http.client; public interface ClientHttpResponse {}",
                                "package org.springframework.web.client; public class DefaultResponseErrorHandler implements ResponseErrorHandler { " +
                                    "public void handleError(java.net.URI url, org.springframework.http.HttpMethod method, org.springframework.http.client.ClientHttpResponse response) {} }",
                                "package org.springframework.web.client; public interface ResponseErrorHandler { " +
                                    "void handleError(java.net.URI url, org.springframework.http.HttpMethod method, org.springframework.http.client.ClientHttpResponse response); }"
                        );

                        if (isTest) {
                            return applyTestTemplate(mi, parser);
                        } else {
                            return applyMainTemplate(mi, parser);
                        }
                    }

                    private J applyTestTemplate(J.MethodInvocation mi, JavaParser.Builder<?, ?> parser) {
                        if (mi.getSelect() != null) {
                            return JavaTemplate.builder(
                                    "#{any()}.handleError(URI.create(\"http://example.com\"), HttpMethod.GET, #{any(org.springframework.http.client.ClientHttpResponse)})")
                                    .imports("java.net.URI", "org.springframework.http.HttpMethod")
                                    .javaParser(parser)
                                    .build()
                                    .apply(getCursor(), mi.getCoordinates().replace(),
                                            mi.getSelect(), mi.getArguments().get(0));
                        } else {
                            return JavaTemplate.builder(
                                    "handleError(URI.create(\"http://example.com\"), HttpMethod.GET, #{any(org.springframework.http.client.ClientHttpResponse)})")
                                    .contextSensitive()
                                    .imports("java.net.URI", "org.springframework.http.HttpMethod")
                                    .javaParser(parser)
                                    .build()
                                    .apply(getCursor(), mi.getCoordinates().replace(),
                                            mi.getArguments().get(0));
                        }
                    }

                    private J applyMainTemplate(J.MethodInvocation mi, JavaParser.Builder<?, ?> parser) {
                        J.MethodInvocation result;
                        if (mi.getSelect() != null) {
                            result = (J.MethodInvocation) JavaTemplate.builder(
                                    "#{any()}.handleError((URI) null, (HttpMethod) null, #{any(org.springframework.http.client.ClientHttpResponse)})")
                                    .imports("java.net.URI", "org.springframework.http.HttpMethod")
                                    .javaParser(parser)
                                    .build()
                                    .apply(getCursor(), mi.getCoordinates().replace(),
                                            mi.getSelect(), mi.getArguments().get(0));
                        } else {
                            result = (J.MethodInvocation) JavaTemplate.builder(
                                    "handleError((URI) null, (HttpMethod) null, #{any(org.springframework.http.client.ClientHttpResponse)})")
                                    .contextSensitive()
                                    .imports("java.net.URI", "org.springframework.http.HttpMethod")
                                    .javaParser(parser)
                                    .build()
                                    .apply(getCursor(), mi.getCoordinates().replace(),
                                            mi.getArguments().get(0));
                        }

                        if (!hasTodoComment(result)) {
                            result = result.withComments(ListUtils.concat(result.getComments(),
                                    new TextComment(false, TODO_MSG, "\n" + result.getPrefix().getIndent(), Markers.EMPTY)));
                        }
                        return result;
                    }

                    private boolean hasTodoComment(J.MethodInvocation mi) {
                        for (Comment comment : mi.getComments()) {
                            if (comment instanceof TextComment &&
                                (((TextComment) comment).getText().contains("Replace (URI) null"))) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
        );
    }
}
