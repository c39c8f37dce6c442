/*
 * Reports each method that carries the Spring Kafka listener annotation but shows none of three
 * error-handling forms, by attaching a search marker with a hint. The precondition skips source
 * files that never use the listener type. In the other files, each method is visited after its
 * children and its listener annotation is looked up. Then three checks run in order: a retry
 * annotation, an errorHandler argument and a leading try statement. The first check that passes
 * ends the visit with the method unchanged, so only methods that fail all three are marked.
 */
package io.moderne.java.spring.kafka.consumer;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.service.AnnotationService;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.marker.SearchResult;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindKafkaListenerWithoutErrorHandling extends Recipe {

    private static final String KAFKA_LISTENER_FQN = "org.springframework.kafka.annotation.KafkaListener";
    private static final String RETRYABLE_TOPIC_FQN = "org.springframework.kafka.annotation.RetryableTopic";

    private static final AnnotationMatcher KAFKA_LISTENER_MATCHER =
            new AnnotationMatcher("@" + KAFKA_LISTENER_FQN);

    String displayName = "Find `@KafkaListener` methods without error handling";

    String description = "Flags `@KafkaListener` methods that lack proper error handling. " +
            "Methods should have `@RetryableTopic`, specify an `errorHandler` in the annotation, " +
            "or implement try-catch blocks for error handling.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The UsesType check limits the visitor to source files that reference the listener type;
        // other files come back untouched, and their methods are never walked.
        return Preconditions.check(new UsesType<>(KAFKA_LISTENER_FQN, false),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        // Children are visited first. md is what gets returned or marked, while
                        // the retry check below still inspects the original method.
                        J.MethodDeclaration md = super.visitMethodDeclaration(method, ctx);

                        // The lookup uses the current cursor, which points at this method
                        // declaration again once super has returned, so only this method's
                        // annotations are searched. A method without the listener annotation is
                        // returned as is.
                        J.Annotation kafkaListenerAnnotation = findKafkaListenerAnnotation();
                        if (kafkaListenerAnnotation == null) {
                            return md;
                        }

                        // Check if method has @RetryableTopic
                        if (service(AnnotationService.class).isAnnotatedWith(method, RETRYABLE_TOPIC_FQN, true)) {
                            return md;
                        }

                        // Check if @KafkaListener has errorHandler attribute
                        if (hasErrorHandlerAttribute(kafkaListenerAnnotation)) {
                            return md;
                        }

                        // Check if method body starts with a try block
                        if (hasTryCatchBlock(md)) {
                            return md;
                        }

                        // Flag this method
                        return SearchResult.found(md,
                                "Missing error handling: add @RetryableTopic, errorHandler attribute, or try-catch block");
                    }

                    // Returns the first annotation at the cursor that the listener matcher
                    // accepts, or null when none does.
                    private J.@Nullable Annotation findKafkaListenerAnnotation() {
                        for (J.Annotation annotation : service(AnnotationService.class).getAllAnnotations(getCursor())) {
                            if (KAFKA_LISTENER_MATCHER.matches(annotation)) {
                                return annotation;
                            }
                        }
                        return null;
                    }

                    // Only named arguments count. For @KafkaListener(topics = "orders",
                    // errorHandler = "h") the second assignment's variable is the identifier
                    // errorHandler, so the result is true. @KafkaListener("orders") has no
                    // assignment and yields false, and a null argument list, as on a bare
                    // annotation, also yields false.
                    private boolean hasErrorHandlerAttribute(J.Annotation annotation) {
                        if (annotation.getArguments() != null) {
                            for (Expression arg : annotation.getArguments()) {
                                if (arg instanceof J.Assignment) {
                                    J.Assignment assignment = (J.Assignment) arg;
                                    if (assignment.getVariable() instanceof J.Identifier) {
                                        String name = ((J.Identifier) assignment.getVariable()).getSimpleName();
                                        if ("errorHandler".equals(name)) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                        return false;
                    }

                    // A method with no body or an empty body yields false, so it stays eligible
                    // for flagging. A try statement that follows another statement, such as a log
                    // call, also yields false.
                    private boolean hasTryCatchBlock(J.MethodDeclaration method) {
                        // Only the first statement of the body is checked for a try block
                        return method.getBody() != null && !method.getBody().getStatements().isEmpty()
                                && method.getBody().getStatements().get(0) instanceof J.Try;
                    }
                });
    }
}
