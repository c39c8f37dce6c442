package io.moderne.java.spring.boot4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.ShortenFullyQualifiedTypeReferences;
import org.openrewrite.java.search.FindAnnotations;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Comment;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaSourceFile;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.TextComment;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.kotlin.KotlinTemplate;
import org.openrewrite.kotlin.tree.K;
import org.openrewrite.marker.Markers;

/**
 * Recipe entry point; all rewriting happens in the anonymous visitor returned by getVisitor.
 */
public class MigrateSpringRetryToSpringFramework7 extends Recipe {

    /**
     * The source type; the matcher, the precondition and import removal all key on this name.
     */
    private static final String RETRY_ANNOTATION = "org.springframework.retry.annotation.Retryable";
    private static final String RECOVER_ANNOTATION = "org.springframework.retry.annotation.Recover";
    /**
     * The target type, built below as a fully qualified tree and shortened afterwards.
     */
    private static final String RESILIENCE_ANNOTATION = "org.springframework.resilience.annotation.Retryable";

    private static final AnnotationMatcher retryMatcher = new AnnotationMatcher("@" + RETRY_ANNOTATION);

    /**
     * Each marker is a substring of its message and is what hasTodo searches for, so a second run
     * finds the comment already present and does not add it again.
     */
    private static final String RECOVER_TODO_MARKER =
            "spring-retry's @Recover has no equivalent in Spring Framework 7";
    /**
     * Rendered as a single-line comment, so the leading space separates the text from the comment
     * opener.
     */
    private static final String RECOVER_TODO_MSG =
            " TODO: " + RECOVER_TODO_MARKER + ". If this method only logs or forwards "
            + "the exception, replace it with a listener for MethodRetryEvent. "
            + "If it substitutes a return value, fold the recovery logic into a try/catch "
            + "(RetryException) block at the call site. "
            + "See https://github.com/spring-projects/spring-framework/issues/35685#issuecomment-3665589556";

    private static final String UNSUPPORTED_TODO_MARKER =
            "spring-retry's @Retryable could not be migrated to Spring Framework 7";
    private static final String UNSUPPORTED_TODO_MSG =
            " TODO: " + UNSUPPORTED_TODO_MARKER + " because it uses attributes "
            + "(interceptor, notRecoverable, label, stateful, exceptionExpression, listeners) "
            + "or @Backoff fields (random/randomExpression) that have no equivalent in Spring "
            + "Framework 7's resilience @Retryable. "
            + "See https://github.com/spring-projects/spring-framework/issues/35685";
    /**
     * Cursor message key, set on the enclosing method's cursor by visitAnnotation and read back in
     * visitMethodDeclaration.
     */
    private static final String UNSUPPORTED_TODO_CURSOR_KEY = "addUnsupportedRetryableTodo";

    private static final String MAX_RETRIES_STRING_TODO_MARKER =
            "spring-retry's maxAttemptsExpression cannot be automatically decremented for "
            + "Spring Framework 7's maxRetriesString";
    private static final String MAX_RETRIES_STRING_TODO_MSG =
            " TODO: " + MAX_RETRIES_STRING_TODO_MARKER + ". "
            + "spring-retry's maxAttempts counts the initial call; Spring Framework 7's "
            + "maxRetries does not. Verify the resolved value of maxRetriesString and "
            + "decrement by 1 to preserve the original retry count. "
            + "See https://github.com/spring-projects/spring-framework/issues/35685";
    /**
     * Set from extractAnnotationParameters when a maxAttemptsExpression value cannot be rewritten;
     * read the same way as the unsupported key.
     */
    private static final String MAX_RETRIES_STRING_TODO_CURSOR_KEY = "addMaxRetriesStringTodo";

    @Getter
    final String displayName = "Migrate `spring-retry` to Spring Framework resilience";

    @Getter
    final String description = "Migrate `spring-retry`s `@Retryable` and `@Backoff` annotation to Spring Framework 7 Resilience annotations.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(Preconditions.or(
                        new UsesType<>(RETRY_ANNOTATION, false),
                        new UsesType<>(RECOVER_ANNOTATION, false)
                ),
                new JavaIsoVisitor<ExecutionContext>() {

                    @Override
                    public J.Annotation visitAnnotation(J.Annotation annotation, ExecutionContext executionContext) {
                        if (!retryMatcher.matches(annotation)) {
                            return annotation;
                        }

                        // Parsing happens before any change, so an annotation with even one
                        // unsupported attribute is left whole rather than half migrated.
                        RetryableConfiguration conf = extractAnnotationParameters(annotation);
                        if (conf.hasUnsupported) {
                            // Flag the enclosing method so it gets a TODO comment; the annotation stays as is.
                            getCursor().putMessageOnFirstEnclosing(
                                    J.MethodDeclaration.class,
                                    UNSUPPORTED_TODO_CURSOR_KEY,
                                    true);
                            // Returning the original keeps spring-retry's type and arguments; only
                            // the method gains a comment.
                            return annotation;
                        }

                        // Change only this annotation's type: an unsupported @Retryable in the same file stays on spring-retry.
                        maybeRemoveImport(RETRY_ANNOTATION);
                        // Both removals only take effect if no reference remains after the file is
                        // visited, so a @Backoff nested in an unsupported annotation keeps its
                        // import.
                        maybeRemoveImport("org.springframework.retry.annotation.Backoff");

                        // Replaces the argument list with the translated attributes; the type is
                        // swapped afterwards on the result.
                        J.Annotation migrated = migrateParameters(conf, annotation);
                        J.FieldAccess resilience = TypeTree.build(RESILIENCE_ANNOTATION);
                        // The simple-name identifier receives the full type so the new reference
                        // is typed, and the old prefix keeps the annotation's leading whitespace.
                        migrated = migrated.withAnnotationType(resilience.withName(resilience.getName().withType(resilience.getType()))
                                .withPrefix(migrated.getAnnotationType().getPrefix()));
                        // Imported unless the spring-retry annotation stays imported; then the name stays qualified.
                        doAfterVisit(ShortenFullyQualifiedTypeReferences.modifyOnly(migrated));
                        // Formats only the rebuilt annotation, not the rest of the file.
                        return autoFormat(migrated, executionContext);
                    }

                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext executionContext) {
                        // super runs first because it visits the method's annotations, whose
                        // visitAnnotation calls post the cursor messages read below; reading
                        // before this call would find none.
                        J.MethodDeclaration md = super.visitMethodDeclaration(method, executionContext);

                        // Messages live on this method's cursor, so an annotation on one method
                        // never flags another; hasTodo keeps repeated runs from stacking identical
                        // comments.
                        if (Boolean.TRUE.equals(getCursor().getMessage(UNSUPPORTED_TODO_CURSOR_KEY))
                                && !hasTodo(md, UNSUPPORTED_TODO_MARKER)) {
                            // Appended after existing comments; the suffix of a newline plus the
                            // method's indentation puts the declaration back on its own line at
                            // the same indent.
                            md = md.withComments(ListUtils.concat(md.getComments(),
                                    new TextComment(false, UNSUPPORTED_TODO_MSG, "\n" + md.getPrefix().getIndent(), Markers.EMPTY)));
                        }

                        if (Boolean.TRUE.equals(getCursor().getMessage(MAX_RETRIES_STRING_TODO_CURSOR_KEY))
                                && !hasTodo(md, MAX_RETRIES_STRING_TODO_MARKER)) {
                            md = md.withComments(ListUtils.concat(md.getComments(),
                                    new TextComment(false, MAX_RETRIES_STRING_TODO_MSG, "\n" + md.getPrefix().getIndent(), Markers.EMPTY)));
                        }

                        // @Recover is never migrated, so any method carrying it gets a comment
                        // pointing to manual alternatives, whether or not a @Retryable was
                        // migrated in the file.
                        if (!FindAnnotations.find(md, "@" + RECOVER_ANNOTATION).isEmpty()
                                && !hasTodo(md, RECOVER_TODO_MARKER)) {
                            md = md.withComments(ListUtils.concat(md.getComments(),
                                    new TextComment(false, RECOVER_TODO_MSG, "\n" + md.getPrefix().getIndent(), Markers.EMPTY)));
                        }

                        return md;
                    }

                    private boolean hasTodo(J.MethodDeclaration md, String marker) {
                        for (Comment comment : md.getComments()) {
                            if (comment instanceof TextComment && ((TextComment) comment).getText().contains(marker)) {
                                return true;
                            }
                        }
                        return false;
                    }

                    // Fills a configuration from the annotation's arguments, then normalises the
                    // attempt count: an integer literal is decremented, a missing count becomes 2
                    // retries, and a string expression is rewritten or flagged.
                    private RetryableConfiguration extractAnnotationParameters(J.Annotation annotation) {
                        RetryableConfiguration conf = new RetryableConfiguration();
                        for (Expression argument : extractArguments(annotation)) {
                            if (argument instanceof J.Assignment) {
                                J.Assignment assignment = (J.Assignment) argument;
                                // The cast expects the attribute name to be a plain identifier,
                                // which is the form annotation attribute assignments take.
                                String paramName = ((J.Identifier) assignment.getVariable()).getSimpleName();

                                // A later attribute overwrites an earlier one in the same field;
                                // for example value and retryFor both land in includes, so
                                // whichever comes last is kept.
                                switch (paramName) {
                                    case "value":
                                    case "include":
                                    case "retryFor":
                                        // Exception types to retry on.
                                        conf.includes = assignment.getAssignment();
                                        break;
                                    case "exclude":
                                    case "noRetryFor":
                                        // Exception types that are never retried.
                                        conf.excludes = assignment.getAssignment();
                                        break;
                                    case "maxAttempts":
                                        // spring-retry counts the initial call as one attempt, but
                                        // Spring Framework 7 counts retries only; the value is decremented below.
                                        conf.maxRetries = assignment.getAssignment();
                                        break;
                                    case "maxAttemptsExpression":
                                        // A string value; it is rewritten in the post-processing block below
                                        // when it is a plain number or a single braced expression.
                                        conf.maxRetriesString = assignment.getAssignment();
                                        break;
                                    case "backoff":
                                        // The cast expects backoff to hold a @Backoff annotation;
                                        // its attributes go into the same configuration, and its
                                        // unsupported ones also set hasUnsupported.
                                        extractBackoffInto((J.Annotation) assignment.getAssignment(), conf);
                                        break;
                                    case "recover":
                                        // Nothing to migrate
                                        break;
                                    default:
                                        // interceptor, notRecoverable, label, stateful, etc.
                                        // have no equivalent in Spring Framework 7.
                                        conf.hasUnsupported = true;
                                        break;
                                }
                            } else if (argument instanceof J.NewArray || argument instanceof J.FieldAccess) {
                                // The include statements also support an array of types.
                                conf.includes = argument;
                            } else {
                                // Any other positional expression (lambda, ternary, method
                                // invocation, nested annotation, etc.) has no Spring Framework 7
                                // equivalent.
                                conf.hasUnsupported = true;
                            }
                        }

                        // Only an Integer literal is decremented here; a non-literal such as a
                        // constant stays as written, and migrateParameters appends " - 1" to it
                        // instead.
                        if (conf.maxRetries instanceof J.Literal
                                && ((J.Literal) conf.maxRetries).getValue() instanceof Integer) {
                            J.Literal maxAttemptsLiteral = (J.Literal) conf.maxRetries;
                            int maxAttempts = (int) maxAttemptsLiteral.getValue();
                            // Example: maxAttempts = 4 would become maxRetries = 3; the attribute
                            // is dropped instead and the target annotation's default applies.
                            if (maxAttempts == 4) {
                                conf.maxRetries = null;
                            } else {
                                // Example: maxAttempts = 5 yields a literal 4 whose source text
                                // matches, while the literal's prefix and id are kept.
                                conf.maxRetries = maxAttemptsLiteral.withValue(maxAttempts - 1)
                                        .withValueSource(Integer.toString(maxAttempts - 1));
                            }
                        } else if (conf.maxRetries == null && conf.maxRetriesString == null) {
                            // Neither maxAttempts nor maxAttemptsExpression was given: default to 2 retries.
                            conf.maxRetries = new J.Literal(Tree.randomId(), Space.SINGLE_SPACE, Markers.EMPTY, 2, "2", null, JavaType.Primitive.Int);
                        }

                        if (conf.maxRetriesString != null) {
                            // The cases handled mechanically:
                            //   1. Literal positive-int string "N" -> the decremented number as a string
                            //   2. Single top-level `#{inner}` SpEL expression -> wrap body
                            //      in parentheses and append " - 1" so embedded ops like
                            //      `a - b` keep their intended meaning.
                            //   3. Single top-level `${...}` placeholder -> wrap the whole
                            //      placeholder in SpEL: `${x}` -> `#{${x} - 1}`.
                            //   4. Anything else -> bail with TODO
                            Integer literalInt = tryParsePositiveIntLiteralString(conf.maxRetriesString);
                            // Each case is tried only if the earlier ones failed, so a string like
                            // "3" is never treated as an expression or placeholder.
                            String spelInner = literalInt == null
                                    ? extractSingleTopLevelBracedInner(conf.maxRetriesString, "#{")
                                    : null;
                            String placeholderInner = (literalInt == null && spelInner == null)
                                    ? extractSingleTopLevelBracedInner(conf.maxRetriesString, "${")
                                    : null;

                            if (literalInt != null) {
                                J.Literal lit = (J.Literal) conf.maxRetriesString;
                                String decremented = Integer.toString(literalInt - 1);
                                // Example: "5" becomes "4" and "1" becomes "0"; the quotes are
                                // added back to the source text.
                                conf.maxRetriesString = lit.withValue(decremented)
                                        .withValueSource("\"" + decremented + "\"");
                            } else if (spelInner != null) {
                                J.Literal lit = (J.Literal) conf.maxRetriesString;
                                // Example: "#{cond ? 3 : 5}" becomes "#{(cond ? 3 : 5) - 1}";
                                // without the parentheses the subtraction would bind to 5 alone.
                                String wrapped = "#{(" + spelInner + ") - 1}";
                                conf.maxRetriesString = lit.withValue(wrapped)
                                        .withValueSource("\"" + wrapped + "\"");
                            } else if (placeholderInner != null) {
                                J.Literal lit = (J.Literal) conf.maxRetriesString;
                                // The whole placeholder is reused, not its inner text, because it
                                // must still be resolved before SpEL evaluates the subtraction.
                                // Example: "${retry.max}" becomes "#{${retry.max} - 1}".
                                String original = (String) lit.getValue();
                                String wrapped = "#{" + original + " - 1}";
                                conf.maxRetriesString = lit.withValue(wrapped)
                                        .withValueSource("\"" + wrapped + "\"");
                            } else {
                                getCursor().putMessageOnFirstEnclosing(
                                        J.MethodDeclaration.class,
                                        MAX_RETRIES_STRING_TODO_CURSOR_KEY,
                                        true);
                            }
                        }

                        return conf;
                    }

                    // Returns the number only for a string literal holding a positive int after
                    // trimming: " 5 " gives 5, while "0", "-2" and "abc" give null.
                    private @Nullable Integer tryParsePositiveIntLiteralString(Expression expr) {
                        if (!(expr instanceof J.Literal)) {
                            return null;
                        }
                        J.Literal lit = (J.Literal) expr;
                        Object value = lit.getValue();
                        if (!(value instanceof String)) {
                            return null;
                        }
                        try {
                            int parsed = Integer.parseInt(((String) value).trim());
                            return parsed > 0 ? parsed : null;
                        } catch (NumberFormatException ignored) {
                            return null;
                        }
                    }

                    // Returns the text between the prefix and the final brace when the whole
                    // string is exactly one balanced prefix-to-brace token; otherwise returns
                    // null.
                    private @Nullable String extractSingleTopLevelBracedInner(Expression expr, String prefix) {
                        if (!(expr instanceof J.Literal)) {
                            return null;
                        }
                        Object value = ((J.Literal) expr).getValue();
                        if (!(value instanceof String)) {
                            return null;
                        }
                        String s = (String) value;
                        // Requires room for the prefix, at least one body character and the
                        // closing brace, so "#{}" is rejected.
                        if (s.length() < prefix.length() + 2
                                || !s.startsWith(prefix)
                                || !s.endsWith("}")) {
                            return null;
                        }
                        // Walk from the opening '{' of the prefix, tracking depth. The result must
                        // be a single token whose closing '}' is the final character of the string.
                        int depth = 0;
                        // Starts at the prefix's last character, its '{', so depth reaches 1 at
                        // once; nested braces in the body raise and lower it.
                        for (int i = prefix.length() - 1; i < s.length(); i++) {
                            char c = s.charAt(i);
                            if (c == '{') {
                                depth++;
                            } else if (c == '}') {
                                depth--;
                                if (depth == 0) {
                                    // Example with "#{a}+#{b}": depth first returns to 0 at index
                                    // 3, which is not the last character, so null results; "#{a -
                                    // b}" returns "a - b".
                                    return i == s.length() - 1
                                            ? s.substring(prefix.length(), i)
                                            : null;
                                }
                            }
                        }
                        // Reached when the braces never balance, as in "#{a{}", where depth is
                        // still 1 at the end.
                        return null;
                    }

                    // Copies @Backoff attributes into the shared configuration; a bare positional
                    // literal is the value attribute, which maps to delay.
                    private void extractBackoffInto(J.Annotation annotation, RetryableConfiguration conf) {
                        for (Expression argument : extractArguments(annotation)) {
                            if (argument instanceof J.Assignment) {
                                J.Assignment assignment = (J.Assignment) argument;
                                String paramName = ((J.Identifier) assignment.getVariable()).getSimpleName();

                                switch (paramName) {
                                    case "value":
                                    case "delay":
                                        conf.delay = assignment.getAssignment();
                                        break;
                                    case "maxDelay":
                                        conf.maxDelay = assignment.getAssignment();
                                        break;
                                    case "multiplier":
                                        conf.multiplier = assignment.getAssignment();
                                        break;
                                    case "multiplierExpression":
                                        conf.multiplierString = assignment.getAssignment();
                                        break;
                                    case "delayExpression":
                                        conf.delayString = assignment.getAssignment();
                                        break;
                                    case "maxDelayExpression":
                                        conf.maxDelayString = assignment.getAssignment();
                                        break;
                                    default:
                                        // "random", "randomExpression", or anything else — no
                                        // equivalent on Spring Framework's @Retryable.
                                        conf.hasUnsupported = true;
                                        break;
                                }
                            } else if (argument instanceof J.Literal) {
                                conf.delay = argument;
                            } else {
                                // Any other positional form, such as a constant reference, blocks
                                // migration.
                                conf.hasUnsupported = true;
                            }
                        }
                    }

                    // Builds one template of comma-joined name = #{any()} pairs whose placeholders
                    // line up, in order, with the initializers list, and applies it in place of
                    // the annotation's arguments.
                    private J.Annotation migrateParameters(RetryableConfiguration conf, J.Annotation annotation) {
                        List<String> templates = new ArrayList<>();
                        List<Expression> initializers = new ArrayList<>();

                        if (conf.includes != null) {
                            templates.add("includes = #{any()}");
                            initializers.add(conf.includes);
                        }
                        if (conf.excludes != null) {
                            templates.add("excludes = #{any()}");
                            initializers.add(conf.excludes);
                        }

                        // Prefer maxRetries (already decremented above when literal) over maxRetriesString.
                        if (conf.maxRetries != null) {
                            // A literal was already decremented; any other expression keeps its
                            // text and gets " - 1" in the template, so maxAttempts = MAX becomes
                            // maxRetries = MAX - 1.
                            templates.add((conf.maxRetries instanceof J.Literal) ? "maxRetries = #{any()}" : "maxRetries = #{any()} - 1");
                            initializers.add(conf.maxRetries);
                        } else if (conf.maxRetriesString != null) {
                            templates.add("maxRetriesString = #{any()}");
                            initializers.add(conf.maxRetriesString);
                        }

                        // A numeric delay takes precedence over its string form, as maxDelay does
                        // below; multiplier and multiplierString are each emitted whenever
                        // present.
                        if (conf.delay != null) {
                            templates.add("delay = #{any()}");
                            initializers.add(conf.delay);
                        } else if (conf.delayString != null) {
                            templates.add("delayString = #{any()}");
                            initializers.add(conf.delayString);
                        }
                        if (conf.multiplier != null) {
                            templates.add("multiplier = #{any()}");
                            initializers.add(conf.multiplier);
                        }
                        if (conf.multiplierString != null) {
                            templates.add("multiplierString = #{any()}");
                            initializers.add(conf.multiplierString);
                        }
                        if (conf.maxDelay != null) {
                            templates.add("maxDelay = #{any()}");
                            initializers.add(conf.maxDelay);
                        } else if (conf.maxDelayString != null) {
                            templates.add("maxDelayString = #{any()}");
                            initializers.add(conf.maxDelayString);
                        }

                        // Happens, for example, when maxAttempts = 4 was the only attribute: the
                        // result is the annotation with no argument list.
                        if (templates.isEmpty()) {
                            return annotation.withArguments(null);
                        }

                        // No space after the commas; autoFormat in visitAnnotation lays out the
                        // result.
                        String template = String.join(",", templates);

                        // Kotlin sources use KotlinTemplate so the generated arguments are parsed
                        // with Kotlin syntax.
                        return getCursor().firstEnclosing(JavaSourceFile.class) instanceof K.CompilationUnit ?
                                KotlinTemplate.apply(template, getCursor(), annotation.getCoordinates().replaceArguments(), initializers.toArray()) :
                                JavaTemplate.apply(template, getCursor(), annotation.getCoordinates().replaceArguments(), initializers.toArray());
                    }

                    // Treats a missing list and a list holding only an empty element, as in empty
                    // parentheses, alike: both mean no arguments.
                    private List<Expression> extractArguments(J.Annotation annotation) {
                        List<Expression> arguments = annotation.getArguments();
                        if (arguments != null && !arguments.isEmpty() && !(arguments.get(0) instanceof J.Empty)) {
                            return arguments;
                        } else {
                            return Collections.emptyList();
                        }
                    }
                }
        );
    }

    /**
     * Mutable holder filled by extractAnnotationParameters; each field keeps the expression,
     * possibly rewritten, for one target attribute, and null means the attribute is omitted.
     */
    static class RetryableConfiguration {
        @Nullable Expression delay;
        @Nullable Expression delayString;
        /**
         * Retry count after normalisation: a decremented literal, the default 2, an unchanged
         * non-literal expression, or null when maxAttempts was 4 or only the string form was
         * given.
         */
        @Nullable Expression maxRetries;
        /**
         * String form of the count; replaced by a rewritten literal when it could be decremented,
         * otherwise left as written, and used only when maxRetries is null.
         */
        @Nullable Expression maxRetriesString;
        @Nullable Expression excludes;
        @Nullable Expression includes;
        @Nullable Expression maxDelay;
        @Nullable Expression maxDelayString;
        @Nullable Expression multiplier;
        @Nullable Expression multiplierString;
        /**
         * True when at least one source attribute from spring-retry has no equivalent in
         * Spring Framework 7's resilience @Retryable (interceptor, notRecoverable, label,
         * stateful, exceptionExpression, listeners, backoff.random / backoff.randomExpression).
         * When set, the visitor leaves the annotation untouched and attaches a {@code TODO:}
         * comment on the enclosing method declaration instead.
         */
        boolean hasUnsupported = false;
    }
}
