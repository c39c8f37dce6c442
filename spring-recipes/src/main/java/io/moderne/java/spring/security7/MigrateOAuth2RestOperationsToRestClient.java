/*
 * Rewrites calls that pass a RestTemplate to setRestOperations on OAuth2 token response clients in
 * the endpoint package, so that they call setRestClient with a RestClient instead. The
 * precondition skips sources that call neither matched method. For each matching invocation, the
 * visitor checks the argument type, swaps the imports, renames the method along with its type
 * attribution, and then rewrites the argument with a JavaTemplate. A no-arg new RestTemplate()
 * becomes RestClient.create(), and any other RestTemplate expression is wrapped as
 * RestClient.create(expr).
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
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

public class MigrateOAuth2RestOperationsToRestClient extends Recipe {

    private static final String ENDPOINT_PKG = "org.springframework.security.oauth2.client.endpoint";
    private static final String REST_TEMPLATE = "org.springframework.web.client.RestTemplate";
    private static final String REST_CLIENT = "org.springframework.web.client.RestClient";

    /**
     * Matches the one-argument setRestOperations on types in the endpoint package whose simple
     * names start with RestClient.
     */
    private static final MethodMatcher SET_REST_OPERATIONS =
            new MethodMatcher(ENDPOINT_PKG + ".RestClient* setRestOperations(org.springframework.web.client.RestOperations)");

    /**
     * Same shape as above, for endpoint types whose simple names start with Default.
     */
    private static final MethodMatcher DEFAULT_SET_REST_OPERATIONS =
            new MethodMatcher(ENDPOINT_PKG + ".Default* setRestOperations(org.springframework.web.client.RestOperations)");

    /**
     * Only the no-arg constructor matches, so new RestTemplate(factory) falls through to the
     * wrapping case below.
     */
    private static final MethodMatcher NEW_REST_TEMPLATE =
            new MethodMatcher(REST_TEMPLATE + " <constructor>()");

    @Override
    public String getDisplayName() {
        return "Migrate OAuth2 token response client from `RestOperations` to `RestClient`";
    }

    @Override
    public String getDescription() {
        return "Migrates `setRestOperations(RestOperations)` calls to `setRestClient(RestClient)` " +
               "on the new `RestClient`-based OAuth2 `AccessTokenResponseClient` implementations. " +
               "The `RestClient`-based implementations introduced in Spring Security 7 use " +
               "`RestClient` instead of `RestOperations`.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                Preconditions.or(
                        new UsesMethod<>(SET_REST_OPERATIONS),
                        new UsesMethod<>(DEFAULT_SET_REST_OPERATIONS)
                ),
                new JavaVisitor<>() {
                    @Override
                    public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // Visiting the children first means nested invocations inside the
                        // arguments are already rewritten when this call is examined.
                        J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);

                        if (!SET_REST_OPERATIONS.matches(mi) && !DEFAULT_SET_REST_OPERATIONS.matches(mi)) {
                            return mi;
                        }

                        // Both matchers declare exactly one parameter, so a matched call always
                        // has an argument at index 0.
                        Expression arg = mi.getArguments().get(0);
                        // Arguments of other RestOperations types are returned unchanged: no
                        // import swap and no rename.
                        if (!TypeUtils.isAssignableTo(REST_TEMPLATE, arg.getType())) {
                            return mi;
                        }

                        // Swap imports: RestTemplate -> RestClient
                        maybeRemoveImport(REST_TEMPLATE);
                        maybeAddImport(REST_CLIENT);

                        // Rename method to setRestClient
                        JavaType.Method methodType = mi.getMethodType();
                        // The method type is null when the call is unattributed; the name is still
                        // changed, but no type is carried.
                        if (methodType != null) {
                            methodType = methodType.withName("setRestClient");
                        }
                        // The identifier and the invocation both get the renamed type, so later
                        // matchers and type checks see setRestClient.
                        mi = mi.withName(mi.getName().withSimpleName("setRestClient").withType(methodType))
                                .withMethodType(methodType);

                        // Replace the argument: `new RestTemplate()` → `RestClient.create()`
                        if (arg instanceof J.NewClass && NEW_REST_TEMPLATE.matches(((J.NewClass) arg).getMethodType())) {
                            // For example, setRestOperations(new RestTemplate()) becomes
                            // setRestClient(RestClient.create()). updateCursor anchors the
                            // template at the renamed mi rather than the visited original, and the
                            // spring-web classpath resource lets the template attribute
                            // RestClient.
                            return JavaTemplate.builder("RestClient.create()")
                                    .imports(REST_CLIENT)
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "spring-web-6.2.+"))
                                    .build()
                                    .apply(updateCursor(mi), mi.getCoordinates().replaceArguments());
                        }

                        // Any other `RestTemplate` expression → `RestClient.create(restTemplate)`
                        if (TypeUtils.isAssignableTo(REST_TEMPLATE, arg.getType())) {
                            // For example, setRestOperations(this.template) becomes
                            // setRestClient(RestClient.create(this.template)); the original
                            // argument tree fills the placeholder, so its own expression is kept.
                            return JavaTemplate.builder("RestClient.create(#{any(org.springframework.web.client.RestTemplate)})")
                                    .imports(REST_CLIENT)
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "spring-web-6.2.+"))
                                    .build()
                                    .apply(updateCursor(mi), mi.getCoordinates().replaceArguments(), arg);
                        }

                        return mi;
                    }
                }
        );
    }
}
