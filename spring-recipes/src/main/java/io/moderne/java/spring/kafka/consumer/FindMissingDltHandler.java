/*
 * Reports retry-annotated methods in classes that declare no dead-letter handler method and,
 * optionally, methods whose retry annotation turns the dead-letter topic off. The precondition
 * admits only files that reference the retry type, and each class in them is visited children
 * first. During that descent, visitMethodDeclaration runs for every method and may mark it for the
 * NO_DLT strategy. Only afterwards does visitClassDeclaration scan the class's direct methods for
 * a handler annotation and, when none is found, mark its retry-annotated methods. The marker check
 * in the class pass keeps a method already marked for NO_DLT from getting a second marker.
 */
package io.moderne.java.spring.kafka.consumer;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.service.AnnotationService;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.marker.SearchResult;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindMissingDltHandler extends Recipe {

    private static final String RETRYABLE_TOPIC_FQN = "org.springframework.kafka.annotation.RetryableTopic";
    private static final String DLT_HANDLER_FQN = "org.springframework.kafka.annotation.DltHandler";

    private static final AnnotationMatcher RETRYABLE_TOPIC_MATCHER =
            new AnnotationMatcher("@" + RETRYABLE_TOPIC_FQN);
    private static final AnnotationMatcher DLT_HANDLER_MATCHER =
            new AnnotationMatcher("@" + DLT_HANDLER_FQN);

    /**
     * The option is optional and nullable. Null and false both leave the NO_DLT check off, since
     * only Boolean.TRUE enables it in visitMethodDeclaration.
     */
    @Option(displayName = "Also flag NO_DLT strategy",
            description = "When enabled, also flags `@RetryableTopic` methods configured with " +
                    "`dltStrategy = DltStrategy.NO_DLT`, which disables the Dead Letter Topic entirely.",
            required = false)
    @Nullable
    Boolean flagNoDltStrategy;

    String displayName = "Find `@RetryableTopic` without `@DltHandler`";

    String description = "Flags classes that use `@RetryableTopic` without a corresponding `@DltHandler` method. " +
            "A DLT handler should be defined to process messages that have exhausted all retries.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Files that never reference the retry annotation type are skipped entirely, so neither
        // the class pass nor the NO_DLT check runs on them.
        return Preconditions.check(new UsesType<>(RETRYABLE_TOPIC_FQN, false),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                        // Calling super first lets the methods inside be visited, and possibly
                        // marked for NO_DLT, before this class is inspected, so cd already carries
                        // those markers.
                        J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);

                        // Check if class has any method with @DltHandler
                        boolean hasDltHandler = false;

                        // Only statements directly in this class body are scanned. A handler
                        // declared in another class, or in a nested class, does not count for this
                        // one; a nested class gets its own visit.
                        for (Statement stmt : cd.getBody().getStatements()) {
                            if (stmt instanceof J.MethodDeclaration) {
                                J.MethodDeclaration method = (J.MethodDeclaration) stmt;

                                if (hasAnnotation(method, DLT_HANDLER_MATCHER)) {
                                    hasDltHandler = true;
                                }
                            }
                        }

                        if (!hasDltHandler) {
                            // Flag all methods with @RetryableTopic
                            for (Statement stmt : cd.getBody().getStatements()) {
                                if (stmt instanceof J.MethodDeclaration) {
                                    J.MethodDeclaration method = (J.MethodDeclaration) stmt;
                                    if (!method.getMarkers().findFirst(SearchResult.class).isPresent() &&
                                            hasAnnotation(method, RETRYABLE_TOPIC_MATCHER)) {
                                        // Each match rebuilds the whole statement list, marking
                                        // every retry method that is still unmarked. The loop runs
                                        // over the original list, so later matches repeat the
                                        // rebuild on cd. The marker check inside the mapping
                                        // leaves already-marked methods as they are, so each
                                        // method ends up with one marker.
                                        cd = cd.withBody(cd.getBody().withStatements(
                                                ListUtils.map(cd.getBody().getStatements(), stmt1 -> {
                                                    if (stmt1 instanceof J.MethodDeclaration) {
                                                        J.MethodDeclaration method1 = (J.MethodDeclaration) stmt1;
                                                        if (!method1.getMarkers().findFirst(SearchResult.class).isPresent() &&
                                                                hasAnnotation(method1, RETRYABLE_TOPIC_MATCHER)) {
                                                            return SearchResult.found(stmt1,
                                                                    "Missing @DltHandler for @RetryableTopic");
                                                        }
                                                    }
                                                    return stmt1;
                                                })
                                        ));
                                    }
                                }
                            }
                        }

                        return cd;
                    }

                    // Looks only at the method's leading annotations, unlike hasNoDltStrategy,
                    // which asks AnnotationService about the tree at the cursor.
                    private boolean hasAnnotation(J.MethodDeclaration method, AnnotationMatcher matcher) {
                        for (J.Annotation annotation : method.getLeadingAnnotations()) {
                            if (matcher.matches(annotation)) {
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        J.MethodDeclaration md = super.visitMethodDeclaration(method, ctx);
                        // The option is tested first, so the annotation walk is skipped when the
                        // flag is null or false. hasNoDltStrategy reads the cursor, which points
                        // at this method once super has returned.
                        if (Boolean.TRUE.equals(flagNoDltStrategy) && hasNoDltStrategy()) {
                            return SearchResult.found(md, "@RetryableTopic configured with NO_DLT strategy");
                        }
                        return md;
                    }

                    // True only for a retry annotation with a named dltStrategy argument whose
                    // value is a field access ending in NO_DLT. For example, dltStrategy =
                    // DltStrategy.NO_DLT matches, while a statically imported bare NO_DLT is an
                    // identifier rather than a field access and does not. Any other strategy name,
                    // or no dltStrategy argument, gives false.
                    private boolean hasNoDltStrategy() {
                        for (J.Annotation annotation : service(AnnotationService.class).getAllAnnotations(getCursor())) {
                            if (RETRYABLE_TOPIC_MATCHER.matches(annotation) && annotation.getArguments() != null) {
                                for (Expression arg : annotation.getArguments()) {
                                    if (arg instanceof J.Assignment) {
                                        J.Assignment assignment = (J.Assignment) arg;
                                        if (assignment.getVariable() instanceof J.Identifier &&
                                                "dltStrategy".equals(((J.Identifier) assignment.getVariable()).getSimpleName())) {
                                            if (assignment.getAssignment() instanceof J.FieldAccess &&
                                                    "NO_DLT".equals(((J.FieldAccess) assignment.getAssignment()).getSimpleName())) {
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        return false;
                    }
                });
    }
}
