/*
 * Drops every `TestRestTemplate.HttpClientOption.ENABLE_REDIRECTS` argument from constructor
 * calls. Each constructor call is visited after its children. Matching arguments are filtered out
 * and the first remaining argument takes over the original first argument's leading spacing. The
 * filter tests the argument's type, not the constructed class, so the option is removed wherever
 * it is passed to a constructor.
 */
package io.moderne.java.spring.boot3;

import java.util.List;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.TypeUtils;

public class RemoveTestRestTemplateEnableRedirectsOptionRecipe extends Recipe {

    /**
     * The binary-name form with `$` names the nested enum type for `TypeUtils` comparison.
     */
    public static final String REST_TEMPLATE_$_HTTP_CLIENT_OPTION = "org.springframework.boot.test.web.client.TestRestTemplate$HttpClientOption";

    @Getter
    final String displayName = "Remove `TestRestTemplate.HttpClientOption.ENABLE_REDIRECTS` option";

    @Getter
    final String description = "The `TestRestTemplate` now uses the same follow redirects settings as the regular RestTemplate. " +
            "The `HttpOption.ENABLE_REDIRECTS` option has also been deprecated. " +
            "This recipe removes the option from the `TestRestTemplate` constructor arguments.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                J.NewClass nc = super.visitNewClass(newClass, ctx);

                List<Expression> arguments = nc.getArguments();
                if (!arguments.isEmpty()) {
                    // The prefix is saved before filtering. In `new
                    // TestRestTemplate(HttpClientOption.ENABLE_REDIRECTS,
                    // HttpClientOption.ENABLE_COOKIES)`, the removed first argument had no leading
                    // space. `ENABLE_COOKIES` inherits that prefix in place of its `" "`, which
                    // avoids output like `( HttpClientOption.ENABLE_COOKIES)`.
                    Space firstArgumentPrefix = arguments.get(0).getPrefix();

                    arguments = ListUtils.filter(arguments, a -> !isTestRestTemplateHttpClientOptionENABLEREDIRECTS(a));
                    arguments = ListUtils.mapFirst(arguments, a -> a.withPrefix(firstArgumentPrefix));
                }
                return nc.withArguments(arguments);
            }

            // Only the qualified field-access form matches. A bare statically imported
            // `ENABLE_REDIRECTS` parses as an identifier and is kept.
            private boolean isTestRestTemplateHttpClientOptionENABLEREDIRECTS(Expression e) {
                //noinspection ConstantValue
                return e instanceof J.FieldAccess && TypeUtils.isOfClassType(e.getType(), REST_TEMPLATE_$_HTTP_CLIENT_OPTION)
                        && "ENABLE_REDIRECTS".equals(((J.FieldAccess) e).getSimpleName());

            }
        };
    }
}
