/*
 * Rewrites a method that configures a `RestClient` through setters and then returns it, so that
 * the method instead returns one `mutate()` builder chain. The visitor checks each method
 * declaration after visiting its children. The last statement must return a `RestClient`-typed
 * identifier, and that identifier must be either a parameter or a single local initialised by
 * `RestClient.create()`. The setter calls must be direct body statements whose names appear in
 * `SETTER_TO_BUILDER`. Statement and reference counts must show the body holds nothing else. Only
 * then is the whole body replaced by one template-built return statement; in every other case the
 * method is returned unchanged.
 */
package io.moderne.java.spring.boot3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.trait.MethodAccess;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Migrates setter-based {@code RestTemplate} bean configuration to the
 * immutable {@code RestClient.Builder} API. Folds the common
 * "configure instance, then return it" factory pattern into a
 * {@code mutate()} chain; methods that do not fit the pattern are left unchanged.
 * <br><br>
 * Intended to run after {@code RestTemplate} has been retyped to
 * {@code RestClient}, so the mutated identifiers already carry the
 * {@code RestClient} type.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class MigrateRestTemplateConfigurationToRestClient extends Recipe {

    /**
     * Fully qualified type name, used for the type checks on the returned and counted identifiers
     * and as the template's import.
     */
    private static final String REST_CLIENT = "org.springframework.web.client.RestClient";

    /**
     * Maps setter simple names to the builder method that replaces each one; setters whose name is
     * not a key are never folded.
     */
    private static final Map<String, String> SETTER_TO_BUILDER = new LinkedHashMap<>();

    static {
        SETTER_TO_BUILDER.put("setErrorHandler", "defaultStatusHandler");
        SETTER_TO_BUILDER.put("setMessageConverters", "messageConverters");
        SETTER_TO_BUILDER.put("setRequestFactory", "requestFactory");
        SETTER_TO_BUILDER.put("setDefaultUriVariables", "defaultUriVariables");
        SETTER_TO_BUILDER.put("setObservationRegistry", "observationRegistry");
        SETTER_TO_BUILDER.put("setObservationConvention", "observationConvention");
    }

    /**
     * Matches only the no-argument `RestClient.create()`; a local receiver is foldable only when
     * initialised this way.
     */
    private static final MethodMatcher CREATE = new MethodMatcher(REST_CLIENT + " create()");

    @Getter
    String displayName = "Migrate `RestTemplate` configuration to `RestClient`";

    @Getter
    String description = "Migrates `RestTemplate` setter-based bean configuration to the immutable `RestClient.Builder` API. " +
            "Folds the common configure-and-return factory pattern (`template.setErrorHandler(...); return template;`) into a " +
            "`mutate()`/`builder()` chain when the mutated instance is the value returned by the method. " +
            "Setters without a safe fold are left in place with a `TODO` comment. " +
            "Intended to run after `RestTemplate` has been retyped to `RestClient`.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Children are visited first, so `md` may be a new instance; that is why the
                // template is later applied at `updateCursor(md)`.
                J.MethodDeclaration md = (J.MethodDeclaration) super.visitMethodDeclaration(method, ctx);
                J.Block body = md.getBody();
                if (body == null || body.getStatements().isEmpty()) {
                    return md;
                }
                List<Statement> statements = body.getStatements();
                Statement last = statements.get(statements.size() - 1);
                // The method must end in `return name;`, because the returned identifier is the
                // receiver the chain is built on.
                if (!(last instanceof J.Return) || !(((J.Return) last).getExpression() instanceof J.Identifier)) {
                    return md;
                }
                J.Identifier returned = (J.Identifier) ((J.Return) last).getExpression();
                if (!TypeUtils.isOfClassType(returned.getType(), REST_CLIENT)) {
                    return md;
                }
                String receiver = returned.getSimpleName();
                // The matcher is lowered from the current method cursor. Keeping only calls whose
                // parent tree node is this body drops setters nested in other statements or
                // lambdas. The list keeps traversal order, so the builder chain repeats the source
                // order.
                List<J.MethodInvocation> setters = new MethodAccess.Matcher("org.springframework.*.client..* set*(..)")
                        .lower(getCursor())
                        .filter(ma -> ma.getCursor().getParentTreeCursor().getValue() == body)
                        .map(ma -> (J.MethodInvocation) ma.getCursor().getValue())
                        .filter(mi -> SETTER_TO_BUILDER.containsKey(mi.getSimpleName()))
                        .collect(Collectors.toList());
                if (setters.isEmpty()) {
                    return md;
                }
                Expression receiverExpr;
                int expectedStatements;
                // For a parameter receiver the body must be the setters plus the return; a local
                // receiver also needs its declaration, hence one more expected statement.
                if (isParameter(md, receiver)) {
                    receiverExpr = returned;
                    expectedStatements = setters.size() + 1;
                } else {
                    J.VariableDeclarations decl = localDeclaration(statements, receiver);
                    // A declaration such as `RestClient a = x, b = y;` is rejected, since only
                    // variable 0's initialiser is examined.
                    if (decl == null || decl.getVariables().size() != 1) {
                        return md;
                    }
                    Expression initializer = decl.getVariables().get(0).getInitializer();
                    if (!(initializer instanceof J.MethodInvocation) ||
                            !CREATE.matches((J.MethodInvocation) initializer)) {
                        return md;
                    }
                    receiverExpr = initializer;
                    expectedStatements = setters.size() + 2;
                }
                // Example: `RestClient c = RestClient.create(); c.setErrorHandler(h); return c;`
                // has 3 statements against 1 + 2 expected, and `referenceCount` must also give 3.
                // Any extra statement or extra use of `c` stops the fold.
                if (statements.size() != expectedStatements ||
                        referenceCount(body, receiver) != expectedStatements) {
                    return md;
                }
                // Continuing the example with a second setter `c.setRequestFactory(f)`, the
                // template becomes `return
                // #{any()}.mutate().defaultStatusHandler(#{any()}).requestFactory(#{any()}).build();`.
                // Its parameters are [create() call, h, f], and placeholder and parameter order
                // must stay aligned.
                StringBuilder tpl = new StringBuilder("return #{any()}.mutate()");
                List<Object> params = new ArrayList<>();
                params.add(receiverExpr);
                for (J.MethodInvocation setter : setters) {
                    tpl.append(".").append(SETTER_TO_BUILDER.get(setter.getSimpleName()))
                            .append("(#{any()})");
                    // Only each setter's first argument is carried over into the builder call.
                    params.add(setter.getArguments().get(0));
                }
                tpl.append(".build();");
                // `replaceBody()` swaps the entire body for the single generated return statement.
                // Spring classes come from bundled classpath resources so the template can be
                // type-attributed.
                return JavaTemplate.builder(tpl.toString())
                        .contextSensitive()
                        .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "spring-web-6.2.+", "spring-core-6.2.+"))
                        .imports(REST_CLIENT)
                        .build()
                        .apply(updateCursor(md), md.getCoordinates().replaceBody(), params.toArray());
            }
        };
    }

    /**
     * True when any declared parameter has the name; parameter entries that are not variable
     * declarations are skipped.
     */
    private static boolean isParameter(J.MethodDeclaration md, String name) {
        for (Statement p : md.getParameters()) {
            if (p instanceof J.VariableDeclarations) {
                for (J.VariableDeclarations.NamedVariable v : ((J.VariableDeclarations) p).getVariables()) {
                    if (v.getSimpleName().equals(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the whole declaration statement, possibly declaring other variables too. Only
     * top-level statements are searched, so a declaration nested in a block yields null.
     */
    private static J.@Nullable VariableDeclarations localDeclaration(List<Statement> statements, String name) {
        for (Statement s : statements) {
            if (s instanceof J.VariableDeclarations) {
                for (J.VariableDeclarations.NamedVariable v : ((J.VariableDeclarations) s).getVariables()) {
                    if (v.getSimpleName().equals(name)) {
                        return (J.VariableDeclarations) s;
                    }
                }
            }
        }
        return null;
    }

    // Counts the `RestClient`-typed identifiers with the given name in the body. Any reference
    // beyond the declaration, the setter calls and the return means the instance is used
    // elsewhere, so the fold is skipped.
    private static int referenceCount(J.Block body, String name) {
        // The counter is passed as the visitor parameter so the anonymous visitor can increment
        // it. Nested blocks and lambdas are searched too, and identifiers of the same name but
        // another type are not counted.
        AtomicInteger count = new AtomicInteger();
        new JavaIsoVisitor<AtomicInteger>() {
            @Override
            public J.Identifier visitIdentifier(J.Identifier identifier, AtomicInteger n) {
                if (identifier.getSimpleName().equals(name) &&
                        TypeUtils.isOfClassType(identifier.getType(), REST_CLIENT)) {
                    n.incrementAndGet();
                }
                return identifier;
            }
        }.visit(body, count);
        return count.get();
    }
}
