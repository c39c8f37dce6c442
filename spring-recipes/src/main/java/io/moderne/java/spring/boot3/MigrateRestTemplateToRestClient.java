package io.moderne.java.spring.boot3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AddCommentToMethodInvocations;
import org.openrewrite.java.ChangeType;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;

/**
 * Migrates Spring's {@code RestTemplate} to the modern {@code RestClient} API introduced in
 * Spring Framework 6.1. {@code RestClient} provides a fluent, synchronous API that is the
 * recommended approach for new development.
 *
 * <p>Official migration guide:
 * <a href="https://docs.spring.io/spring-framework/reference/integration/rest-clients.html#migrating-to-restclient">
 * https://docs.spring.io/spring-framework/reference/integration/rest-clients.html#migrating-to-restclient</a>
 */
@SuppressWarnings("Convert2MethodRef")
public class MigrateRestTemplateToRestClient extends Recipe {

    /**
     * Fully qualified names shared by the precondition, the type change and the template imports.
     */
    private static final String REST_TEMPLATE = "org.springframework.web.client.RestTemplate";
    private static final String REST_CLIENT = "org.springframework.web.client.RestClient";

    /**
     * Lombok generates getDisplayName() from this field, which supplies the Recipe display name.
     */
    @Getter
    final String displayName = "Migrate `RestTemplate` to `RestClient`";

    @Getter
    final String description = "Migrates Spring's `RestTemplate` to the modern `RestClient` API introduced in Spring Framework 6.1. " +
            "`RestClient` provides a fluent, synchronous API that is the recommended approach for new development. " +
            "This recipe converts constructor calls, type declarations, and common method invocations " +
            "(`getForObject`, `getForEntity`, `postForObject`, `postForEntity`, `patchForObject`, " +
            "`put`, `delete`, `headForHeaders`, `postForLocation`, `optionsForAllow`, `exchange`) to their " +
            "`RestClient` equivalents.";

    /**
     * Matches only the no-argument RestClient constructor, which is what new RestTemplate()
     * becomes after the type change; constructors with arguments are not matched and are left as
     * they are.
     */
    private static final MethodMatcher NEW_REST_CLIENT =
            new MethodMatcher("org.springframework.web.client.RestClient <constructor>()");

    /**
     * The declaring type is a package wildcard, so the matcher hits whether the receiver is still
     * typed RestTemplate or already RestClient. The first * accepts either a String or a URI url,
     * and .. takes any trailing URI variables.
     */
    private static final MethodMatcher GET_FOR_OBJECT =
            new MethodMatcher("org.springframework.web.client.* getForObject(*, java.lang.Class, ..)");
    private static final MethodMatcher GET_FOR_ENTITY =
            new MethodMatcher("org.springframework.web.client.* getForEntity(*, java.lang.Class, ..)");
    private static final MethodMatcher POST_FOR_OBJECT =
            new MethodMatcher("org.springframework.web.client.* postForObject(*, java.lang.Object, java.lang.Class, ..)");
    private static final MethodMatcher POST_FOR_ENTITY =
            new MethodMatcher("org.springframework.web.client.* postForEntity(*, java.lang.Object, java.lang.Class, ..)");
    private static final MethodMatcher PATCH_FOR_OBJECT =
            new MethodMatcher("org.springframework.web.client.* patchForObject(*, java.lang.Object, java.lang.Class, ..)");
    private static final MethodMatcher PUT =
            new MethodMatcher("org.springframework.web.client.* put(*, java.lang.Object, ..)");
    private static final MethodMatcher DELETE =
            new MethodMatcher("org.springframework.web.client.* delete(*, ..)");
    private static final MethodMatcher HEAD_FOR_HEADERS =
            new MethodMatcher("org.springframework.web.client.* headForHeaders(*, ..)");
    private static final MethodMatcher POST_FOR_LOCATION =
            new MethodMatcher("org.springframework.web.client.* postForLocation(*, java.lang.Object, ..)");
    private static final MethodMatcher OPTIONS_FOR_ALLOW =
            new MethodMatcher("org.springframework.web.client.* optionsForAllow(*, ..)");
    /**
     * Requires an HttpMethod second and at least four arguments: url, method, entity and response
     * type, then URI variables. The response type is *, so a Class and any other type both match.
     */
    private static final MethodMatcher EXCHANGE =
            new MethodMatcher("org.springframework.web.client.* exchange(*, org.springframework.http.HttpMethod, *, *, ..)");
    /**
     * Matches exactly two arguments with a RequestEntity first, so it cannot overlap with
     * EXCHANGE.
     */
    private static final MethodMatcher EXCHANGE_REQUEST_ENTITY =
            new MethodMatcher("org.springframework.web.client.* exchange(org.springframework.http.RequestEntity, *)");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The UsesType gate skips any source that does not reference RestTemplate, so the passes
        // below never run on it.
        return Preconditions.check(
                new UsesType<>(REST_TEMPLATE, false),
                new TreeVisitor<Tree, ExecutionContext>() {
                    @Override
                    public Tree preVisit(Tree tree, ExecutionContext ctx) {
                        // No children are descended into; the whole tree is handled once here by
                        // the nested visitors.
                        stopAfterPreVisit();
                        tree = new ChangeType(REST_TEMPLATE, REST_CLIENT, true).getVisitor()
                                .visit(tree, ctx);
                        // The parent cursor lets each nested visitor start with the same
                        // surrounding context as the tree it rewrites.
                        tree = migrateConstructor().visitNonNull(tree, ctx, getCursor().getParentOrThrow());
                        return migrateMethodCalls().visitNonNull(tree, ctx, getCursor().getParentOrThrow());
                    }
                });
    }

    @Override
    public List<Recipe> getRecipeList() {
        return Collections.singletonList(new AddCommentToMethodInvocations(
                "TODO: Migrate to RestClient. See https://docs.spring.io/spring-framework/reference/integration/rest-clients.html#migrating-to-restclient",
                "org.springframework.web.client.RestClient execute(..)"));
    }

    /**
     * Replaces the whole new RestClient() expression with a RestClient.create() call, for example
     * new RestTemplate() becomes RestClient.create().
     */
    private static TreeVisitor<?, ExecutionContext> migrateConstructor() {
        return new JavaVisitor<ExecutionContext>() {
            @Override
            public J visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                if (NEW_REST_CLIENT.matches(newClass)) {
                    // The spring-web classpath and the RestClient import let the template parser
                    // resolve RestClient.create() in context.
                    return JavaTemplate.builder("RestClient.create()")
                            .contextSensitive()
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "spring-web-6.2.+"))
                            .imports(REST_CLIENT)
                            .build()
                            .apply(updateCursor(newClass), newClass.getCoordinates().replace());
                }
                // Other constructors are still visited, so matching expressions nested inside them
                // are rewritten too.
                return super.visitNewClass(newClass, ctx);
            }
        };
    }

    private static TreeVisitor<?, ExecutionContext> migrateMethodCalls() {
        return new JavaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Children are visited first, so a RestTemplate call used as an argument is
                // rewritten before the outer call is rebuilt around it.
                J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);

                // Every template starts from the receiver as its first placeholder, so a call with
                // no explicit receiver cannot be rebuilt and is returned unchanged.
                if (mi.getSelect() == null) {
                    return mi;
                }

                if (GET_FOR_OBJECT.matches(mi)) {
                    // Example: rt.getForObject(url, Foo.class, id) becomes rt.get().uri(url,
                    // id).retrieve().body(Foo.class).
                    return transformCall(mi, ctx, "get", false, "body");
                } else if (GET_FOR_ENTITY.matches(mi)) {
                    return transformCall(mi, ctx, "get", false, "toEntity");
                } else if (POST_FOR_OBJECT.matches(mi)) {
                    return transformCall(mi, ctx, "post", true, "body");
                } else if (POST_FOR_ENTITY.matches(mi)) {
                    return transformCall(mi, ctx, "post", true, "toEntity");
                } else if (PATCH_FOR_OBJECT.matches(mi)) {
                    return transformCall(mi, ctx, "patch", true, "body");
                } else if (PUT.matches(mi)) {
                    // Example: rt.put(url, body, a) has two fixed arguments and becomes
                    // rt.put().uri(url, a).body(body).retrieve().toBodilessEntity().
                    return transformCall(mi, ctx, "put", true, "toBodilessEntity");
                } else if (DELETE.matches(mi)) {
                    return transformCall(mi, ctx, "delete", false, "toBodilessEntity");
                } else if (HEAD_FOR_HEADERS.matches(mi)) {
                    // With no response class, each chain name is called with no arguments, giving
                    // rt.head().uri(url).retrieve().toBodilessEntity().getHeaders().
                    return transformCall(mi, ctx, "head", false, "toBodilessEntity", "getHeaders");
                } else if (POST_FOR_LOCATION.matches(mi)) {
                    // The location is read from the response headers of a bodiless POST.
                    return transformCall(mi, ctx, "post", true, "toBodilessEntity", "getHeaders", "getLocation");
                } else if (OPTIONS_FOR_ALLOW.matches(mi)) {
                    return transformCall(mi, ctx, "options", false, "toBodilessEntity", "getHeaders", "getAllow");
                } else if (EXCHANGE.matches(mi)) {
                    return transformExchange(mi, ctx);
                } else if (EXCHANGE_REQUEST_ENTITY.matches(mi)) {
                    return transformExchangeRequestEntity(mi, ctx);
                }

                // Calls that match no supported method keep their already visited children.
                return mi;
            }

            /**
             * Generic transformation for simple REST template methods.
             *
             * @param mi          the original method invocation
             * @param ctx         execution context
             * @param httpMethod  the RestClient HTTP method (e.g., "get", "post")
             * @param sendsBody   whether the original method sends a body (postForObject, put, patch)
             * @param retrieveChain the chain of methods to call after retrieve()
             *                    e.g., ["body"] for getForObject, ["toEntity"] for getForEntity
             *                    ["toBodilessEntity", "getHeaders", "getLocation"] for postForLocation
             */
            @SuppressWarnings("SameParameterValue")
            private J transformCall(J.MethodInvocation mi, ExecutionContext ctx, String httpMethod,
                                    boolean sendsBody, String... retrieveChain) {
                // The arguments are read by position, in the order set by the matcher signatures
                // above.
                List<Expression> args = mi.getArguments();

                // Arguments: [0] = url, then the body (if sendsBody), then the response class
                // (if one is read), then any URI variables
                boolean hasReturnType = retrieveChain.length > 0 && !"toBodilessEntity".equals(retrieveChain[0]);
                // The count of leading arguments that are not URI variables. Example:
                // postForObject(url, body, Foo.class, a, b) has sendsBody and a response class, so
                // fixedArgs is 3 and a and b go into uri(). For delete(url, a), fixedArgs is 1.
                int fixedArgs = 1; // url
                if (sendsBody) fixedArgs++; // body
                if (hasReturnType) fixedArgs++; // response class

                // Build the template: #{any()}.get().uri(#{any()})[.body(#{any()})].retrieve().X(#{any()})
                StringBuilder sb = new StringBuilder();
                // JavaTemplate fills the placeholders in order, so each add below must follow the
                // matching #{any()} appended to sb.
                List<Object> paramList = new ArrayList<>();

                // restClient
                sb.append("#{any()}");
                paramList.add(mi.getSelect());

                // .get() / .post() / .put() / .delete() / .patch() / .head() / .options()
                sb.append(".").append(httpMethod).append("()");

                // .uri(urlExpr, extraUriVars...)
                sb.append(".uri(#{any()}");
                paramList.add(args.get(0)); // url is always arg 0
                // URI variables follow the fixed arguments
                for (int i = fixedArgs; i < args.size(); i++) {
                    sb.append(", #{any()}");
                    paramList.add(args.get(i));
                }
                sb.append(")");

                // .body(bodyExpr)
                if (sendsBody) {
                    sb.append(".body(#{any()})");
                    // When a body is sent, it is always the second argument.
                    paramList.add(args.get(1));
                }

                // .retrieve()
                sb.append(".retrieve()");

                // The response class sits at index 2 when a body comes before it, and at index 1
                // otherwise. Only the first chain name is used here; each caller that reads a
                // response class passes exactly one.
                if (hasReturnType) {
                    // .body(ClassExpr) or .toEntity(ClassExpr)
                    Expression type = args.get(sendsBody ? 2 : 1);
                    sb.append(".").append(retrieveChain[0]).append("(#{any(java.lang.Class)})");
                    paramList.add(type);
                } else {
                    // .toBodilessEntity().getHeaders() etc.
                    for (String method : retrieveChain) {
                        // Example: postForLocation yields
                        // .toBodilessEntity().getHeaders().getLocation().
                        sb.append(".").append(method).append("()");
                    }
                }

                // updateCursor places the template at the node with its children already
                // rewritten, and replace() swaps out the entire original invocation.
                return JavaTemplate.builder(sb.toString())
                        .contextSensitive()
                        .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "spring-web-6.2.+", "spring-core-6.2.+"))
                        .imports(REST_CLIENT)
                        .build()
                        .apply(updateCursor(mi), mi.getCoordinates().replace(), paramList.toArray());
            }

            /**
             * Transform exchange(url, method, httpEntity, responseType, uriVars...)
             * into restClient.method(method).uri(url).headers(h -> h.addAll(entity.getHeaders()))
             * .body(entity.getBody()).retrieve().toEntity(responseType); a null entity gives neither
             * headers nor body, and an entity without a body gives no body
             */
            private J transformExchange(J.MethodInvocation mi, ExecutionContext ctx) {
                // Example: rt.exchange(url, HttpMethod.POST, entity, Foo.class, id) becomes
                // rt.method(HttpMethod.POST).uri(url, id).headers(h ->
                // h.addAll(entity.getHeaders())).body(entity.getBody()).retrieve().toEntity(Foo.class).
                List<Expression> args = mi.getArguments();
                // Args: [0]=url, [1]=HttpMethod expr, [2]=HttpEntity expr, [3]=responseType, [4..]=uriVars
                Expression url = args.get(0);
                Expression method = args.get(1);
                Expression entity = args.get(2);
                Expression responseType = args.get(3);

                List<Object> paramList = new ArrayList<>();
                StringBuilder sb = new StringBuilder();

                // restClient
                sb.append("#{any()}");
                paramList.add(mi.getSelect());

                // .method(methodExpr)
                sb.append(".method(#{any()})");
                paramList.add(method);

                // .uri(url, extraVars...)
                sb.append(".uri(#{any()}");
                paramList.add(url);
                // URI variables start after the four fixed arguments.
                for (int i = 4; i < args.size(); i++) {
                    sb.append(", #{any()}");
                    paramList.add(args.get(i));
                }
                sb.append(")");

                // .headers(h -> h.addAll(entity.getHeaders())), unless the entity is null
                boolean noEntity = J.Literal.isLiteralValue(entity, null);
                // Only a literal null is seen as no entity; any other expression, including a
                // variable, is treated as an entity.
                if (!noEntity) {
                    sb.append(".headers(h -> h.addAll(#{any(org.springframework.http.HttpEntity)}.getHeaders()))");
                    paramList.add(entity);
                }

                // .body(entity.getBody()), unless the entity has no body
                if (!noEntity && !MigrateToRestClientAPI.hasVoidBody(entity)) {
                    // The body step is skipped when MigrateToRestClientAPI.hasVoidBody reports
                    // true for the entity. When it is kept, the entity expression appears twice in
                    // the output, once for the headers and once for the body.
                    sb.append(".body(#{any(org.springframework.http.HttpEntity)}.getBody())");
                    paramList.add(entity);
                }

                // .retrieve().toEntity(responseType)
                sb.append(".retrieve().toEntity(#{any()})");
                // The placeholder is untyped, so whatever response type expression was passed is
                // copied through as it stands.
                paramList.add(responseType);

                return JavaTemplate.builder(sb.toString())
                        .contextSensitive()
                        .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "spring-web-6.2.+", "spring-core-6.2.+"))
                        .imports(REST_CLIENT)
                        .build()
                        .apply(updateCursor(mi), mi.getCoordinates().replace(), paramList.toArray());
            }

            /**
             * Transform exchange(RequestEntity, responseType)
             * into restClient.method(re.getMethod()).uri(re.getUrl())
             * .headers(h -> h.addAll(re.getHeaders())).body(re.getBody())
             * .retrieve().toEntity(responseType), the body only where the entity can have one
             */
            private J transformExchangeRequestEntity(J.MethodInvocation mi, ExecutionContext ctx) {
                // Example: rt.exchange(req, Foo.class) becomes
                // rt.method(req.getMethod()).uri(req.getUrl()).headers(h ->
                // h.addAll(req.getHeaders())).body(req.getBody()).retrieve().toEntity(Foo.class).
                List<Expression> args = mi.getArguments();
                Expression requestEntity = args.get(0);
                Expression responseType = args.get(1);

                List<Object> paramList = new ArrayList<>();
                StringBuilder sb = new StringBuilder();

                // restClient
                sb.append("#{any()}");
                paramList.add(mi.getSelect());

                // Each placeholder is typed as RequestEntity so that getMethod, getUrl, getHeaders
                // and getBody resolve on it. The same expression is therefore repeated up to four
                // times.
                sb.append(".method(#{any(org.springframework.http.RequestEntity)}.getMethod())");
                paramList.add(requestEntity);

                sb.append(".uri(#{any(org.springframework.http.RequestEntity)}.getUrl())");
                paramList.add(requestEntity);

                sb.append(".headers(h -> h.addAll(#{any(org.springframework.http.RequestEntity)}.getHeaders()))");
                paramList.add(requestEntity);

                // Unlike the plain exchange rewrite, this one has no check for a literal null;
                // only hasVoidBody decides whether the body step is dropped.
                if (!MigrateToRestClientAPI.hasVoidBody(requestEntity)) {
                    sb.append(".body(#{any(org.springframework.http.RequestEntity)}.getBody())");
                    paramList.add(requestEntity);
                }

                sb.append(".retrieve().toEntity(#{any()})");
                paramList.add(responseType);

                // Same template setup as the other rewrites, replacing the whole exchange call.
                return JavaTemplate.builder(sb.toString())
                        .contextSensitive()
                        .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "spring-web-6.2.+", "spring-core-6.2.+"))
                        .imports(REST_CLIENT)
                        .build()
                        .apply(updateCursor(mi), mi.getCoordinates().replace(), paramList.toArray());
            }
        };
    }
}
