/*
 * Rewrites calls to the four per-client bootstrap-server getters of `KafkaConnectionDetails` into
 * a call of the matching client getter chained with `getBootstrapServers()`. A static map pairs a
 * matcher for each deprecated getter with the name of its replacement getter. The visitor runs
 * only on sources that call some `get*BootstrapServers()` of that type. Each method invocation is
 * tested against every map entry and, on a hit, replaced by a template built from that entry's
 * name. Member references to these getters are first expanded into lambdas holding a method
 * invocation, which the invocation handler then rewrites as the visit continues.
 */
package io.moderne.java.spring.boot3;

import java.util.HashMap;
import java.util.Map;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.spring.util.MemberReferenceToMethodInvocation;
import org.openrewrite.java.tree.J;

public class ReplaceDeprecatedKafkaConnectionDetailsBootstrapServerGetters extends Recipe {
    /**
     * Keys match the no-arg deprecated getters and values name the replacement getter, e.g.
     * `getProducerBootstrapServers()` maps to `getProducer`. It is filled once in the static block
     * and only read afterwards. Its iteration order does not matter, because the four method names
     * differ and so at most one matcher fits any call.
     */
    private static final Map<MethodMatcher, String> DEPRECATED_METHODS = new HashMap<>();

    private static final String KAFKA_CONNECTION_DETAILS = "org.springframework.boot.autoconfigure.kafka.KafkaConnectionDetails";

    static {
        DEPRECATED_METHODS.put(
                new MethodMatcher(KAFKA_CONNECTION_DETAILS + " getStreamsBootstrapServers()"),
                "getStreams"
        );
        DEPRECATED_METHODS.put(
                new MethodMatcher(KAFKA_CONNECTION_DETAILS + " getAdminBootstrapServers()"),
                "getAdmin"
        );
        DEPRECATED_METHODS.put(
                new MethodMatcher(KAFKA_CONNECTION_DETAILS + " getProducerBootstrapServers()"),
                "getProducer"
        );
        DEPRECATED_METHODS.put(
                new MethodMatcher(KAFKA_CONNECTION_DETAILS + " getConsumerBootstrapServers()"),
                "getConsumer"
        );
    }

    @Override
    public String getDisplayName() {
        return "Replace deprecated `KafkaConnectionDetails` bootstrap server methods";
    }

    @Override
    public String getDescription() {
        return "Replace deprecated `KafkaConnectionDetails` bootstrap server methods with chained calls. " +
               "For example, `getProducerBootstrapServers()` becomes `getProducer().getBootstrapServers()`.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The wildcard `UsesMethod` pattern lets a source that calls none of the getters skip the
        // whole visit.
        return Preconditions.check(new UsesMethod<>(KAFKA_CONNECTION_DETAILS + " get*BootstrapServers()"), new JavaVisitor<ExecutionContext>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Children are visited first, so a deprecated call nested in the receiver is
                // rewritten before this call is matched.
                J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);

                for (Map.Entry<MethodMatcher, String> entry : DEPRECATED_METHODS.entrySet()) {
                    if (entry.getKey().matches(mi)) {
                        // a call without receiver, inside an implementing class, stays without one
                        String template = String.format(
                                (mi.getSelect() == null ? "" : "#{any(" + KAFKA_CONNECTION_DETAILS + ")}.") + "%s().getBootstrapServers()",
                                entry.getValue()
                        );

                        // With a receiver, `details.getProducerBootstrapServers()` becomes
                        // `details.getProducer().getBootstrapServers()`, and the select fills the
                        // single `#{any}`. Without one, an empty parameter array goes with the
                        // receiverless template. Context sensitivity and the autoconfigure
                        // classpath let the template resolve the inherited getter and its return
                        // type.
                        return JavaTemplate.builder(template)
                                .contextSensitive()
                                .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "spring-boot-autoconfigure-3.5.+"))
                                .build()
                                .apply(getCursor(), mi.getCoordinates().replace(),
                                        mi.getSelect() == null ? new Object[0] : new Object[]{mi.getSelect()});
                    }
                }

                // Calls that match no entry are returned as visited.
                return mi;
            }

            @Override
            public J visitMemberReference(J.MemberReference memberRef, ExecutionContext ctx) {
                J.Identifier methodName = memberRef.getReference();
                String methodNameStr = methodName.getSimpleName();

                // Because `&&` binds tighter than `||`, the reference is left alone if its name is
                // none of the four or if no matcher accepts it. The cheap name test runs before
                // the matchers.
                if (!"getStreamsBootstrapServers".equals(methodNameStr) &&
                    !"getAdminBootstrapServers".equals(methodNameStr) &&
                    !"getProducerBootstrapServers".equals(methodNameStr) &&
                    !"getConsumerBootstrapServers".equals(methodNameStr) ||
                    DEPRECATED_METHODS.keySet().stream().noneMatch(matcher -> matcher.matches(memberRef))) {
                    return super.visitMemberReference(memberRef, ctx);
                }


                // Convert member reference to method invocation using MemberReferenceToMethodInvocation
                J lambdaWithMethodInvocation = new MemberReferenceToMethodInvocation().visitNonNull(memberRef, ctx, getCursor().getParent());
                // Now continue visiting the lambda expression to handle the method invocation
                return super.visitNonNull(lambdaWithMethodInvocation, ctx);
            }
        });
    }
}
