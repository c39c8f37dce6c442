/*
 * Migrates `MockMvc` usages to `MockMvcTester` in three sequential passes over each source file
 * that references `MockMvc`. The first pass retypes references with `ChangeType`. The second
 * rewrites `MockMvcBuilders` setup chains ending in `build()` into `MockMvcTester.of` or
 * `MockMvcTester.from`. The third renames identifiers and declarations called `mockMvc`. The order
 * matters: the rename pass only matches names already typed as `MockMvcTester`, so it depends on
 * the first pass having run. Each builder rewrite uses a `JavaTemplate` parsed against spring-test
 * resources, carrying the original controller, context and `apply()` arguments over as
 * placeholders.
 */
package io.moderne.java.spring.boot4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.ChangeType;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Migrates Spring Framework's {@code MockMvc} to the AssertJ-based {@code MockMvcTester}.
 * <p>
 * Converts:
 * <ul>
 *   <li>{@code MockMvc} field and local variable types to {@code MockMvcTester}</li>
 *   <li>Renames {@code mockMvc} variables/fields to {@code mockMvcTester}</li>
 *   <li>{@code MockMvcBuilders.standaloneSetup(controller).build()}
 *       to {@code MockMvcTester.of(controller)}</li>
 *   <li>{@code MockMvcBuilders.webAppContextSetup(ctx).build()}
 *       to {@code MockMvcTester.from(ctx)}</li>
 * </ul>
 * Preserves existing variable names if not {@code mockMvc}.
 */
public class MockMvcToMockMvcTester extends Recipe {

    private static final String MOCK_MVC = "org.springframework.test.web.servlet.MockMvc";
    private static final String MOCK_MVC_TESTER = "org.springframework.test.web.servlet.assertj.MockMvcTester";
    private static final String MOCK_MVC_BUILDERS = "org.springframework.test.web.servlet.setup.MockMvcBuilders";

    /**
     * Both matchers accept any argument list; the visitor decides later how many arguments to
     * carry over.
     */
    private static final MethodMatcher STANDALONE_SETUP = new MethodMatcher(
        MOCK_MVC_BUILDERS + " standaloneSetup(..)");
    private static final MethodMatcher WEB_APP_CONTEXT_SETUP = new MethodMatcher(
        MOCK_MVC_BUILDERS + " webAppContextSetup(..)");

    @Getter
    final String displayName = "Migrate `MockMvc` to `MockMvcTester`";

    @Getter
    final String description = "Converts `MockMvc` fields and initialization to `MockMvcTester`. " +
                               "Changes field types, renames fields from `mockMvc` to `mockMvcTester`, " +
                               "and converts `MockMvcBuilders.standaloneSetup().build()` " +
                               "to `MockMvcTester.of()` and `MockMvcBuilders.webAppContextSetup().build()` " +
                               "to `MockMvcTester.from()`.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The whole three-pass pipeline is skipped for sources that do not use `MockMvc`.
        return Preconditions.check(
            new UsesType<>(MOCK_MVC, false),
            new TreeVisitor<Tree, ExecutionContext>() {
                @Override
                public org.openrewrite.Tree preVisit(org.openrewrite.Tree tree, ExecutionContext ctx) {
                    // Stopping here keeps the outer visitor from descending; the nested visitors
                    // below each process the entire tree themselves.
                    stopAfterPreVisit();
                    // Three-phase visitor:
                    // 1. ChangeType rewrites all type references in a single pass
                    // 2. convertBuilders handles MockMvcBuilders pattern
                    // 3. renameVariables renames mockMvc to mockMvcTester
                    Tree result = tree;
                    // `ChangeType` runs as a full visit of its own, so every `MockMvc` reference
                    // is retyped before the later passes inspect types.
                    result = new ChangeType(MOCK_MVC, MOCK_MVC_TESTER, true)
                        .getVisitor().visit(result, ctx);
                    // Passing the parent cursor gives each nested visitor the same tree position
                    // that this visitor was called at.
                    result = convertBuilders().visitNonNull(result, ctx, getCursor().getParentOrThrow());
                    result = renameVariables().visitNonNull(result, ctx, getCursor().getParentOrThrow());
                    return result;
                }
            }
        );
    }

    private TreeVisitor<?, ExecutionContext> convertBuilders() {
        // When the file does not use `MockMvcBuilders`, this pass leaves the tree unchanged.
        return Preconditions.check(
            new UsesType<>(MOCK_MVC_BUILDERS, false),
            new JavaIsoVisitor<>() {
                @Override
                public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                    J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                    // Only a `build()` whose select is another invocation can end a setup chain;
                    // every other call passes through unchanged.
                    if (!"build".equals(mi.getSimpleName()) || !(mi.getSelect() instanceof J.MethodInvocation)) {
                        return mi;
                    }

                    // Walk the chain: build() -> apply()* -> standaloneSetup(controller) or webAppContextSetup(ctx)
                    List<Expression> applyArgs = new ArrayList<>();
                    J.MethodInvocation current = (J.MethodInvocation) mi.getSelect();
                    // For `standaloneSetup(c).apply(a).apply(b).build()`, the walk collects
                    // `applyArgs = [a, b]`, because prepending restores source order. Any other
                    // intermediate call, an `apply()` with no arguments, or a chain that ends
                    // without a setup call makes the method return early with the call unchanged.
                    while (!STANDALONE_SETUP.matches(current) && !WEB_APP_CONTEXT_SETUP.matches(current)) {
                        if (!"apply".equals(current.getSimpleName()) || current.getArguments().isEmpty() ||
                            !(current.getSelect() instanceof J.MethodInvocation)) {
                            return mi; // Unexpected chain — bail
                        }
                        // Only the first argument of each `apply()` is kept.
                        applyArgs.add(0, current.getArguments().get(0));
                        current = (J.MethodInvocation) current.getSelect();
                    }

                    J.MethodInvocation setup = current;

                    if (STANDALONE_SETUP.matches(setup)) {
                        List<Expression> args = setup.getArguments();
                        // One placeholder per controller, so two controllers give `#{any()},
                        // #{any()}` and keep their original argument order.
                        String controllers = String.join(", ", Collections.nCopies(args.size(), "#{any()}"));
                        maybeAddImport(MOCK_MVC_TESTER);

                        if (applyArgs.isEmpty()) {
                            // MockMvcTester.of(controllers)
                            maybeRemoveImport(MOCK_MVC_BUILDERS);
                            return JavaTemplate.builder("MockMvcTester.of(" + controllers + ")")
                                .imports(MOCK_MVC_TESTER)
                                .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "spring-test-6.2"))
                                .build()
                                .apply(updateCursor(mi), mi.getCoordinates().replace(),
                                    args.toArray());
                        } else {
                            // MockMvcTester.of(List.of(controllers), builder -> builder.apply(filter).build())
                            maybeRemoveImport(MOCK_MVC_BUILDERS);
                            maybeAddImport("org.springframework.test.web.servlet.setup.StandaloneMockMvcBuilder");
                            // With controller `c` and filter `a`, the template is
                            // `MockMvcTester.of(java.util.List.of(#{any()}),
                            // (StandaloneMockMvcBuilder builder) ->
                            // builder.apply(#{any()}).build())`. The lambda parameter is
                            // explicitly typed with `StandaloneMockMvcBuilder`, which is why that
                            // import is added.
                            StringBuilder tpl = new StringBuilder("MockMvcTester.of(java.util.List.of(" + controllers + "), (StandaloneMockMvcBuilder builder) -> builder");
                            // Controllers come first, then the `apply` arguments, matching the
                            // left-to-right order of the placeholders.
                            List<Object> tplArgs = new ArrayList<>(args);
                            for (Expression applyArg : applyArgs) {
                                tpl.append(".apply(#{any()})");
                                tplArgs.add(applyArg);
                            }
                            tpl.append(".build())");
                            return JavaTemplate.builder(tpl.toString())
                                .imports(MOCK_MVC_TESTER,
                                    "org.springframework.test.web.servlet.setup.StandaloneMockMvcBuilder")
                                .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "spring-test-6.2"))
                                .build()
                                .apply(updateCursor(mi), mi.getCoordinates().replace(),
                                    tplArgs.toArray());
                        }
                    }

                    if (WEB_APP_CONTEXT_SETUP.matches(setup)) {
                        List<Expression> args = setup.getArguments();
                        maybeAddImport(MOCK_MVC_TESTER);

                        if (applyArgs.isEmpty()) {
                            // MockMvcTester.from(context)
                            maybeRemoveImport(MOCK_MVC_BUILDERS);
                            // Only the first setup argument, the context, is carried over.
                            return JavaTemplate.builder("MockMvcTester.from(#{any()})")
                                .imports(MOCK_MVC_TESTER)
                                .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "spring-test-6.2"))
                                .build()
                                .apply(updateCursor(mi), mi.getCoordinates().replace(),
                                    args.get(0));
                        } else {
                            // MockMvcTester.from(context, builder -> builder.apply(...).build())
                            maybeRemoveImport(MOCK_MVC_BUILDERS);
                            maybeAddImport("org.springframework.test.web.servlet.setup.DefaultMockMvcBuilder");
                            // The lambda parameter is typed as `DefaultMockMvcBuilder`, the
                            // builder for the web-app-context case, and the replayed `apply()`
                            // calls chain from it in their original order.
                            StringBuilder tpl = new StringBuilder("MockMvcTester.from(#{any()}, (DefaultMockMvcBuilder builder) -> builder");
                            List<Object> tplArgs = new ArrayList<>();
                            tplArgs.add(args.get(0));
                            for (Expression applyArg : applyArgs) {
                                tpl.append(".apply(#{any()})");
                                tplArgs.add(applyArg);
                            }
                            tpl.append(".build())");
                            return JavaTemplate.builder(tpl.toString())
                                .imports(MOCK_MVC_TESTER,
                                    "org.springframework.test.web.servlet.setup.DefaultMockMvcBuilder")
                                .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "spring-test-6.2"))
                                .build()
                                .apply(updateCursor(mi), mi.getCoordinates().replace(),
                                    tplArgs.toArray());
                        }
                    }

                    // Reached when the setup call matches neither branch; the call is returned as
                    // visited.
                    return mi;
                }
            }
        );
    }

    /**
     * Renames only names exactly equal to `mockMvc` that are attributed as `MockMvcTester`, so
     * other names, and identifiers without that type, keep their original spelling.
     */
    private TreeVisitor<?, ExecutionContext> renameVariables() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Identifier visitIdentifier(J.Identifier identifier, ExecutionContext ctx) {
                J.Identifier id = super.visitIdentifier(identifier, ctx);
                // References and field accesses are both identifiers, so each use of the variable
                // is renamed along with its declaration.
                if ("mockMvc".equals(id.getSimpleName()) &&
                    TypeUtils.isOfClassType(id.getType(), MOCK_MVC_TESTER)) {
                    id = id.withSimpleName("mockMvcTester");
                    // The attached field type is renamed too, so that the attribution stays
                    // consistent with the new simple name.
                    if (id.getFieldType() != null) {
                        id = id.withFieldType(
                            id.getFieldType().withName("mockMvcTester")
                        );
                    }
                }
                return id;
            }

            @Override
            public J.VariableDeclarations.NamedVariable visitVariable(
                    J.VariableDeclarations.NamedVariable variable, ExecutionContext ctx) {
                J.VariableDeclarations.NamedVariable nv = super.visitVariable(variable, ctx);
                org.openrewrite.java.tree.JavaType.Variable varType = nv.getVariableType();
                // The declaration is matched through its variable type rather than its source
                // text, so an unattributed declaration is left unchanged.
                if (varType != null && "mockMvc".equals(varType.getName()) &&
                    TypeUtils.isOfClassType(varType.getType(), MOCK_MVC_TESTER)) {
                    // Both the name identifier and the variable type are updated together so that
                    // the declaration and its attribution agree.
                    nv = nv.withName(nv.getName().withSimpleName("mockMvcTester"))
                        .withVariableType(varType.withName("mockMvcTester"));
                }
                return nv;
            }
        };
    }
}
