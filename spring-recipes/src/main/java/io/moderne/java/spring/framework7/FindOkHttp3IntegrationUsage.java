/*
 * Marks uses of Spring's two OkHttp3 integration classes without changing code. Three hooks cover
 * imports, constructor calls and declared variables. Each reads the node's attributed fully
 * qualified type, checks it against the shared set, and wraps a match in a search-result marker
 * plus a warning that carries an `IllegalStateException`. There is no precondition, so every Java
 * source is visited, and nodes with no fully qualified type are never marked.
 */
package io.moderne.java.spring.framework7;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.marker.Markup;
import org.openrewrite.marker.SearchResult;

public class FindOkHttp3IntegrationUsage extends Recipe {

    /**
     * Exact names only; subclasses are not flagged, because only the node's own type name is
     * compared.
     */
    private static final Set<String> OKHTTP3_SPRING_TYPES = new HashSet<>(Arrays.asList(
            "org.springframework.http.client.OkHttp3ClientHttpRequestFactory",
            "org.springframework.http.client.reactive.OkHttp3ClientHttpConnector"
    ));

    @Override
    public String getDisplayName() {
        return "Find Spring OkHttp3 integration usage";
    }

    @Override
    public String getDescription() {
        return "Spring Framework 7.0 removes OkHttp3 integration classes. This recipe identifies usages of " +
                "`OkHttp3ClientHttpRequestFactory` and `OkHttp3ClientHttpConnector` that need to be replaced. " +
                "Consider migrating to Java's built-in `HttpClient` with `JdkClientHttpRequestFactory` or " +
                "`JdkClientHttpConnector`, or to Apache HttpClient 5 with `HttpComponentsClientHttpRequestFactory`.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {

            @Override
            public J.Import visitImport(J.Import importDecl, ExecutionContext ctx) {
                // Calling super first means child nodes are marked too, so `new
                // OkHttp3ClientHttpRequestFactory()` in a field initializer gets its own marker as
                // well as the variable's.
                J.Import im = super.visitImport(importDecl, ctx);
                JavaType type = im.getQualid().getType();
                // An unresolved or non-class type fails this `instanceof` check (null included),
                // so the import is returned unmarked.
                if (type instanceof JavaType.FullyQualified) {
                    String fqn = ((JavaType.FullyQualified) type).getFullyQualifiedName();
                    if (OKHTTP3_SPRING_TYPES.contains(fqn)) {
                        // `SearchResult.found` adds the found marker with its description, and
                        // `Markup.warn` adds a warning marker built from the exception's message.
                        return Markup.warn(
                                SearchResult.found(im, "OkHttp3 support removed in Spring Framework 7.0"),
                                new IllegalStateException(
                                        "OkHttp3 integration was removed in Spring Framework 7.0. " +
                                        "Migrate to JdkClientHttpRequestFactory or HttpComponentsClientHttpRequestFactory."));
                    }
                }
                return im;
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                J.NewClass nc = super.visitNewClass(newClass, ctx);
                // For a `new` expression this is the type being constructed, so passing an
                // instance as an argument elsewhere is not caught here.
                JavaType type = nc.getType();
                if (type instanceof JavaType.FullyQualified) {
                    String fqn = ((JavaType.FullyQualified) type).getFullyQualifiedName();
                    if (OKHTTP3_SPRING_TYPES.contains(fqn)) {
                        return Markup.warn(
                                SearchResult.found(nc, "OkHttp3 support removed in Spring Framework 7.0"),
                                new IllegalStateException(
                                        "OkHttp3 integration was removed in Spring Framework 7.0. " +
                                        "Migrate to JdkClientHttpRequestFactory or HttpComponentsClientHttpRequestFactory."));
                    }
                }
                return nc;
            }

            @Override
            public J.VariableDeclarations.NamedVariable visitVariable(J.VariableDeclarations.NamedVariable variable, ExecutionContext ctx) {
                J.VariableDeclarations.NamedVariable v = super.visitVariable(variable, ctx);
                // The variable type can be absent when attribution failed; null then fails the
                // `instanceof` check below.
                JavaType type = v.getVariableType() != null ? v.getVariableType().getType() : null;
                if (type instanceof JavaType.FullyQualified) {
                    String fqn = ((JavaType.FullyQualified) type).getFullyQualifiedName();
                    if (OKHTTP3_SPRING_TYPES.contains(fqn)) {
                        // Each named variable is marked on its own, so `OkHttp3ClientHttpConnector
                        // a, b;` gets two markers. Method parameters are variable declarations too
                        // and are caught the same way.
                        return Markup.warn(
                                SearchResult.found(v, "OkHttp3 support removed in Spring Framework 7.0"),
                                new IllegalStateException(
                                        "OkHttp3 integration was removed in Spring Framework 7.0. " +
                                        "Migrate to JdkClientHttpRequestFactory or HttpComponentsClientHttpRequestFactory."));
                    }
                }
                return v;
            }
        };
    }
}
