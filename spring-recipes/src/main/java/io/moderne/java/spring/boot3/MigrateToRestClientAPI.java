/*
 * Rewrites `RestTemplate`-style calls, already retyped to `RestClient` receivers, into
 * `RestClient` fluent chains. Each invocation is visited after its children. Calls without an
 * explicit receiver, or inside a Mockito stubbing or verification, are skipped. The first matching
 * `MethodMatcher` picks a builder. The general `transformCall` builds `method().uri(...)`, an
 * optional `.body(...)` and a retrieve chain; the two `exchange` forms get their own builders that
 * also copy entity headers. Every builder assembles a template string and an ordered argument
 * list. `applyTemplate` then parses these with a Kotlin or Java template, depending on the
 * enclosing compilation unit, and replaces the call.
 */
package io.moderne.java.spring.boot3;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.kotlin.KotlinParser;
import org.openrewrite.kotlin.KotlinTemplate;
import org.openrewrite.kotlin.tree.K;

@Value
@EqualsAndHashCode(callSuper = false)
public class MigrateToRestClientAPI extends Recipe {

    private static final String REST_CLIENT = "org.springframework.web.client.RestClient";

    /**
     * A leading `*` accepts any URL argument type. The trailing `..` accepts URI variables, which
     * `transformCall` appends after the URL inside `uri(...)`.
     */
    private static final MethodMatcher GET_FOR_OBJECT = new MethodMatcher(REST_CLIENT + " getForObject(*, java.lang.Class, ..)");
    private static final MethodMatcher GET_FOR_ENTITY = new MethodMatcher(REST_CLIENT + " getForEntity(*, java.lang.Class, ..)");
    private static final MethodMatcher POST_FOR_OBJECT = new MethodMatcher(REST_CLIENT + " postForObject(*, java.lang.Object, java.lang.Class, ..)");
    private static final MethodMatcher POST_FOR_ENTITY = new MethodMatcher(REST_CLIENT + " postForEntity(*, java.lang.Object, java.lang.Class, ..)");
    private static final MethodMatcher PATCH_FOR_OBJECT = new MethodMatcher(REST_CLIENT + " patchForObject(*, java.lang.Object, java.lang.Class, ..)");
    private static final MethodMatcher PUT = new MethodMatcher(REST_CLIENT + " put(*, java.lang.Object, ..)");
    private static final MethodMatcher DELETE = new MethodMatcher(REST_CLIENT + " delete(*, ..)");
    private static final MethodMatcher HEAD_FOR_HEADERS = new MethodMatcher(REST_CLIENT + " headForHeaders(*, ..)");
    private static final MethodMatcher POST_FOR_LOCATION = new MethodMatcher(REST_CLIENT + " postForLocation(*, java.lang.Object, ..)");
    private static final MethodMatcher OPTIONS_FOR_ALLOW = new MethodMatcher(REST_CLIENT + " optionsForAllow(*, ..)");
    /**
     * This form needs at least four arguments with an `HttpMethod` second. The `RequestEntity`
     * form takes exactly two arguments, so the two never match the same call.
     */
    private static final MethodMatcher EXCHANGE = new MethodMatcher(REST_CLIENT + " exchange(*, org.springframework.http.HttpMethod, *, *, ..)");
    private static final MethodMatcher EXCHANGE_REQUEST_ENTITY = new MethodMatcher(REST_CLIENT + " exchange(org.springframework.http.RequestEntity, *)");

    @Getter
    String displayName = "Migrate `RestTemplate` API calls to `RestClient`";

    @Getter
    String description = "Migrates Spring's `RestTemplate` to the modern `RestClient` API introduced in Spring Framework 6.1. " +
            "`RestClient` provides a fluent, synchronous API that is the recommended approach for new development. " +
            "This recipe converts constructor calls, type declarations, and common method invocations (`getForObject`, `getForEntity`, " +
            "`postForObject`, `postForEntity`, `patchForObject`, `put`, `delete`, `headForHeaders`, `postForLocation`, " +
            "`optionsForAllow`, `exchange`) to their `RestClient` equivalents.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaVisitor<ExecutionContext>() {

            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);
                // Unqualified calls are skipped because every template puts the receiver in its
                // first placeholder.
                if (mi.getSelect() == null) {
                    return mi;
                }
                // Calls that are part of a Mockito stubbing or verification are left as they are.
                if (withinMockitoInteraction(mi)) {
                    return mi;
                }
                // Each branch passes the HTTP method name, whether argument 1 is a request body,
                // and the retrieve chain; the first matching branch wins.
                if (GET_FOR_OBJECT.matches(mi)) {
                    return transformCall(mi, ctx, "get", false, "body");
                }
                if (GET_FOR_ENTITY.matches(mi)) {
                    return transformCall(mi, ctx, "get", false, "toEntity");
                }
                if (POST_FOR_OBJECT.matches(mi)) {
                    return transformCall(mi, ctx, "post", true, "body");
                }
                if (POST_FOR_ENTITY.matches(mi)) {
                    return transformCall(mi, ctx, "post", true, "toEntity");
                }
                if (PATCH_FOR_OBJECT.matches(mi)) {
                    return transformCall(mi, ctx, "patch", true, "body");
                }
                if (PUT.matches(mi)) {
                    return transformCall(mi, ctx, "put", true, "toBodilessEntity");
                }
                if (DELETE.matches(mi)) {
                    return transformCall(mi, ctx, "delete", false, "toBodilessEntity");
                }
                if (HEAD_FOR_HEADERS.matches(mi)) {
                    // After `toBodilessEntity()` the chain reads from the response: headers for
                    // `headForHeaders`, `getLocation()` for `postForLocation`, `getAllow()` for
                    // `optionsForAllow`.
                    return transformCall(mi, ctx, "head", false, "toBodilessEntity", "getHeaders");
                }
                if (POST_FOR_LOCATION.matches(mi)) {
                    return transformCall(mi, ctx, "post", true, "toBodilessEntity", "getHeaders", "getLocation");
                }
                if (OPTIONS_FOR_ALLOW.matches(mi)) {
                    return transformCall(mi, ctx, "options", false, "toBodilessEntity", "getHeaders", "getAllow");
                }
                if (EXCHANGE.matches(mi)) {
                    return transformExchange(mi, ctx);
                }
                if (EXCHANGE_REQUEST_ENTITY.matches(mi)) {
                    return transformExchangeRequestEntity(mi, ctx);
                }
                return mi;
            }

            private J transformCall(J.MethodInvocation mi, ExecutionContext ctx, String httpMethod,
                                    boolean sendsBody, String... retrieveChain) {
                List<Expression> args = mi.getArguments();
                // Only a chain starting with `body` or `toEntity` consumes a response class
                // argument, and then only `retrieveChain[0]` is emitted.
                boolean hasReturnType = retrieveChain.length > 0 && !"toBodilessEntity".equals(retrieveChain[0]);
                // Counts URL, optional body and optional response class. Example:
                // `postForObject(url, req, Foo.class, id)` gives 1 + 1 + 1 = 3, so arguments from
                // index 3 on (`id`) are URI variables.
                int fixedArgs = (sendsBody ? 1 : 0) + (hasReturnType ? 1 : 0) + 1;
                List<Object> paramList = new ArrayList<>();
                paramList.add(mi.getSelect());
                // Parameters are added in the same order as placeholders appear. The example
                // yields `select.post().uri(url, id).body(req).retrieve().body(Foo.class)` from
                // [select, url, id, req, Foo.class].
                StringBuilder sb = new StringBuilder("#{any()}." + httpMethod + "().uri(#{any()}");
                paramList.add(args.get(0));
                // For `put(url, body, v1)`, `fixedArgs` is 2, so `v1` joins `uri(url, v1)` while
                // `body` goes to `.body(...)`.
                for (int i = fixedArgs; i < args.size(); i++) {
                    sb.append(", #{any()}");
                    paramList.add(args.get(i));
                }
                sb.append(")");
                if (sendsBody) {
                    sb.append(".body(#{any()})");
                    paramList.add(args.get(1));
                }
                sb.append(".retrieve()");
                if (hasReturnType) {
                    // The response class sits right after the body when one is sent, otherwise
                    // right after the URL.
                    Expression type = args.get(sendsBody ? 2 : 1);
                    sb.append(".").append(retrieveChain[0]).append("(#{any(java.lang.Class)})");
                    paramList.add(type);
                } else {
                    // Used only for bodiless chains, none of which take arguments.
                    for (String method : retrieveChain) {
                        sb.append(".").append(method).append("()");
                    }
                }
                return applyTemplate(mi, ctx, sb.toString(), paramList);
            }

            private J transformExchange(J.MethodInvocation mi, ExecutionContext ctx) {
                List<Expression> args = mi.getArguments();
                Expression url = args.get(0);
                Expression method = args.get(1);
                Expression entity = args.get(2);
                Expression responseType = args.get(3);
                List<Object> paramList = new ArrayList<>();
                paramList.add(mi.getSelect());
                StringBuilder sb = new StringBuilder("#{any()}.method(#{any()}).uri(#{any()}");
                // The method placeholder precedes `uri` in the template, so argument 1 is added
                // before argument 0.
                paramList.add(method);
                paramList.add(url);
                // Arguments from index 4 on are URI variables.
                for (int i = 4; i < args.size(); i++) {
                    sb.append(", #{any()}");
                    paramList.add(args.get(i));
                }
                sb.append(")");
                // A null entity gives neither headers nor body, an entity without a body no body.
                boolean noEntity = J.Literal.isLiteralValue(entity, null);
                // Any entity other than a literal `null` has its headers copied via `headersFrom`.
                if (!noEntity) {
                    sb.append(headersFrom("org.springframework.http.HttpEntity"));
                    paramList.add(entity);
                }
                if (!noEntity && !hasVoidBody(entity)) {
                    sb.append(".body(#{any(org.springframework.http.HttpEntity)}.getBody())");
                    paramList.add(entity);
                }
                // The response type placeholder is untyped, so whatever type argument `exchange`
                // received is passed through to `toEntity`.
                sb.append(".retrieve().toEntity(#{any()})");
                paramList.add(responseType);
                return applyTemplate(mi, ctx, sb.toString(), paramList);
            }

            private J transformExchangeRequestEntity(J.MethodInvocation mi, ExecutionContext ctx) {
                List<Expression> args = mi.getArguments();
                Expression requestEntity = args.get(0);
                Expression responseType = args.get(1);
                List<Object> paramList = new ArrayList<>();
                paramList.add(mi.getSelect());
                // A `Void`-bodied request entity gets no `.body(...)` call, matching
                // `hasVoidBody`.
                boolean withBody = !hasVoidBody(requestEntity);
                String template = "#{any()}.method(#{any(org.springframework.http.RequestEntity)}.getMethod())" +
                        ".uri(#{any(org.springframework.http.RequestEntity)}.getUrl())" +
                        headersFrom("org.springframework.http.RequestEntity") +
                        (withBody ? ".body(#{any(org.springframework.http.RequestEntity)}.getBody())" : "") +
                        ".retrieve().toEntity(#{any()})";
                // Every placeholder takes its own parameter, so the request entity is added once
                // each for method, URL and headers, and a fourth time when a body is sent.
                paramList.add(requestEntity);
                paramList.add(requestEntity);
                paramList.add(requestEntity);
                if (withBody) {
                    paramList.add(requestEntity);
                }
                paramList.add(responseType);
                return applyTemplate(mi, ctx, template, paramList);
            }

            private String headersFrom(String entityType) {
                // Kotlin sources get a brace-delimited trailing lambda; Java gets a parenthesised
                // lambda argument.
                if (isKotlinSource()) {
                    // Kotlin sources get the trailing-lambda form.
                    return ".headers { h -> h.addAll(#{any(" + entityType + ")}.getHeaders()) }";
                }
                return ".headers(h -> h.addAll(#{any(" + entityType + ")}.getHeaders()))";
            }

            private J applyTemplate(J.MethodInvocation mi, ExecutionContext ctx, String template,
                                    List<Object> paramList) {
                // Both branches replace the whole invocation and resolve Spring types from bundled
                // classpath resources. `updateCursor(mi)` is needed because `mi` may differ from
                // the visited tree after the super call.
                if (isKotlinSource()) {
                    return KotlinTemplate.builder(template)
                            .parser(KotlinParser.builder()
                                    .classpathFromResources(ctx, "spring-web-6.2.+", "spring-core-6.2.+"))
                            .imports(REST_CLIENT)
                            .build()
                            .apply(updateCursor(mi), mi.getCoordinates().replace(), paramList.toArray());
                }
                return JavaTemplate.builder(template)
                        .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "spring-web-6.2.+", "spring-core-6.2.+"))
                        .imports(REST_CLIENT)
                        .build()
                        .apply(updateCursor(mi), mi.getCoordinates().replace(), paramList.toArray());
            }

            private boolean isKotlinSource() {
                // A source counts as Kotlin when any enclosing cursor value is a Kotlin
                // compilation unit.
                return getCursor().firstEnclosing(K.CompilationUnit.class) != null;
            }

            private boolean withinMockitoInteraction(J.MethodInvocation mi) {
                // This catches `verify(client).delete(url)`, whose select is the Mockito call.
                if (isMockitoCall(mi.getSelect())) {
                    return true;
                }
                // This catches `when(client.getForObject(url, Foo.class))`, where the call is
                // nested inside a Mockito call. The walk stops at the first enclosing block, so
                // code outside the current statement is not examined.
                for (Cursor c = getCursor().getParentTreeCursor(); !c.isRoot() && !(c.getValue() instanceof J.Block); c = c.getParentTreeCursor()) {
                    if (isMockitoCall(c.getValue())) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    // An entity typed with a Void body, as built without a body, never has one; sending its null body fails.
    static boolean hasVoidBody(Expression entity) {
        // A raw or non-parameterized entity type gives false, so its body is still sent; only a
        // first type argument of exactly `java.lang.Void` gives true.
        JavaType.Parameterized type = TypeUtils.asParameterized(entity.getType());
        return type != null && TypeUtils.isOfClassType(type.getTypeParameters().get(0), "java.lang.Void");
    }

    private static boolean isMockitoCall(@Nullable Object tree) {
        if (!(tree instanceof J.MethodInvocation)) {
            return false;
        }
        JavaType.Method methodType = ((J.MethodInvocation) tree).getMethodType();
        // An unresolved method type gives false. Any declaring type in a package starting with
        // `org.mockito` counts as a Mockito call.
        return methodType != null && methodType.getDeclaringType().getPackageName().startsWith("org.mockito");
    }
}
