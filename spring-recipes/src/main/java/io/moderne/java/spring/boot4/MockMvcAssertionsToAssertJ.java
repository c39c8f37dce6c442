/*
 * Rewrites MockMvc result chains such as `mockMvc.perform(req).andExpect(...).andDo(...)` into a
 * single AssertJ `assertThat(...)` chain, as an OpenRewrite recipe. The visitor acts only on the
 * outermost link of a chain. `transformChain` walks inward through the selects to collect each
 * link, translates every matcher into a template fragment with its arguments, and applies one
 * `JavaTemplate` built from the fragments and an argument list kept in the same order. It then
 * puts the original line breaks back on the new calls through a flat list of prefixes. Chains that
 * contain `andReturn()`, are assigned to a variable, or do not start from a method call are
 * returned unchanged.
 */
package io.moderne.java.spring.boot4;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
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
import org.openrewrite.java.tree.JRightPadded;
import org.openrewrite.java.tree.Space;

public class MockMvcAssertionsToAssertJ extends Recipe {
    /**
     * Fully qualified type names that the method matcher patterns below are built from; the import
     * strings further down spell their names out in full rather than using these.
     */
    private static final String RESULT_ACTIONS = "org.springframework.test.web.servlet.ResultActions";
    private static final String STATUS_MATCHERS = "org.springframework.test.web.servlet.result.StatusResultMatchers";
    private static final String CONTENT_MATCHERS = "org.springframework.test.web.servlet.result.ContentResultMatchers";
    private static final String JSON_PATH_MATCHERS = "org.springframework.test.web.servlet.result.JsonPathResultMatchers";
    private static final String HEADER_MATCHERS = "org.springframework.test.web.servlet.result.HeaderResultMatchers";
    private static final String RESULT_MATCHERS_CLASS = "org.springframework.test.web.servlet.result.MockMvcResultMatchers";

    /**
     * Links of a ResultActions chain that the walk recognises; `(..)` accepts any argument list,
     * while `andReturn()` matches only the no-argument form.
     */
    private static final MethodMatcher AND_EXPECT = new MethodMatcher(RESULT_ACTIONS + " andExpect(..)");
    private static final MethodMatcher AND_DO = new MethodMatcher(RESULT_ACTIONS + " andDo(..)");
    private static final MethodMatcher AND_RETURN = new MethodMatcher(RESULT_ACTIONS + " andReturn()");
    /**
     * Decides the template base: a `MockMvc.perform` root is wrapped in `MockMvcTester`, and any
     * other root is passed to `assertThat` as is.
     */
    private static final MethodMatcher PERFORM = new MethodMatcher("org.springframework.test.web.servlet.MockMvc perform(..)");

    /**
     * Each status matcher maps to one fixed AssertJ call, except `is(int)`, whose argument is
     * carried into `hasStatus`.
     */
    private static final MethodMatcher STATUS_IS_OK = new MethodMatcher(STATUS_MATCHERS + " isOk()");
    private static final MethodMatcher STATUS_IS_INT = new MethodMatcher(STATUS_MATCHERS + " is(int)");
    private static final MethodMatcher STATUS_IS_CREATED = new MethodMatcher(STATUS_MATCHERS + " isCreated()");
    private static final MethodMatcher STATUS_IS_NO_CONTENT = new MethodMatcher(STATUS_MATCHERS + " isNoContent()");
    private static final MethodMatcher STATUS_IS_BAD_REQUEST = new MethodMatcher(STATUS_MATCHERS + " isBadRequest()");
    private static final MethodMatcher STATUS_IS_UNAUTHORIZED = new MethodMatcher(STATUS_MATCHERS + " isUnauthorized()");
    private static final MethodMatcher STATUS_IS_FORBIDDEN = new MethodMatcher(STATUS_MATCHERS + " isForbidden()");
    private static final MethodMatcher STATUS_IS_NOT_FOUND = new MethodMatcher(STATUS_MATCHERS + " isNotFound()");
    private static final MethodMatcher STATUS_IS_INTERNAL_SERVER_ERROR = new MethodMatcher(STATUS_MATCHERS + " isInternalServerError()");
    private static final MethodMatcher STATUS_IS_1XX = new MethodMatcher(STATUS_MATCHERS + " is1xxInformational()");
    private static final MethodMatcher STATUS_IS_2XX = new MethodMatcher(STATUS_MATCHERS + " is2xxSuccessful()");
    private static final MethodMatcher STATUS_IS_3XX = new MethodMatcher(STATUS_MATCHERS + " is3xxRedirection()");
    private static final MethodMatcher STATUS_IS_4XX = new MethodMatcher(STATUS_MATCHERS + " is4xxClientError()");
    private static final MethodMatcher STATUS_IS_5XX = new MethodMatcher(STATUS_MATCHERS + " is5xxServerError()");

    /**
     * The parameter list is part of each pattern, so `json(String)` and `json(String, boolean)`
     * need separate matchers.
     */
    private static final MethodMatcher CONTENT_STRING = new MethodMatcher(CONTENT_MATCHERS + " string(String)");
    private static final MethodMatcher CONTENT_CONTENT_TYPE_MEDIA = new MethodMatcher(CONTENT_MATCHERS + " contentType(org.springframework.http.MediaType)");
    private static final MethodMatcher CONTENT_CONTENT_TYPE_STRING = new MethodMatcher(CONTENT_MATCHERS + " contentType(String)");
    private static final MethodMatcher CONTENT_CONTENT_TYPE_COMPATIBLE = new MethodMatcher(CONTENT_MATCHERS + " contentTypeCompatibleWith(org.springframework.http.MediaType)");
    private static final MethodMatcher CONTENT_JSON_1 = new MethodMatcher(CONTENT_MATCHERS + " json(String)");
    private static final MethodMatcher CONTENT_JSON_2 = new MethodMatcher(CONTENT_MATCHERS + " json(String, boolean)");

    /**
     * These match the call made on the object returned by `jsonPath(...)`; the path expression
     * itself is read later from that inner call's arguments.
     */
    private static final MethodMatcher JSON_PATH_VALUE = new MethodMatcher(JSON_PATH_MATCHERS + " value(Object)");
    private static final MethodMatcher JSON_PATH_EXISTS = new MethodMatcher(JSON_PATH_MATCHERS + " exists()");
    private static final MethodMatcher JSON_PATH_DOES_NOT_EXIST = new MethodMatcher(JSON_PATH_MATCHERS + " doesNotExist()");
    private static final MethodMatcher JSON_PATH_IS_EMPTY = new MethodMatcher(JSON_PATH_MATCHERS + " isEmpty()");

    private static final MethodMatcher HEADER_STRING = new MethodMatcher(HEADER_MATCHERS + " string(String, String)");
    private static final MethodMatcher HEADER_EXISTS = new MethodMatcher(HEADER_MATCHERS + " exists(String)");
    private static final MethodMatcher HEADER_DOES_NOT_EXIST = new MethodMatcher(HEADER_MATCHERS + " doesNotExist(String)");

    /**
     * Unlike the other matchers, these two are static methods called directly on
     * `MockMvcResultMatchers`, with no intermediate matcher object.
     */
    private static final MethodMatcher REDIRECTED_URL = new MethodMatcher(RESULT_MATCHERS_CLASS + " redirectedUrl(String)");
    private static final MethodMatcher FORWARDED_URL = new MethodMatcher(RESULT_MATCHERS_CLASS + " forwardedUrl(String)");

    /**
     * `print()` is the only `andDo` handler that gets an AssertJ equivalent.
     */
    private static final MethodMatcher PRINT = new MethodMatcher("org.springframework.test.web.servlet.result.MockMvcResultHandlers print()");

    /**
     * Lombok generates `getDisplayName()` and `getDescription()` from these fields, and those
     * getters serve as the recipe's metadata.
     */
    @Getter
    final String displayName = "Migrate MockMvc `andExpect()` chains to AssertJ assertions";

    @Getter
    final String description = "Converts MockMvc Hamcrest-style `andExpect()` assertion chains to AssertJ-style fluent assertions using `assertThat()`. " +
            "Handles status, content, JSON path, header, redirect, and forward assertions.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The precondition lets the visitor run only on sources that call `andExpect`, so a file
        // whose chains use only `andDo` is never visited.
        return Preconditions.check(
                new UsesMethod<>(RESULT_ACTIONS + " andExpect(..)"),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // Calling super first rewrites the children before this node, so inner
                        // links of a chain are visited, and skipped, before the outermost link is
                        // reached.
                        J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                        if (!isResultActionsChainMethod(mi)) {
                            return mi;
                        }

                        // Skip inner links in a chain by checking if the parent is also an andExpect/andDo/andReturn chain
                        if (getCursor().getParentTreeCursor().getValue() instanceof J.MethodInvocation) {
                            // `getParentTreeCursor` steps over padding wrappers, so in
                            // `a.andExpect(x).andExpect(y)` the parent of the inner `andExpect` is
                            // the outer invocation, and only the outermost link goes on to be
                            // rewritten.
                            J.MethodInvocation parent = getCursor().getParentTreeCursor().getValue();
                            if (isResultActionsChainMethod(parent)) {
                                return mi;
                            }
                        }

                        // Skip chains assigned to variables
                        Object parentValue = getCursor().getParentTreeCursor().getValue();
                        // Replacing an assigned chain with an `assertThat` expression would change
                        // the value the variable receives, so such chains keep their ResultActions
                        // form.
                        if (parentValue instanceof J.VariableDeclarations.NamedVariable || parentValue instanceof J.Assignment) {
                            return mi;
                        }

                        // `updateCursor` points the cursor at the already visited `mi`, so the
                        // template is applied against the current tree rather than the pre-visit
                        // node.
                        return transformChain(mi, ctx, updateCursor(mi));
                    }

                    // Only these three links make up a chain; `perform` itself is the root, not a
                    // link.
                    private boolean isResultActionsChainMethod(J.MethodInvocation mi) {
                        return AND_EXPECT.matches(mi) || AND_DO.matches(mi) || AND_RETURN.matches(mi);
                    }

                    // Builds the replacement for one whole chain and returns it, or returns
                    // `outermost` unchanged when the chain cannot be converted; `cursor` must
                    // point at `outermost` for the template to replace it.
                    private J.MethodInvocation transformChain(J.MethodInvocation outermost, ExecutionContext ctx, Cursor cursor) {
                        // Walk the chain to collect andExpect/andDo/andReturn elements
                        List<ChainElement> elements = new ArrayList<>();

                        // The walk starts at the outermost call and follows selects inward,
                        // inserting each link at index 0 so the list ends in source order;
                        // `perform(r).andExpect(a).andDo(b)` yields [andExpect a, andDo b].
                        Object o = outermost;
                        while (o instanceof J.MethodInvocation) {
                            J.MethodInvocation mi = (J.MethodInvocation) o;
                            // The space after the select is the whitespace before the dot of this
                            // link, typically the newline and indent in front of `.andExpect`, and
                            // it is kept for reformatting later.
                            Space selectPadding = mi.getPadding().getSelect() != null ? mi.getPadding().getSelect().getAfter() : Space.EMPTY;
                            if (AND_EXPECT.matches(mi)) {
                                elements.add(0, new ChainElement(ChainType.AND_EXPECT, mi.getArguments().get(0), selectPadding));
                            } else if (AND_DO.matches(mi)) {
                                elements.add(0, new ChainElement(ChainType.AND_DO, mi.getArguments().get(0), selectPadding));
                            } else if (AND_RETURN.matches(mi)) {
                                elements.add(0, new ChainElement(ChainType.AND_RETURN, null, selectPadding));
                            } else {
                                // The loop stops at the first call that is not a link, which
                                // leaves `o` holding the chain root, usually the `perform(...)`
                                // call.
                                break;
                            }
                            o = mi.getSelect();
                        }

                        // Check if chain contains andReturn (not convertible)
                        boolean hasAndReturn = elements.stream().anyMatch(e -> e.type == ChainType.AND_RETURN);
                        // The chain is left alone when it contains `andReturn()`, which hands back
                        // an MvcResult that AssertJ cannot stand in for, or when the root is not a
                        // method call, such as a ResultActions variable.
                        if (hasAndReturn || elements.isEmpty() || !(o instanceof J.MethodInvocation)) {
                            return outermost;
                        }

                        J.MethodInvocation performCall = (J.MethodInvocation) o;

                        // Convert all elements
                        List<AssertJAssertion> chainableAssertions = new ArrayList<>();
                        List<AssertJAssertion> terminalAssertions = new ArrayList<>();

                        // Elements are handled in source order, so within each of the two lists
                        // the assertions keep the order they had in the chain.
                        for (ChainElement element : elements) {
                            if (element.type == ChainType.AND_DO) {
                                AssertJAssertion a = translateAndDo(element.expression);
                                if (a != null) {
                                    chainableAssertions.add(a.withPrefix(element.selectPadding));
                                }
                            } else if (element.type == ChainType.AND_EXPECT) {
                                AssertJAssertion a = translateResultMatcher(element.expression);
                                // Every terminal fragment starts with `.bodyJson()`, which turns
                                // the chain into a JSON body assertion, so only the first terminal
                                // is kept as terminal.
                                if (a != null && a.terminal && !terminalAssertions.isEmpty()) {
                                    // Only one terminal assertion can end the chain, later ones fall back to matches(...)
                                    a = null;
                                }
                                // Non-terminal fragments can be chained in any number; each copy
                                // carries the spacing of the `andExpect` it came from.
                                if (a != null) {
                                    if (a.terminal) {
                                        terminalAssertions.add(a.withPrefix(element.selectPadding));
                                    } else {
                                        chainableAssertions.add(a.withPrefix(element.selectPadding));
                                    }
                                } else {
                                    // Fallback: wrap matcher in .matches(...)
                                    chainableAssertions.add(new AssertJAssertion(".matches(#{any()})", false, element.selectPadding, element.expression));
                                }
                            }
                        }

                        // Build template with perform() as base, then chain assertions and terminals.
                        // A ResultActions is no AssertProvider, so a MockMvc request is performed through a MockMvcTester
                        boolean mockMvcPerform = PERFORM.matches(performCall);
                        // For `mockMvc.perform(get("/x"))` the base becomes
                        // `assertThat(MockMvcTester.create(mockMvc).perform(get("/x")))`; for any
                        // other root it is `assertThat(root)`.
                        StringBuilder template = new StringBuilder(mockMvcPerform ?
                                "assertThat(MockMvcTester.create(#{any()}).perform(#{any()}))" : "assertThat(#{any()})");
                        List<Object> templateArgs = new ArrayList<>();
                        // The arguments are appended in exactly the order their `#{any()}`
                        // placeholders appear in the template text, because the template fills
                        // placeholders by position.
                        if (mockMvcPerform) {
                            templateArgs.add(performCall.getSelect());
                            templateArgs.add(performCall.getArguments().get(0));
                        } else {
                            templateArgs.add(performCall);
                        }
                        // Chainable fragments all come before terminals, whatever the source
                        // order: `status().isOk()`, `jsonPath("$.a").value(1)` and
                        // `header().exists("X")` give
                        // `.hasStatusOk().containsHeader(#{any()}).bodyJson().extractingPath(#{any()}).isEqualTo(#{any()})`.
                        for (AssertJAssertion a : chainableAssertions) {
                            template.append(a.fragment);
                            templateArgs.addAll(Arrays.asList(a.args));
                        }
                        for (AssertJAssertion a : terminalAssertions) {
                            template.append(a.fragment);
                            templateArgs.addAll(Arrays.asList(a.args));
                        }

                        // Remove stale static imports before substitution
                        maybeRemoveImport("org.springframework.test.web.servlet.result.MockMvcResultMatchers.status");
                        maybeRemoveImport("org.springframework.test.web.servlet.result.MockMvcResultMatchers.content");
                        maybeRemoveImport("org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath");
                        maybeRemoveImport("org.springframework.test.web.servlet.result.MockMvcResultMatchers.header");
                        maybeRemoveImport("org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl");
                        maybeRemoveImport("org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl");
                        maybeRemoveImport("org.springframework.test.web.servlet.result.MockMvcResultHandlers.print");
                        // The Hamcrest and JUnit 4 static `assertThat` imports are dropped, if no
                        // longer used, so they cannot clash with the AssertJ static import added
                        // next.
                        maybeRemoveImport("org.hamcrest.MatcherAssert.assertThat");
                        maybeRemoveImport("org.junit.Assert.assertThat");
                        // OpenRewrite's `maybeAddImport` adds each import only when the rewritten
                        // code references it, so `HttpStatus` and `MockMvcTester` appear only
                        // where a fragment or the base uses them.
                        maybeAddImport("org.assertj.core.api.Assertions", "assertThat");
                        maybeAddImport("org.springframework.http.HttpStatus");
                        maybeAddImport("org.springframework.test.web.servlet.assertj.MockMvcTester");

                        // The parser sees AssertJ and Spring test jars plus the stub below, so the
                        // template's calls get type attribution; the result is cast to a method
                        // invocation because every template ends in a call, at minimum
                        // `assertThat(...)`.
                        J.MethodInvocation assertThat = (J.MethodInvocation) JavaTemplate.builder(template.toString())
                                .staticImports("org.assertj.core.api.Assertions.assertThat")
                                .imports("org.springframework.http.HttpStatus", "org.springframework.test.web.servlet.assertj.MockMvcTester")
                                .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "assertj-core-3", "spring-test-6.2", "spring-web-6", "spring-core-6")
                                        .dependsOn(ASSERTIONS_STUB))
                                .build()
                                .apply(cursor, outermost.getCoordinates().replace(), templateArgs.toArray());

                        // One prefix per method call in each fragment, so the original line breaks carry over
                        List<Space> flatPrefixes = new ArrayList<>();
                        // With `.hasStatusOk()` whose prefix is P1 and
                        // `.bodyJson().hasPath(#{any()})` whose prefix is P2, the list becomes
                        // [P1, P2, EMPTY]: one entry per call, with the prefix on the first call
                        // of each fragment.
                        for (AssertJAssertion a : chainableAssertions) {
                            addMethodPrefixes(flatPrefixes, a.prefix, a.fragment);
                        }
                        for (AssertJAssertion a : terminalAssertions) {
                            addMethodPrefixes(flatPrefixes, a.prefix, a.fragment);
                        }

                        // When there are no fragments, or the template root has no select, the
                        // bare template result is used as is.
                        if (!flatPrefixes.isEmpty() && assertThat.getPadding().getSelect() != null) {
                            return applySelectPrefixesAt(assertThat, flatPrefixes, 0);
                        }

                        return assertThat;
                    }

                    // Returns the `.debug()` fragment for `print()` and null for any other
                    // handler.
                    private @Nullable AssertJAssertion translateAndDo(@Nullable Expression expr) {
                        if (expr instanceof J.MethodInvocation && PRINT.matches((J.MethodInvocation) expr)) {
                            return new AssertJAssertion(".debug()", false);
                        }
                        return null;
                    }

                    // Returns the fragment for the first matcher that fits, or null when none
                    // does, in which case the caller wraps the original matcher in
                    // `.matches(...)`; anything other than a method call, such as a matcher held
                    // in a variable, returns null straight away.
                    private @Nullable AssertJAssertion translateResultMatcher(@Nullable Expression matcherExpr) {
                        if (!(matcherExpr instanceof J.MethodInvocation)) {
                            return null;
                        }
                        J.MethodInvocation matcher = (J.MethodInvocation) matcherExpr;

                        // Status matchers
                        if (STATUS_IS_OK.matches(matcher)) {
                            return new AssertJAssertion(".hasStatusOk()", false);
                        }

                        // The status argument is passed through unchanged, so `status().is(418)`
                        // becomes `.hasStatus(418)`.
                        if (STATUS_IS_INT.matches(matcher)) {
                            return new AssertJAssertion(".hasStatus(#{any()})", false,
                                    matcher.getArguments().get(0));
                        }

                        // The named status checks map to `HttpStatus` constants, which is why
                        // `HttpStatus` is listed among the template imports.
                        if (STATUS_IS_CREATED.matches(matcher)) {
                            return new AssertJAssertion(".hasStatus(HttpStatus.CREATED)", false);
                        }

                        if (STATUS_IS_NO_CONTENT.matches(matcher)) {
                            return new AssertJAssertion(".hasStatus(HttpStatus.NO_CONTENT)", false);
                        }

                        if (STATUS_IS_BAD_REQUEST.matches(matcher)) {
                            return new AssertJAssertion(".hasStatus(HttpStatus.BAD_REQUEST)", false);
                        }

                        if (STATUS_IS_UNAUTHORIZED.matches(matcher)) {
                            return new AssertJAssertion(".hasStatus(HttpStatus.UNAUTHORIZED)", false);
                        }

                        if (STATUS_IS_FORBIDDEN.matches(matcher)) {
                            return new AssertJAssertion(".hasStatus(HttpStatus.FORBIDDEN)", false);
                        }

                        if (STATUS_IS_NOT_FOUND.matches(matcher)) {
                            return new AssertJAssertion(".hasStatus(HttpStatus.NOT_FOUND)", false);
                        }

                        if (STATUS_IS_INTERNAL_SERVER_ERROR.matches(matcher)) {
                            return new AssertJAssertion(".hasStatus(HttpStatus.INTERNAL_SERVER_ERROR)", false);
                        }

                        if (STATUS_IS_1XX.matches(matcher)) {
                            return new AssertJAssertion(".hasStatus1xxInformational()", false);
                        }

                        if (STATUS_IS_2XX.matches(matcher)) {
                            return new AssertJAssertion(".hasStatus2xxSuccessful()", false);
                        }

                        if (STATUS_IS_3XX.matches(matcher)) {
                            return new AssertJAssertion(".hasStatus3xxRedirection()", false);
                        }

                        if (STATUS_IS_4XX.matches(matcher)) {
                            return new AssertJAssertion(".hasStatus4xxClientError()", false);
                        }

                        if (STATUS_IS_5XX.matches(matcher)) {
                            return new AssertJAssertion(".hasStatus5xxServerError()", false);
                        }

                        // Content matchers
                        if (CONTENT_STRING.matches(matcher)) {
                            // `content().string("ok")` becomes `.hasBodyTextEqualTo("ok")`, with
                            // the literal supplied as the template argument.
                            return new AssertJAssertion(".hasBodyTextEqualTo(#{any()})", false,
                                    matcher.getArguments().get(0));
                        }

                        if (CONTENT_CONTENT_TYPE_MEDIA.matches(matcher)) {
                            return new AssertJAssertion(".hasContentType(#{any()})", false,
                                    matcher.getArguments().get(0));
                        }

                        // Both the `MediaType` and the `String` overloads map to the same
                        // `hasContentType` fragment, and the argument is passed through as it
                        // stands.
                        if (CONTENT_CONTENT_TYPE_STRING.matches(matcher)) {
                            return new AssertJAssertion(".hasContentType(#{any()})", false,
                                    matcher.getArguments().get(0));
                        }

                        if (CONTENT_CONTENT_TYPE_COMPATIBLE.matches(matcher)) {
                            return new AssertJAssertion(".hasContentTypeCompatibleWith(#{any()})", false,
                                    matcher.getArguments().get(0));
                        }

                        // The one-argument `json` compares leniently, so it maps to
                        // `isLenientlyEqualTo`.
                        if (CONTENT_JSON_1.matches(matcher)) {
                            return new AssertJAssertion(".bodyJson().isLenientlyEqualTo(#{any()})", true,
                                    matcher.getArguments().get(0));
                        }

                        if (CONTENT_JSON_2.matches(matcher)) {
                            Expression strictArg = matcher.getArguments().get(1);
                            // Only a literal `true` selects strict comparison; `false`, a variable
                            // or any other expression falls back to the lenient form.
                            if (isLiteralTrue(strictArg)) {
                                return new AssertJAssertion(".bodyJson().isStrictlyEqualTo(#{any()})", true,
                                        matcher.getArguments().get(0));
                            }
                            return new AssertJAssertion(".bodyJson().isLenientlyEqualTo(#{any()})", true,
                                    matcher.getArguments().get(0));
                        }

                        // JSON path matchers
                        if (JSON_PATH_VALUE.matches(matcher) && matcher.getSelect() instanceof J.MethodInvocation) {
                            // The matcher's select is the `jsonPath(...)` call, and its first
                            // argument is the path, so `jsonPath("$.id").value(5)` yields path
                            // `"$.id"` and expected value `5`.
                            J.MethodInvocation jsonPathCall = (J.MethodInvocation) matcher.getSelect();
                            // Without a path argument the check falls through to the later
                            // matchers and finally to null.
                            if (!jsonPathCall.getArguments().isEmpty()) {
                                return new AssertJAssertion(".bodyJson().extractingPath(#{any()}).isEqualTo(#{any()})", true,
                                        jsonPathCall.getArguments().get(0),
                                        matcher.getArguments().get(0));
                            }
                        }

                        if (JSON_PATH_EXISTS.matches(matcher) && matcher.getSelect() instanceof J.MethodInvocation) {
                            J.MethodInvocation jsonPathCall = (J.MethodInvocation) matcher.getSelect();
                            if (!jsonPathCall.getArguments().isEmpty()) {
                                return new AssertJAssertion(".bodyJson().hasPath(#{any()})", true,
                                        jsonPathCall.getArguments().get(0));
                            }
                        }

                        if (JSON_PATH_DOES_NOT_EXIST.matches(matcher) && matcher.getSelect() instanceof J.MethodInvocation) {
                            J.MethodInvocation jsonPathCall = (J.MethodInvocation) matcher.getSelect();
                            if (!jsonPathCall.getArguments().isEmpty()) {
                                return new AssertJAssertion(".bodyJson().doesNotHavePath(#{any()})", true,
                                        jsonPathCall.getArguments().get(0));
                            }
                        }

                        // `isEmpty` is checked on the value extracted at the path, not on the
                        // whole body.
                        if (JSON_PATH_IS_EMPTY.matches(matcher) && matcher.getSelect() instanceof J.MethodInvocation) {
                            J.MethodInvocation jsonPathCall = (J.MethodInvocation) matcher.getSelect();
                            if (!jsonPathCall.getArguments().isEmpty()) {
                                return new AssertJAssertion(".bodyJson().extractingPath(#{any()}).isEmpty()", true,
                                        jsonPathCall.getArguments().get(0));
                            }
                        }

                        // Header matchers
                        if (HEADER_STRING.matches(matcher)) {
                            // Both header arguments are kept in order, so `header().string("X-A",
                            // "v")` becomes `.hasHeader("X-A", "v")`.
                            return new AssertJAssertion(".hasHeader(#{any()}, #{any()})", false,
                                    matcher.getArguments().get(0),
                                    matcher.getArguments().get(1));
                        }

                        if (HEADER_EXISTS.matches(matcher)) {
                            return new AssertJAssertion(".containsHeader(#{any()})", false,
                                    matcher.getArguments().get(0));
                        }

                        if (HEADER_DOES_NOT_EXIST.matches(matcher)) {
                            return new AssertJAssertion(".doesNotContainHeader(#{any()})", false,
                                    matcher.getArguments().get(0));
                        }

                        // Redirect / forward
                        if (REDIRECTED_URL.matches(matcher)) {
                            // Redirect and forward checks remain chainable because they assert on
                            // the result itself rather than on the body JSON.
                            return new AssertJAssertion(".hasRedirectedUrl(#{any()})", false,
                                    matcher.getArguments().get(0));
                        }

                        if (FORWARDED_URL.matches(matcher)) {
                            return new AssertJAssertion(".hasForwardedUrl(#{any()})", false,
                                    matcher.getArguments().get(0));
                        }

                        // Null here makes the caller wrap the original matcher in `.matches(...)`.
                        return null;
                    }

                    // Compares the literal's value to `Boolean.TRUE`, so a `false` literal, a null
                    // literal or any non-literal expression gives false.
                    private boolean isLiteralTrue(Expression expr) {
                        return expr instanceof J.Literal && Boolean.TRUE.equals(((J.Literal) expr).getValue());
                    }
                }
        );
    }

    /**
     * Adds one prefix per method call in the fragment: the original padding for the first call and
     * `Space.EMPTY` for the rest, so `.bodyJson().hasPath(..)` stays on one line.
     */
    private static void addMethodPrefixes(List<Space> prefixes, Space padding, String fragment) {
        int count = countMethodCalls(fragment);
        prefixes.add(padding);
        for (int i = 1; i < count; i++) {
            prefixes.add(Space.EMPTY);
        }
    }

    /**
     * Counts a dot only at the start of the fragment or right after `)`;
     * `.hasStatus(HttpStatus.CREATED)` counts 1, because the dot in `HttpStatus.CREATED` follows a
     * letter, and `.bodyJson().extractingPath(#{any()}).isEqualTo(#{any()})` counts 3.
     */
    private static int countMethodCalls(String fragment) {
        int count = 0;
        for (int i = 0; i < fragment.length(); i++) {
            if (fragment.charAt(i) == '.' && (i == 0 || fragment.charAt(i - 1) == ')')) {
                count++;
            }
        }
        return count;
    }

    private static J.MethodInvocation applySelectPrefixesAt(J.MethodInvocation mi, List<Space> prefixes, int depthFromOuter) {
        // The outermost call takes the last prefix and each step inward takes the one before it;
        // for [P1, P2, EMPTY] over `assertThat(..).hasStatusOk().bodyJson().hasPath(x)`, `hasPath`
        // gets EMPTY, `bodyJson` gets P2 and `hasStatusOk` gets P1.
        int prefixIndex = prefixes.size() - 1 - depthFromOuter;
        // The walk stops once the prefixes run out or a call has no select, which leaves the inner
        // calls untouched.
        if (prefixIndex < 0 || mi.getPadding().getSelect() == null) {
            return mi;
        }
        JRightPadded<Expression> selectPadding = mi.getPadding().getSelect();
        Expression element = selectPadding.getElement();
        // Recursion stops at index 0, so the call that receives the first prefix does not descend
        // into the `assertThat(...)` base.
        if (prefixIndex > 0 && element instanceof J.MethodInvocation) {
            element = applySelectPrefixesAt((J.MethodInvocation) element, prefixes, depthFromOuter + 1);
        }
        // The prefix goes on the space after the select, that is, before the dot, which reproduces
        // the original chain's line breaks.
        return mi.getPadding().withSelect(
                selectPadding.withElement(element).withAfter(prefixes.get(prefixIndex))
        );
    }

    /**
     * Holds one translated assertion: the template text, the values for its placeholders, and the
     * spacing to restore before its first call.
     */
    private static class AssertJAssertion {
        final String fragment;
        /**
         * Terminal fragments begin with `.bodyJson()`, so they are placed after every chainable
         * fragment, and at most one of them is used per chain.
         */
        final boolean terminal;
        final Space prefix;
        /**
         * The expressions fill the fragment's `#{any()}` placeholders in order, so their count
         * must equal the number of placeholders.
         */
        final Expression[] args;

        AssertJAssertion(String fragment, boolean terminal, Space prefix, Expression... args) {
            this.fragment = fragment;
            this.terminal = terminal;
            this.prefix = prefix;
            this.args = args;
        }

        AssertJAssertion(String fragment, boolean terminal, Expression... args) {
            this(fragment, terminal, Space.EMPTY, args);
        }

        /**
         * Returns a copy carrying the new prefix; the translated instance is left unchanged.
         */
        AssertJAssertion withPrefix(Space prefix) {
            return new AssertJAssertion(fragment, terminal, prefix, args);
        }
    }

    /**
     * Holds one chain link collected during the inward walk; `selectPadding` is the whitespace
     * that preceded its dot.
     */
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    private static class ChainElement {
        final ChainType type;
        /**
         * This is the `andExpect` matcher or `andDo` handler argument, and it is null for
         * `andReturn()`.
         */
        final @Nullable Expression expression;
        final Space selectPadding;
    }

    /**
     * Tells the three link kinds apart after the walk, so the conversion loop need not match each
     * call again.
     */
    private enum ChainType {
        AND_EXPECT, AND_DO, AND_RETURN
    }

    /**
     * Declares `assertThat(Object)` as returning `MvcTestResultAssert`, so that in the template
     * every base, including the `MockMvcTester` perform call, is typed for the MockMvc assertion
     * methods chained after it.
     */
    private static final String ASSERTIONS_STUB = "" +
            "package org.assertj.core.api;\n" +
            "public class Assertions {\n" +
            "  public static org.springframework.test.web.servlet.assertj.MvcTestResultAssert assertThat(Object actual) { return null; }\n" +
            "}\n";
}
