/*
 * Renames calls of `ContainerProperties.setTransactionManager(PlatformTransactionManager)` to
 * `setKafkaAwareTransactionManager`, but only when the argument's type matches
 * `KafkaAwareTransactionManager`. The visitor runs only where the source both calls that method
 * and uses that type. The rename changes the name identifier and the attributed method type in
 * place, and leaves the receiver and argument as they are.
 */
package io.moderne.java.spring.boot3;

import java.util.Collections;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.TypeMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

public class ReplaceKafkaTransactionManagerSetter extends Recipe {
    private static final String SET_TRANSACTION_MANAGER = "org.springframework.kafka.listener.ContainerProperties setTransactionManager(org.springframework.transaction.PlatformTransactionManager)";
    private static final MethodMatcher PLATFORM_TRANSACTION_MANAGER_MATCHER = new MethodMatcher(SET_TRANSACTION_MANAGER);
    private static final String KAFKA_AWARE_TRANSACTION_MANAGER = "org.springframework.kafka.transaction.KafkaAwareTransactionManager";
    /**
     * The `true` flag also lets subtypes of the interface match, not only the exact type.
     */
    private static final TypeMatcher KAFKA_AWARE_TRANSACTION_MANAGER_MATCHER = new TypeMatcher(KAFKA_AWARE_TRANSACTION_MANAGER, true);
    private static final String NEW_METHOD_NAME = "setKafkaAwareTransactionManager";

    @Override
    public String getDisplayName() {
        return "Use `kafkaAwareTransactionManager` setter";
    }

    @Override
    public String getDescription() {
        return "Replace deprecated `ContainerProperties#setTransactionManager(org.springframework.transaction.PlatformTransactionManager)` method with `ContainerProperties#setKafkaAwareTransactionManager(org.springframework.kafka.transaction.KafkaAwareTransactionManager)`. " +
               "The method will be replaced only if its argument has the type `KafkaAwareTransactionManager`.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                Preconditions.and(
                        new UsesMethod<>(PLATFORM_TRANSACTION_MANAGER_MATCHER),
                        new UsesType<>(KAFKA_AWARE_TRANSACTION_MANAGER, true)
                ), new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                        if (PLATFORM_TRANSACTION_MANAGER_MATCHER.matches(mi)) {
                            // The matcher fixes exactly one parameter, so index 0 always exists
                            // here.
                            JavaType argumentType = mi.getArguments().get(0).getType();
                            if (KAFKA_AWARE_TRANSACTION_MANAGER_MATCHER.matches(argumentType)) {
                                // The method type and the identifier are both renamed so that
                                // later visitors see consistent type information. The new
                                // parameter type is the argument's own type, which may be a
                                // subtype of `KafkaAwareTransactionManager`.
                                mi = mi.withMethodType(mi.getMethodType()
                                                .withName(NEW_METHOD_NAME)
                                                .withParameterTypes(Collections.singletonList(argumentType)))
                                        .withName(mi.getName().withSimpleName(NEW_METHOD_NAME));
                            }
                        }

                        // A call whose argument is only a `PlatformTransactionManager` is returned
                        // unchanged.
                        return mi;
                    }
                }
        );
    }
}
