package io.moderne.java.spring.kafka.producer;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.J;
import org.openrewrite.marker.SearchResult;

/**
 * Finds {@code KafkaTemplate.send()} calls that pass a custom key argument.
 * <p>
 * The send() overloads that accept a key parameter:
 * <ul>
 *   <li>{@code send(topic, key, value)} - 3 args</li>
 *   <li>{@code send(topic, partition, key, value)} - 4 args</li>
 *   <li>{@code send(topic, partition, timestamp, key, value)} - 5 args</li>
 * </ul>
 * <p>
 * Custom keys should be reviewed to ensure they provide good partition distribution.
 * Note: This only detects when a key is explicitly provided, not method calls that might return keys.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindCustomKeyUsage extends Recipe {

    String displayName = "Find `KafkaTemplate.send()` with custom key";
    String description = "Flags `KafkaTemplate.send()` calls that use a custom key (3+ arguments). " +
            "Custom keys should be reviewed to ensure they provide appropriate partition distribution.";

    private static final String KAFKA_TEMPLATE_FQN = "org.springframework.kafka.core.KafkaTemplate";

    /**
     * Passing true also matches send(..) on subclasses of KafkaTemplate that override it, and
     * send(..) accepts any number of arguments.
     */
    private static final MethodMatcher SEND_MATCHER = new MethodMatcher(
            KAFKA_TEMPLATE_FQN + " send(..)", true
    );

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Source files that never call a matching send are skipped before this visitor runs.
        return Preconditions.check(
                new UsesMethod<>(SEND_MATCHER),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // Visit children first so that send calls nested inside arguments are also
                        // checked and marked.
                        J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                        if (!SEND_MATCHER.matches(mi)) {
                            return mi;
                        }

                        // Flag if we have 3+ arguments (topic + key + value minimum)
                        // send(topic, value) = 2 args - NOT flagged
                        // send(topic, key, value) = 3 args - FLAGGED
                        // send(topic, partition, key, value) = 4 args - FLAGGED
                        // send(topic, partition, timestamp, key, value) = 5 args - FLAGGED
                        int argCount = mi.getArguments().size();
                        // Only the argument count is checked, not the argument types. Overloads
                        // with fewer than three arguments are never flagged, and a null literal in
                        // the key position still counts as a key.
                        if (argCount >= 3) {
                            return SearchResult.found(mi,
                                    "KafkaTemplate.send() with custom key - review partition distribution strategy");
                        }

                        return mi;
                    }
                }
        );
    }
}
