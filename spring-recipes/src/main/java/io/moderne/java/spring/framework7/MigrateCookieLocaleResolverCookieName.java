/*
 * Folds a `setCookieName(name)` call into the no-arg `new CookieLocaleResolver()` that initializes
 * the same local variable in the same block, then deletes the setter statement. Each block is
 * first scanned by findCookieNamesToInline, which picks pairs of variable name and argument
 * expression. These pairs and an empty "applied" set are stored as cursor messages on the block.
 * visitNewClass reads them while the block's children are visited, replaces a matching constructor
 * and records the variable name, and visitBlock then drops the setter statements for the recorded
 * names. Only direct statements of one block are paired, and a pair is dropped when moving the
 * argument up could change what it refers to.
 */
package io.moderne.java.spring.framework7;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Statement;

/**
 * Migrate {@code CookieLocaleResolver#setCookieName(String)} to the {@code String} constructor.
 * <p>
 * <strong>Rationale:</strong> Spring Framework 6.0 deprecated {@code CookieLocaleResolver#setCookieName(String)}.
 * Spring Framework 7.0 removed the setter in favor of the {@code CookieLocaleResolver(String)} constructor.
 * <p>
 * <strong>Source migration:</strong> This recipe moves the cookie name argument from {@code setCookieName(String)}
 * into the corresponding {@code new CookieLocaleResolver(String)} constructor call, then removes the setter call.
 * The transformation only applies when the setter argument can be inlined safely.
 */
public class MigrateCookieLocaleResolverCookieName extends Recipe {

    private static final String COOKIE_LOCALE_RESOLVER = "org.springframework.web.servlet.i18n.CookieLocaleResolver";
    private static final MethodMatcher SET_COOKIE_NAME = new MethodMatcher(COOKIE_LOCALE_RESOLVER + " setCookieName(java.lang.String)");
    private static final MethodMatcher NO_ARG_CONSTRUCTOR = new MethodMatcher(COOKIE_LOCALE_RESOLVER + " <constructor>()");
    /**
     * Cursor message key for the map from variable name to cookie name expression, built for the
     * block being visited.
     */
    private static final String PENDING = "io.moderne.java.spring.framework7.cookieLocaleResolverCookieNames";
    /**
     * Cursor message key for the set of variable names whose constructor was rewritten; setters
     * are removed only for these names.
     */
    private static final String APPLIED = "io.moderne.java.spring.framework7.cookieLocaleResolverCookieNamesApplied";

    @Override
    public String getDisplayName() {
        return "Migrate `CookieLocaleResolver#setCookieName(String)` to the constructor";
    }

    @Override
    public String getDescription() {
        return "`CookieLocaleResolver#setCookieName(String)` was deprecated in Spring Framework 6.0 and removed " +
               "in Spring Framework 7.0. This recipe moves the cookie name into the `CookieLocaleResolver(String)` " +
               "constructor and removes the setter call.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesMethod<>(SET_COOKIE_NAME), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Block visitBlock(J.Block block, ExecutionContext ctx) {
                // The messages sit on this block's cursor, and a nested block stores its own, so
                // getNearestMessage in visitNewClass sees the map of the innermost enclosing
                // block.
                Map<String, Expression> pending = findCookieNamesToInline(block);
                Set<String> applied = new HashSet<>();
                getCursor().putMessage(PENDING, pending);
                getCursor().putMessage(APPLIED, applied);

                J.Block b = super.visitBlock(block, ctx);
                // If no constructor was rewritten, the block comes back unchanged, and pending
                // setters stay in place.
                if (applied.isEmpty()) {
                    return b;
                }

                // ListUtils.map drops elements mapped to null, which deletes each setter statement
                // whose receiver name was applied; the ambiguity filter leaves at most one such
                // setter per name in this block.
                return b.withStatements(ListUtils.map(b.getStatements(), statement ->
                        isSetCookieNameOn(statement, applied) ? null : statement));
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                J.NewClass nc = super.visitNewClass(newClass, ctx);
                // Only a no-arg constructor used directly as a variable's initializer qualifies; a
                // constructor passed as an argument or used in an assignment is left alone.
                if (!NO_ARG_CONSTRUCTOR.matches(nc) || !(getCursor().getParentTreeCursor().getValue() instanceof J.VariableDeclarations.NamedVariable)) {
                    return nc;
                }

                @SuppressWarnings("unchecked")
                Map<String, Expression> pending = getCursor().getNearestMessage(PENDING);
                if (pending == null) {
                    return nc;
                }

                J.VariableDeclarations.NamedVariable variable = getCursor().getParentTreeCursor().getValue();
                // Lookup is by simple name; pending only holds names whose single-variable
                // declaration in this block comes before its setter.
                Expression cookieName = pending.get(variable.getSimpleName());
                if (cookieName == null) {
                    return nc;
                }

                @SuppressWarnings("unchecked")
                Set<String> applied = getCursor().getNearestMessage(APPLIED);
                if (applied != null) {
                    // Recording the name is what lets visitBlock remove the setter after the
                    // children have been visited.
                    applied.add(variable.getSimpleName());
                }

                // The whole creation expression is replaced with the String constructor, reusing
                // the original argument expression unchanged.
                return JavaTemplate.builder("new CookieLocaleResolver(#{any(java.lang.String)})")
                        .imports(COOKIE_LOCALE_RESOLVER)
                        .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx,
                                        "spring-webmvc-6.2",
                                        "spring-context-6.2",
                                        "spring-web-6.2",
                                        "jakarta.servlet-api"))
                        .build()
                        .apply(updateCursor(nc), nc.getCoordinates().replace(), cookieName);
            }
        });
    }

    /**
     * Returns the map from variable name to cookie name argument for this block's direct
     * statements, or an empty map when nothing qualifies.
     */
    private static Map<String, Expression> findCookieNamesToInline(J.Block block) {
        Map<String, Integer> setterIndexes = new HashMap<>();
        Set<String> ambiguous = new HashSet<>();
        // First pass: each receiver name maps to the index of its setter statement, and a name
        // seen twice is marked ambiguous; with `r.setCookieName("a"); r.setCookieName("b");`, r is
        // dropped and neither call is migrated.
        for (int i = 0; i < block.getStatements().size(); i++) {
            String target = setCookieNameTarget(block.getStatements().get(i));
            if (target != null && setterIndexes.put(target, i) != null) {
                ambiguous.add(target);
            }
        }
        setterIndexes.keySet().removeAll(ambiguous);
        if (setterIndexes.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, Expression> pending = new HashMap<>();
        for (int i = 0; i < block.getStatements().size(); i++) {
            String name = noArgConstructedVariable(block.getStatements().get(i));
            Integer setterIndex = name == null ? null : setterIndexes.get(name);
            // The declaration must come before the setter; a setter placed before the declaration
            // is skipped.
            if (setterIndex == null || setterIndex < i) {
                continue;
            }

            // If the variable itself is redeclared or reassigned between declaration and setter,
            // the setter acts on another object, so the pair is skipped.
            Set<String> unsafeToMoveUp = namesDeclaredOrAssignedBetween(block, i, setterIndex);
            if (unsafeToMoveUp.contains(name)) {
                continue;
            }

            // The variable's own name is added because it has no value yet when the constructor
            // runs, so an argument that mentions it is rejected.
            unsafeToMoveUp.add(name);
            J.MethodInvocation setter = (J.MethodInvocation) block.getStatements().get(setterIndex);
            Expression cookieName = setter.getArguments().get(0);
            // Example: `CookieLocaleResolver r = new CookieLocaleResolver(); String n = "lang";
            // r.setCookieName(n);` collects n from the statement between the two, so r is not
            // added; with `r.setCookieName("lang")` the entry r -> "lang" is added.
            if (!referencesAny(cookieName, unsafeToMoveUp)) {
                pending.put(name, cookieName);
            }
        }
        return pending;
    }

    /**
     * Collects every variable declared at any depth, and every plain identifier on the left of `=`
     * or a compound assignment, in the statements strictly between the two indexes; a target such
     * as `this.x` is not an identifier and is not collected.
     */
    private static Set<String> namesDeclaredOrAssignedBetween(J.Block block, int declarationIndex, int setterIndex) {
        JavaIsoVisitor<Set<String>> collector = new JavaIsoVisitor<Set<String>>() {
            @Override
            public J.VariableDeclarations.NamedVariable visitVariable(J.VariableDeclarations.NamedVariable variable, Set<String> names) {
                names.add(variable.getSimpleName());
                return super.visitVariable(variable, names);
            }

            @Override
            public J.Assignment visitAssignment(J.Assignment assignment, Set<String> names) {
                addIfIdentifier(assignment.getVariable(), names);
                return super.visitAssignment(assignment, names);
            }

            @Override
            public J.AssignmentOperation visitAssignmentOperation(J.AssignmentOperation assignOp, Set<String> names) {
                addIfIdentifier(assignOp.getVariable(), names);
                return super.visitAssignmentOperation(assignOp, names);
            }

            private void addIfIdentifier(Expression expression, Set<String> names) {
                if (expression instanceof J.Identifier) {
                    names.add(((J.Identifier) expression).getSimpleName());
                }
            }
        };

        Set<String> names = new HashSet<>();
        for (int i = declarationIndex + 1; i < setterIndex; i++) {
            names = collector.reduce(block.getStatements().get(i), names);
        }
        return names;
    }

    /**
     * Returns a name only when the statement declares exactly one variable initialized by the
     * no-arg constructor; `CookieLocaleResolver a = new CookieLocaleResolver(), b = new
     * CookieLocaleResolver();` yields null.
     */
    private static @Nullable String noArgConstructedVariable(Statement statement) {
        if (!(statement instanceof J.VariableDeclarations)) {
            return null;
        }
        J.VariableDeclarations variableDeclarations = (J.VariableDeclarations) statement;
        if (variableDeclarations.getVariables().size() != 1) {
            return null;
        }
        J.VariableDeclarations.NamedVariable variable = variableDeclarations.getVariables().get(0);
        Expression initializer = variable.getInitializer();
        return initializer instanceof J.NewClass && NO_ARG_CONSTRUCTOR.matches((J.NewClass) initializer) ? variable.getSimpleName() : null;
    }

    /**
     * Returns the receiver name only when the receiver is a plain identifier, so
     * `this.r.setCookieName(..)` and chained calls are never migrated.
     */
    private static @Nullable String setCookieNameTarget(Statement statement) {
        if (!(statement instanceof J.MethodInvocation)) {
            return null;
        }
        J.MethodInvocation method = (J.MethodInvocation) statement;
        return SET_COOKIE_NAME.matches(method) && method.getSelect() instanceof J.Identifier ?
                ((J.Identifier) method.getSelect()).getSimpleName() : null;
    }

    private static boolean isSetCookieNameOn(Statement statement, Set<String> names) {
        String target = setCookieNameTarget(statement);
        return target != null && names.contains(target);
    }

    /**
     * Compares simple names only, and the AtomicBoolean is the accumulator shared across the
     * traversal; an empty name set returns false without walking the tree.
     */
    private static boolean referencesAny(Expression expression, Set<String> names) {
        if (names.isEmpty()) {
            return false;
        }
        return new JavaIsoVisitor<AtomicBoolean>() {
            @Override
            public J.Identifier visitIdentifier(J.Identifier identifier, AtomicBoolean found) {
                if (names.contains(identifier.getSimpleName())) {
                    found.set(true);
                }
                return identifier;
            }
        }.reduce(expression, new AtomicBoolean()).get();
    }
}
