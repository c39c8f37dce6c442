package io.moderne.java.spring.boot3;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.J;

public class ReplaceConditionalOutcomeInverse extends Recipe {
    private static final String CONDITION_OUTCOME = "org.springframework.boot.autoconfigure.condition.ConditionOutcome";
    private static final MethodMatcher INVERSE_METHOD = new MethodMatcher(CONDITION_OUTCOME + " inverse(" + CONDITION_OUTCOME + ")");

    @Override
    public String getDisplayName() {
        return "Replace ConditionOutcome.inverse() with constructor";
    }

    @Override
    public String getDescription() {
        return "Replace deprecated `ConditionOutcome.inverse(ConditionOutcome outcome)` calls with `new ConditionOutcome(!outcome.isMatch(), outcome.getConditionMessage())`.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Files without a matching inverse call skip the visitor.
        return Preconditions.check(new UsesMethod<>(INVERSE_METHOD), new JavaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Children are visited first, and the match below runs on the already visited
                // invocation.
                J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);
                // the argument is repeated in the replacement, so only side-effect free names are moved
                if (INVERSE_METHOD.matches(mi) && mi.getArguments().size() == 1 &&
                    (mi.getArguments().get(0) instanceof J.Identifier || mi.getArguments().get(0) instanceof J.FieldAccess)) {
                    // `#{co}` reuses the first captured argument. For example,
                    // `ConditionOutcome.inverse(outcome)` becomes `new
                    // ConditionOutcome(!outcome.isMatch(), outcome.getConditionMessage())`.
                    return JavaTemplate.builder("new ConditionOutcome(!#{co:any(" + CONDITION_OUTCOME + ")}.isMatch(), #{co}.getConditionMessage())")
                            .imports(CONDITION_OUTCOME)
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "spring-boot-autoconfigure-3.5.+"))
                            .build()
                            .apply(getCursor(), mi.getCoordinates().replace(), mi.getArguments().get(0));
                }
                // Calls whose argument is any other expression, such as a method call, stay as
                // inverse(...).
                return mi;
            }
        });
    }
}
