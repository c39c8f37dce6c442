/*
 * Rewrites spring-retry `@Retryable` methods that have `@Recover` fallbacks into explicit
 * `RetryTemplate` code. Each such method's body moves into a `retryTemplate.execute` lambda, and a
 * catch of `RetryException` calls the matching recover method with the cause and the original
 * arguments. The class visit pairs each retryable method with compatible recover methods and turns
 * the annotation attributes into `RetryPolicy.builder()` calls. It stores the resulting plans,
 * plus the ids of recover methods to strip, as cursor messages on the class. The method visit
 * reads those messages, rewrites planned targets and removes `@Recover` from their fallbacks; a
 * method whose attributes fall outside the supported subset is left as it is, together with its
 * recover methods.
 */
package io.moderne.java.spring.boot4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

public class MigrateSpringRetryRecoverToRetryTemplate extends Recipe {

    /**
     * The first four names are matched in the code being migrated; the last three are the Spring
     * Framework 7 types that the generated body references and that are imported into the file.
     */
    private static final String RETRY_ANNOTATION = "org.springframework.retry.annotation.Retryable";
    private static final String RECOVER_ANNOTATION = "org.springframework.retry.annotation.Recover";
    private static final String BACKOFF_ANNOTATION = "org.springframework.retry.annotation.Backoff";
    private static final String SUPPRESS_WARNINGS = "java.lang.SuppressWarnings";
    private static final String SF7_RETRY_TEMPLATE = "org.springframework.core.retry.RetryTemplate";
    private static final String SF7_RETRY_POLICY = "org.springframework.core.retry.RetryPolicy";
    private static final String SF7_RETRY_EXCEPTION = "org.springframework.core.retry.RetryException";

    /**
     * Matchers are static and shared by every visit of every file.
     */
    private static final AnnotationMatcher retryMatcher = new AnnotationMatcher("@" + RETRY_ANNOTATION);
    private static final AnnotationMatcher recoverMatcher = new AnnotationMatcher("@" + RECOVER_ANNOTATION);
    private static final AnnotationMatcher backoffMatcher = new AnnotationMatcher("@" + BACKOFF_ANNOTATION);
    private static final AnnotationMatcher suppressWarningsMatcher = new AnnotationMatcher("@" + SUPPRESS_WARNINGS);

    /**
     * Keys for cursor messages that are put on the class declaration's cursor and read back with
     * getNearestMessage from each method beneath it.
     */
    private static final String PLANS_KEY = "migrationPlansByTargetId";
    private static final String RECOVER_IDS_KEY = "recoverIdsToStrip";

    @Override
    public String getDisplayName() {
        return "Migrate `@Retryable(recover=...)` + `@Recover` to programmatic `RetryTemplate`";
    }

    @Override
    public String getDescription() {
        return "Convert spring-retry `@Retryable` methods that name a `@Recover` method into Spring Framework 7's programmatic " +
                "`org.springframework.core.retry.RetryTemplate` wrapped in a try/catch that dispatches to the (now plain) recover method. " +
                "Spring Framework 7's resilience `@Retryable` annotation has no equivalent to `@Recover`, so this conversion is required " +
                "for recover-method semantics to survive the migration.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Both annotation types must be used in a source file before the visitor runs, so a file
        // with only `@Retryable` or only `@Recover` is never touched.
        return Preconditions.check(Preconditions.and(
                new UsesType<>(RETRY_ANNOTATION, false),
                new UsesType<>(RECOVER_ANNOTATION, false)
        ), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration cd, ExecutionContext ctx) {
                // Recover methods are keyed by simple name; the field names are used later to
                // accept `@name` references in SpEL attributes.
                Map<String, J.MethodDeclaration> recoverByName = collectRecoverMethods(cd);
                Set<String> classFieldNames = collectFieldNamesIn(cd);

                // Keyed by the element id of the target method so visitMethodDeclaration can look
                // up its plan; LinkedHashMap keeps declaration order.
                Map<UUID, MigrationPlan> plansByTargetId = new LinkedHashMap<>();
                Set<UUID> recoverIdsToStrip = new HashSet<>();
                // Holds recover methods still needed by a `@Retryable` that will not be migrated;
                // these win over the strip set below.
                Set<UUID> recoverIdsToKeep = new HashSet<>();

                List<J.MethodDeclaration> allRecoverMethods = new ArrayList<>(recoverByName.values());
                // Only methods declared directly in this class body are scanned; a nested class is
                // handled by its own visitClassDeclaration call.
                for (Statement stmt : cd.getBody().getStatements()) {
                    if (!(stmt instanceof J.MethodDeclaration)) {
                        continue;
                    }
                    J.MethodDeclaration target = (J.MethodDeclaration) stmt;
                    J.Annotation retryable = findRetryable(target);
                    if (retryable == null) {
                        continue;
                    }
                    String recoverName = extractRecoverName(retryable);
                    List<J.MethodDeclaration> recovers;
                    if (recoverName != null) {
                        J.MethodDeclaration r = recoverByName.get(recoverName);
                        // An explicit name must resolve to a compatible recover method; if it does
                        // not, the method is skipped rather than paired with the other recover
                        // methods.
                        if (r == null || !signaturesCompatible(target, r)) {
                            continue;
                        }
                        recovers = Collections.singletonList(r);
                    } else {
                        // No explicit recover name: any compatible @Recover method in the class qualifies.
                        // Sort by exception type specificity so subtypes are matched before supertypes.
                        recovers = new ArrayList<>();
                        for (J.MethodDeclaration r : allRecoverMethods) {
                            if (signaturesCompatible(target, r)) {
                                recovers.add(r);
                            }
                        }
                        // With nothing to dispatch to, the method stays on spring-retry.
                        if (recovers.isEmpty()) {
                            continue;
                        }
                        sortByExceptionSpecificity(recovers);
                    }
                    // A null result means some attribute could not be translated, so this method
                    // keeps its spring-retry annotations.
                    RetryAttributes attrs = extractAttributes(retryable, classFieldNames);
                    if (attrs == null) {
                        // This @Retryable stays on spring-retry, which still needs the @Recover annotations.
                        for (J.MethodDeclaration r : recovers) {
                            recoverIdsToKeep.add(r.getId());
                        }
                        continue;
                    }
                    plansByTargetId.put(target.getId(), new MigrationPlan(target, recovers, attrs));
                    for (J.MethodDeclaration r : recovers) {
                        recoverIdsToStrip.add(r.getId());
                    }
                }
                // A recover method shared by a migrated method and one left on spring-retry keeps
                // `@Recover`, because the method that stays still reaches it through the
                // annotation.
                recoverIdsToStrip.removeAll(recoverIdsToKeep);

                // With no plans no messages are set, so the class's methods are visited unchanged.
                if (plansByTargetId.isEmpty()) {
                    return super.visitClassDeclaration(cd, ctx);
                }

                // Messages on the class cursor are visible through getNearestMessage to every
                // method visited beneath it, so they must be set before
                // super.visitClassDeclaration descends into the body.
                getCursor().putMessage(PLANS_KEY, plansByTargetId);
                getCursor().putMessage(RECOVER_IDS_KEY, recoverIdsToStrip);

                // maybeRemoveImport drops an import only when no reference to the type remains
                // after the visit, so a `@Retryable` kept on another method keeps its import;
                // maybeAddImport likewise adds only imports the file ends up using.
                maybeRemoveImport(RETRY_ANNOTATION);
                maybeRemoveImport(RECOVER_ANNOTATION);
                maybeRemoveImport(BACKOFF_ANNOTATION);
                maybeAddImport(SF7_RETRY_TEMPLATE);
                maybeAddImport(SF7_RETRY_POLICY);
                maybeAddImport(SF7_RETRY_EXCEPTION);

                return super.visitClassDeclaration(cd, ctx);
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Both are null outside a class that produced plans.
                Map<UUID, MigrationPlan> plans = getCursor().getNearestMessage(PLANS_KEY);
                Set<UUID> recoverIds = getCursor().getNearestMessage(RECOVER_IDS_KEY);

                if (plans != null) {
                    // A planned target is rewritten and returned without descending further into
                    // it.
                    MigrationPlan plan = plans.get(method.getId());
                    if (plan != null) {
                        return rewriteTargetMethod(method, plan, ctx);
                    }
                }
                if (recoverIds != null && recoverIds.contains(method.getId())) {
                    return rewriteRecoverMethod(method, ctx);
                }
                return super.visitMethodDeclaration(method, ctx);
            }

            // Rebuilds the body as source text and parses it with a JavaTemplate. For `String
            // fetch(int id)` with `maxAttempts = 4` and `@Recover String fallback(IOException e,
            // int id)`, the new body builds a policy with `.maxRetries(3)`, runs `return
            // retryTemplate.execute(() -> { old body });`, and in the catch calls
            // `fallback((IOException) cause, id)` when the cause is an IOException or else throws
            // IllegalStateException.
            private J.MethodDeclaration rewriteTargetMethod(J.MethodDeclaration method, MigrationPlan plan, ExecutionContext ctx) {
                // Capture the original method body's inner statements before we modify it.
                String originalBodyContents;
                // A missing or empty body yields an empty lambda body, which for a void method
                // holds only `return null;`.
                if (method.getBody() == null || method.getBody().getStatements().isEmpty()) {
                    originalBodyContents = "";
                } else {
                    // The block is printed with its cursor, then its outer braces are stripped so
                    // only the statements are pasted into the lambda; a `return` in the old body
                    // now returns from the lambda, and its value becomes the result of execute.
                    String blockSource = method.getBody().printTrimmed(getCursor()).trim();
                    if (blockSource.startsWith("{") && blockSource.endsWith("}")) {
                        blockSource = blockSource.substring(1, blockSource.length() - 1).trim();
                    }
                    originalBodyContents = blockSource;
                }

                String recoverArgsList = buildRecoverArgList(method);
                String builderChain = buildBuilderChain(plan.attrs);
                // An unresolved method type counts as non-void, so the execute call gets a
                // `return`.
                boolean isVoid = isVoidReturn(method);
                String returnPrefix = isVoid ? "" : "return ";

                StringBuilder body = new StringBuilder();
                body.append("RetryTemplate retryTemplate = new RetryTemplate(RetryPolicy.builder()\n");
                body.append("    ").append(builderChain).append("\n");
                body.append("    .build());\n");
                body.append("try {\n");
                body.append("    ").append(returnPrefix).append("retryTemplate.execute(() -> {\n");
                body.append(originalBodyContents).append('\n');
                // The lambda must still produce a value for a void method, so `return null;`
                // follows the old statements and the execute call is used as a plain statement.
                if (isVoid) {
                    body.append("return null;\n");
                }
                body.append("    });\n");
                body.append("} catch (RetryException re) {\n");
                appendCatchDispatch(body, plan.recovers, recoverArgsList, returnPrefix);
                body.append('}');

                // contextSensitive lets the snippet refer to the method's parameters, the class's
                // fields and the recover methods; the parser classpath comes from the
                // `spring-core-7` resource so the three retry types can be attributed.
                JavaTemplate template = JavaTemplate.builder(body.toString())
                        .contextSensitive()
                        .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "spring-core-7"))
                        .imports(SF7_RETRY_TEMPLATE, SF7_RETRY_POLICY, SF7_RETRY_EXCEPTION)
                        .build();

                // Strip the @Retryable annotation; the block is about to be replaced.
                J.MethodDeclaration stripped = method.withLeadingAnnotations(
                        ListUtils.map(method.getLeadingAnnotations(),
                                ann -> retryMatcher.matches(ann) ? null : ann)
                );

                // updateCursor makes the template work against the annotation-free method, and
                // autoFormat reindents the generated body, whose indentation is only approximate.
                return autoFormat(
                        template.apply(updateCursor(stripped),
                                stripped.getCoordinates().replaceBody()),
                        ctx
                );
            }

            // Emits one of two shapes. A single recover whose exception type names as `Throwable`
            // (which also covers an unresolved type) needs no type test and is called with the
            // cast cause, e.g. `return fallback((Throwable) re.getCause(), id);`. Otherwise each
            // recover, in sorted order, becomes an `instanceof` branch, so FileNotFoundException
            // is tested before IOException, and a cause matching no branch is rethrown wrapped in
            // IllegalStateException. returnInCatch is empty for void methods.
            private void appendCatchDispatch(StringBuilder body, List<J.MethodDeclaration> recovers,
                                             String recoverArgsList, String returnInCatch) {
                if (recovers.size() == 1 && "Throwable".equals(exceptionTypeName(recovers.get(0)))) {
                    J.MethodDeclaration r = recovers.get(0);
                    String exType = exceptionTypeName(r);
                    body.append("    ").append(returnInCatch).append(r.getSimpleName())
                            .append("((").append(exType).append(") re.getCause()")
                            .append(recoverArgsList).append(");\n");
                } else {
                    body.append("    Throwable cause = re.getCause();\n");
                    for (int i = 0; i < recovers.size(); i++) {
                        J.MethodDeclaration r = recovers.get(i);
                        String exType = exceptionTypeName(r);
                        body.append("    ").append(i == 0 ? "if" : "else if")
                                .append(" (cause instanceof ").append(exType).append(") {\n");
                        body.append("        ").append(returnInCatch).append(r.getSimpleName())
                                .append("((").append(exType).append(") cause")
                                .append(recoverArgsList).append(");\n");
                        body.append("    }\n");
                    }
                    body.append("    else {\n");
                    body.append("        throw new IllegalStateException(re);\n");
                    body.append("    }\n");
                }
            }

            // Removes `@Recover` so the fallback becomes an ordinary method called from the catch
            // block, and drops a `@SuppressWarnings("unused")` since the method is now referenced
            // in code; other annotations stay.
            private J.MethodDeclaration rewriteRecoverMethod(J.MethodDeclaration recover, ExecutionContext ctx) {
                J.MethodDeclaration stripped = recover.withLeadingAnnotations(
                        ListUtils.map(recover.getLeadingAnnotations(), ann -> {
                            if (recoverMatcher.matches(ann)) {
                                return null;
                            }
                            if (suppressWarningsMatcher.matches(ann) && isOnlyUnusedSuppression(ann)) {
                                return null;
                            }
                            return ann;
                        })
                );
                return autoFormat(stripped, ctx);
            }

            // True only for exactly one argument that is a plain string literal "unused"; the
            // array form `{"unused"}`, `value = "unused"` and lists naming other warnings all
            // return false, so those annotations are kept.
            private boolean isOnlyUnusedSuppression(J.Annotation ann) {
                List<Expression> args = ann.getArguments();
                if (args == null || args.size() != 1) {
                    return false;
                }
                Expression arg = args.get(0);
                if (arg instanceof J.Literal) {
                    Object value = ((J.Literal) arg).getValue();
                    return value instanceof String && "unused".equals(value);
                }
                return false;
            }
        });
    }

    private static Set<String> collectFieldNamesIn(J.ClassDeclaration cd) {
        Set<String> names = new HashSet<>();
        for (Statement stmt : cd.getBody().getStatements()) {
            if (stmt instanceof J.VariableDeclarations) {
                for (J.VariableDeclarations.NamedVariable v : ((J.VariableDeclarations) stmt).getVariables()) {
                    names.add(v.getSimpleName());
                }
            }
        }
        return names;
    }

    /**
     * One matching annotation per method is enough, hence the break. When overloaded recover
     * methods share a name, put replaces the earlier value, so only the last overload can be
     * paired by name.
     */
    private static Map<String, J.MethodDeclaration> collectRecoverMethods(J.ClassDeclaration cd) {
        Map<String, J.MethodDeclaration> result = new LinkedHashMap<>();
        for (Statement stmt : cd.getBody().getStatements()) {
            if (!(stmt instanceof J.MethodDeclaration)) {
                continue;
            }
            J.MethodDeclaration md = (J.MethodDeclaration) stmt;
            for (J.Annotation ann : md.getLeadingAnnotations()) {
                if (recoverMatcher.matches(ann)) {
                    result.put(md.getSimpleName(), md);
                    break;
                }
            }
        }
        return result;
    }

    private static J.@Nullable Annotation findRetryable(J.MethodDeclaration md) {
        for (J.Annotation ann : md.getLeadingAnnotations()) {
            if (retryMatcher.matches(ann)) {
                return ann;
            }
        }
        return null;
    }

    /**
     * Only a non-empty string literal counts. A constant reference, a concatenation or `recover =
     * ""` yields null, and the caller then treats the method as naming no recover method and pairs
     * it with every compatible one.
     */
    private static @Nullable String extractRecoverName(J.Annotation retryable) {
        List<Expression> args = retryable.getArguments();
        if (args == null) {
            return null;
        }
        for (Expression arg : args) {
            if (!(arg instanceof J.Assignment)) {
                continue;
            }
            J.Assignment a = (J.Assignment) arg;
            if (a.getVariable() instanceof J.Identifier
                    && "recover".equals(((J.Identifier) a.getVariable()).getSimpleName())
                    && a.getAssignment() instanceof J.Literal) {
                Object value = ((J.Literal) a.getAssignment()).getValue();
                if (value instanceof String && !((String) value).isEmpty()) {
                    return (String) value;
                }
            }
        }
        return null;
    }

    /**
     * Compatibility needs the same return type and one extra leading parameter assignable to
     * Throwable, followed by the target's parameter types in order. For `String fetch(int id)`,
     * `String fb(IOException e, int id)` matches, while `fb(IOException e, long id)` or an
     * `Object` return does not, since types are compared with isOfType rather than by
     * assignability. Missing attribution on either method means no match.
     */
    private static boolean signaturesCompatible(J.MethodDeclaration target,
                                                J.MethodDeclaration recover) {
        JavaType.Method targetType = target.getMethodType();
        JavaType.Method recoverType = recover.getMethodType();
        if (targetType == null || recoverType == null) {
            return false;
        }
        if (!TypeUtils.isOfType(targetType.getReturnType(), recoverType.getReturnType())) {
            return false;
        }
        List<JavaType> targetParams = targetType.getParameterTypes();
        List<JavaType> recoverParams = recoverType.getParameterTypes();
        if (recoverParams.size() != targetParams.size() + 1) {
            return false;
        }
        if (!TypeUtils.isAssignableTo("java.lang.Throwable", recoverParams.get(0))) {
            return false;
        }
        for (int i = 0; i < targetParams.size(); i++) {
            if (!TypeUtils.isOfType(targetParams.get(i), recoverParams.get(i + 1))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isVoidReturn(J.MethodDeclaration md) {
        JavaType.Method methodType = md.getMethodType();
        return methodType != null && methodType.getReturnType() == JavaType.Primitive.Void;
    }

    /**
     * Gives the class name without its package, for the generated cast and instanceof; a first
     * parameter that is missing or not a fully qualified type falls back to `Throwable`.
     */
    private static String exceptionTypeName(J.MethodDeclaration recover) {
        JavaType.FullyQualified fq = TypeUtils.asFullyQualified(exceptionParamType(recover));
        return fq == null ? "Throwable" : fq.getClassName();
    }

    /**
     * Prefixes each of the target's parameter names with ", ", so `(int id, String key)` gives ",
     * id, key", which is appended right after the cause argument; no parameters or no attribution
     * gives "".
     */
    private static String buildRecoverArgList(J.MethodDeclaration target) {
        JavaType.Method methodType = target.getMethodType();
        if (methodType == null || methodType.getParameterNames().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String name : methodType.getParameterNames()) {
            sb.append(", ").append(name);
        }
        return sb.toString();
    }

    private static String buildBuilderChain(RetryAttributes attrs) {
        StringBuilder sb = new StringBuilder();
        if (attrs.includesSource != null) {
            sb.append(".includes(").append(attrs.includesSource).append(")\n        ");
        }
        sb.append(".maxRetries(").append(attrs.maxRetriesSource).append(")");
        // delayMillis may be a literal such as "1000L" or a resolved field expression; either one
        // becomes the argument of Duration.ofMillis.
        if (attrs.delayMillis != null) {
            sb.append("\n        .delay(java.time.Duration.ofMillis(").append(attrs.delayMillis).append("))");
        }
        if (attrs.multiplierSource != null) {
            sb.append("\n        .multiplier(").append(attrs.multiplierSource).append(")");
        }
        if (attrs.maxDelayMillis != null) {
            sb.append("\n        .maxDelay(java.time.Duration.ofMillis(").append(attrs.maxDelayMillis).append("))");
        }
        return sb.toString();
    }

    /**
     * Returns null as soon as any argument falls outside the supported set, which leaves the whole
     * method on spring-retry. Each supported attribute writes source text into the
     * RetryAttributes, and when an attribute repeats, the last one wins.
     */
    private static @Nullable RetryAttributes extractAttributes(J.Annotation retryable, Set<String> classFieldNames) {
        RetryAttributes attrs = new RetryAttributes();
        List<Expression> args = retryable.getArguments();
        // With no arguments the policy gets 2 retries, the same as maxAttempts = 3 after the
        // conversion below.
        if (args == null) {
            attrs.maxRetriesSource = "2";
            return attrs;
        }
        for (Expression arg : args) {
            if (!(arg instanceof J.Assignment)) {
                return null; // bare value, not supported
            }
            J.Assignment a = (J.Assignment) arg;
            if (!(a.getVariable() instanceof J.Identifier)) {
                return null;
            }
            String name = ((J.Identifier) a.getVariable()).getSimpleName();
            switch (name) {
                // `continue` inside a switch continues the enclosing for loop, so `recover` sets
                // nothing here.
                case "recover":
                    continue; // already captured at the target method level
                // Sets the exception types to retry on; `retryFor = {A.class, B.class}` becomes
                // "A.class, B.class" inside `.includes(...)`.
                case "value":
                case "include":
                case "retryFor":
                    attrs.includesSource = printAsVarargs(a.getAssignment());
                    break;
                // maxAttempts counts the first call and maxRetries does not, so maxAttempts = 5
                // becomes "4". Only an int literal is accepted; a constant or a long literal
                // returns null.
                case "maxAttempts": {
                    if (!(a.getAssignment() instanceof J.Literal)) {
                        return null;
                    }
                    Object value = ((J.Literal) a.getAssignment()).getValue();
                    if (!(value instanceof Integer)) {
                        return null;
                    }
                    attrs.maxRetriesSource = Integer.toString((Integer) value - 1);
                    break;
                }
                // The resolved expression has one subtracted from it: "#{@retries}" becomes
                // "retries - 1", while "#{@base + 2}" becomes "(base + 2) - 1" so the subtraction
                // applies to the whole sum.
                case "maxAttemptsExpression": {
                    String resolved = resolveSpELToJava(literalString(a.getAssignment()), classFieldNames);
                    if (resolved == null) {
                        return null;
                    }
                    attrs.maxRetriesSource = isAtomicJavaExpression(resolved)
                            ? resolved + " - 1"
                            : "(" + resolved + ") - 1";
                    break;
                }
                // The value must be a nested annotation, and any backoff argument that cannot be
                // translated rejects the whole `@Retryable`.
                case "backoff":
                    if (!(a.getAssignment() instanceof J.Annotation)) {
                        return null;
                    }
                    if (!extractBackoffInto((J.Annotation) a.getAssignment(), attrs, classFieldNames)) {
                        return null;
                    }
                    break;
                default:
                    return null;
            }
        }
        // Arguments that set neither maxAttempts nor maxAttemptsExpression still need a value,
        // because buildBuilderChain always emits maxRetries.
        if (attrs.maxRetriesSource == null) {
            attrs.maxRetriesSource = "2";
        }
        return attrs;
    }

    private static boolean extractBackoffInto(J.Annotation backoff, RetryAttributes attrs, Set<String> classFieldNames) {
        if (!backoffMatcher.matches(backoff)) {
            return false;
        }
        List<Expression> args = backoff.getArguments();
        if (args == null || args.isEmpty()) {
            return true;
        }
        for (Expression arg : args) {
            // A bare literal, as in `@Backoff(1000)`, is taken as the delay.
            if (arg instanceof J.Literal) {
                String delay = literalLongString(arg);
                if (delay == null) {
                    return false;
                }
                attrs.delayMillis = delay;
                continue;
            }
            if (!(arg instanceof J.Assignment)) {
                return false;
            }
            J.Assignment a = (J.Assignment) arg;
            if (!(a.getVariable() instanceof J.Identifier)) {
                return false;
            }
            String name = ((J.Identifier) a.getVariable()).getSimpleName();
            switch (name) {
                case "value":
                case "delay": {
                    String d = literalLongString(a.getAssignment());
                    if (d == null) {
                        return false;
                    }
                    attrs.delayMillis = d;
                    break;
                }
                // The resolved expression shares the slot used by a literal delay and is later
                // wrapped in Duration.ofMillis, so "#{@backoffMs}" gives
                // `Duration.ofMillis(backoffMs)`.
                case "delayExpression": {
                    String d = resolveSpELToJava(literalString(a.getAssignment()), classFieldNames);
                    if (d == null) {
                        return false;
                    }
                    attrs.delayMillis = d;
                    break;
                }
                case "maxDelay": {
                    String md = literalLongString(a.getAssignment());
                    if (md == null) {
                        return false;
                    }
                    attrs.maxDelayMillis = md;
                    break;
                }
                case "maxDelayExpression": {
                    String md = resolveSpELToJava(literalString(a.getAssignment()), classFieldNames);
                    if (md == null) {
                        return false;
                    }
                    attrs.maxDelayMillis = md;
                    break;
                }
                // Any numeric literal is accepted and copied through its toString, so 2.0 gives
                // "2.0" and 2 gives "2".
                case "multiplier": {
                    if (!(a.getAssignment() instanceof J.Literal)) {
                        return false;
                    }
                    Object multiplierValue = ((J.Literal) a.getAssignment()).getValue();
                    if (!(multiplierValue instanceof Number)) {
                        return false;
                    }
                    attrs.multiplierSource = multiplierValue.toString();
                    break;
                }
                case "multiplierExpression": {
                    String m = resolveSpELToJava(literalString(a.getAssignment()), classFieldNames);
                    if (m == null) {
                        return false;
                    }
                    attrs.multiplierSource = m;
                    break;
                }
                default:
                    return false; // unsupported attribute
            }
        }
        return true;
    }

    /**
     * Render an initializer expression as a comma-separated argument list. If the expression is
     * a {@code NewArray} with an initializer, each element is printed trimmed and joined by
     * {@code ", "}; otherwise the expression is printed trimmed.
     */
    private static String printAsVarargs(Expression e) {
        if (e instanceof J.NewArray) {
            List<Expression> initializer = ((J.NewArray) e).getInitializer();
            if (initializer != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < initializer.size(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(initializer.get(i).printTrimmed());
                }
                return sb.toString();
            }
        }
        // Non-array values such as a single `IOException.class`, and arrays without an
        // initializer, are printed whole.
        return e.printTrimmed();
    }

    /**
     * Render a {@code long} literal as a Java source string: {@link Long} values get an
     * {@code L} suffix, {@link Integer} values are printed bare. Returns
     * {@code null} when the expression is not an int or long literal.
     */
    private static @Nullable String literalLongString(Expression e) {
        if (!(e instanceof J.Literal)) {
            return null;
        }
        Object value = ((J.Literal) e).getValue();
        // Examples: 1500L gives "1500L" and 1500 gives "1500", while a double such as 1.5 gives
        // null, which rejects the annotation.
        if (value instanceof Long) {
            return value + "L";
        }
        if (value instanceof Integer) {
            return value.toString();
        }
        return null;
    }

    /**
     * Return the literal string value of an expression when it is a string literal, or
     * {@code null} otherwise.
     */
    private static @Nullable String literalString(Expression e) {
        if (!(e instanceof J.Literal)) {
            return null;
        }
        Object value = ((J.Literal) e).getValue();
        // A null here, e.g. for a constant reference, is rejected in turn by resolveSpELToJava.
        return value instanceof String ? (String) value : null;
    }

    /**
     * Translate a SpEL expression of the restricted form {@code #{@beanName}} or
     * {@code #{@beanName OP ...}} into a plain Java expression usable as a
     * {@code RetryPolicy.builder()} argument.
     * <p>
     * A {@code @beanName} reference is emitted as the bare identifier {@code beanName} on
     * the assumption that it refers to a same-named field in the migrated class.
     * If no such field is declared in the class, {@code null} is returned.
     * <p>
     * Any other SpEL feature (operators other than the listed arithmetic set, string
     * literals, braces, etc.) returns {@code null} — SpEL is its own expression language
     * and there is no general mapping to Java. Callers should treat this as a signal to
     * leave the {@code @Retryable} untouched.
     *
     * @param spel              the SpEL string commonly obtained from {@code maxAttemptsExpression}
     *                          or {@code delayExpression}, including a surrounding {@code #{...}}
     * @param classFieldNames   simple names of fields declared directly on the class being migrated
     * @return the Java expression, or {@code null} if the input is not in the supported subset
     */
    static @Nullable String resolveSpELToJava(@Nullable String spel, Set<String> classFieldNames) {
        // Length 4 is the shortest wrapper with content, as in "#{x}", so "#{}" fails here.
        if (spel == null || spel.length() < 4 || !spel.startsWith("#{") || !spel.endsWith("}")) {
            return null;
        }
        // Require the #{...} wrapper to actually wrap the entire input. Brace depth must hit
        // zero exactly at the final closing brace; otherwise inputs like "#{a} #{b}" would
        // sneak through because we'd naively strip only the first "#{" and the last "}".
        int depth = 0;
        // Scanning starts at the opening '{', which makes depth 1. "#{a} #{b}" reaches depth 0 at
        // its first '}', which is not the last index, so it returns null, while "#{(a)}" reaches
        // depth 0 only at the end. An extra '{' inside is caught later because '{' is not an
        // allowed inner character.
        for (int i = 1; i < spel.length(); i++) {
            char c = spel.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                if (--depth == 0 && i != spel.length() - 1) {
                    return null;
                }
            }
        }
        String inner = spel.substring(2, spel.length() - 1);
        StringBuilder out = new StringBuilder(inner.length());
        int i = 0;
        while (i < inner.length()) {
            char c = inner.charAt(i);
            // The '@' is dropped, and the identifier after it must name a field of this class, so
            // "#{@maxTries * 2}" with a field maxTries gives "maxTries * 2". A lone '@' or an
            // unknown name returns null.
            if (c == '@') {
                int start = i + 1;
                int end = start;
                while (end < inner.length() && Character.isJavaIdentifierPart(inner.charAt(end))) {
                    end++;
                }
                if (end == start) {
                    return null;
                }
                String beanName = inner.substring(start, end);
                if (!classFieldNames.contains(beanName)) {
                    return null;
                }
                out.append(beanName);
                i = end;
            } else if (Character.isJavaIdentifierPart(c)
                    || c == '+' || c == '-' || c == '*' || c == '/' || c == '%'
                    || c == '(' || c == ')' || c == '.' || c == ',' || Character.isWhitespace(c)) {
                out.append(c);
                i++;
            } else {
                return null;
            }
        }
        return out.toString();
    }

    /**
     * True when {@code expr} can be followed by {@code - 1} in an arithmetic context without parens.
     * A bare identifier (e.g. {@code myConstant}) or qualified name (e.g. {@code File.size}, {@code
     * this.maxRetries}) is atomic; anything with a top-level arithmetic operator is not.
     */
    static boolean isAtomicJavaExpression(String expr) {
        // Parentheses are tracked so operators inside them do not count: "(a + b)" and "this.max"
        // are atomic, while "a + b" and "-n" are not.
        int depth = 0;
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && (c == '+' || c == '-' || c == '*' || c == '/' || c == '%')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sorts recover methods in place for the instanceof chain. Types without attribution, types
     * that are not fully qualified, and identical types compare as equal; otherwise the deeper
     * superclass chain sorts first. FileNotFoundException extends IOException, so its chain is one
     * longer and it is tested first. List.sort is stable, so types of equal depth keep their order
     * from the class.
     */
    private static void sortByExceptionSpecificity(List<J.MethodDeclaration> recovers) {
        recovers.sort((first, second) -> {
            JavaType firstType = exceptionParamType(first);
            JavaType secondType = exceptionParamType(second);
            if (firstType == null || secondType == null) {
                return 0;
            }
            String firstFqn = fqn(firstType);
            String secondFqn = fqn(secondType);
            if (firstFqn == null || secondFqn == null) {
                return 0;
            }
            if (firstFqn.equals(secondFqn)) {
                return 0;
            }
            // Subtype sorts before its supertype (more specific matched first in the catch): a subtype has
            // the longer superclass chain, and comparing lengths keeps the order transitive.
            return Integer.compare(superclassDepth(secondType), superclassDepth(firstType));
        });
    }

    /**
     * Counts the type itself and each supertype up the chain, so IOException's count is one more
     * than Exception's; a type that is not fully qualified gives 0.
     */
    private static int superclassDepth(JavaType type) {
        int depth = 0;
        for (JavaType.FullyQualified fq = TypeUtils.asFullyQualified(type); fq != null; fq = fq.getSupertype()) {
            depth++;
        }
        return depth;
    }

    /**
     * Returns the first parameter, which signaturesCompatible requires to be assignable to
     * Throwable, or null when attribution is missing or there are no parameters.
     */
    private static @Nullable JavaType exceptionParamType(J.MethodDeclaration recover) {
        JavaType.Method methodType = recover.getMethodType();
        return (methodType != null && !methodType.getParameterTypes().isEmpty())
                ? methodType.getParameterTypes().get(0)
                : null;
    }

    private static @Nullable String fqn(JavaType type) {
        JavaType.FullyQualified fq = TypeUtils.asFullyQualified(type);
        return fq == null ? null : fq.getFullyQualifiedName();
    }

    private static final class MigrationPlan {
        final J.MethodDeclaration target;

        /**
         * Matching {@code @Recover} methods, already sorted by exception specificity
         * (subtype before supertype). With one entry taking {@code Throwable}, the catch calls that
         * recover method directly with the cause; otherwise it produces an
         * {@code if (cause instanceof X) ... else if (...) ...} chain that wraps
         * an unmatched failure in an {@code IllegalStateException}.
         */
        final List<J.MethodDeclaration> recovers;
        final RetryAttributes attrs;

        MigrationPlan(J.MethodDeclaration target, List<J.MethodDeclaration> recovers,
                      RetryAttributes attrs) {
            this.target = target;
            this.recovers = recovers;
            this.attrs = attrs;
        }
    }

    /**
     * Holds the builder arguments as Java source text rather than values, so they can be pasted
     * into the template. A null field means that builder call is omitted, except maxRetriesSource,
     * which extractAttributes always fills before returning.
     */
    private static final class RetryAttributes {
        @Nullable String maxRetriesSource;
        @Nullable String includesSource;
        @Nullable String delayMillis;
        @Nullable String maxDelayMillis;
        @Nullable String multiplierSource;
    }
}
