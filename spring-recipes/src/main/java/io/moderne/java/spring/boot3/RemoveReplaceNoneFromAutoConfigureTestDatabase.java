/*
 * Removes the `replace` attribute from `@AutoConfigureTestDatabase` when it is set to `NONE`. The
 * annotation matcher finds each such annotation. A helper then checks the attribute's value, and
 * the stock attribute-removal recipe strips the attribute from that one annotation.
 */
package io.moderne.java.spring.boot3;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.RemoveAnnotationAttribute;
import org.openrewrite.java.trait.Annotated;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;

public class RemoveReplaceNoneFromAutoConfigureTestDatabase extends Recipe {

    private static final String AUTO_CONFIGURE_TEST_DATABASE = "org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase";

    @Getter
    final String displayName = "Remove `Replace.NONE` from `@AutoConfigureTestDatabase`";

    @Getter
    final String description =
            "`Replace.NONE` is the default value for `@AutoConfigureTestDatabase` since Spring Boot 3.4.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The pattern is the `@` followed by the annotation's fully qualified name. The lambda
        // runs once per matching annotation, and its return value replaces that annotation.
        return new Annotated.Matcher("@" + AUTO_CONFIGURE_TEST_DATABASE)
                .asVisitor((annotated, ctx) -> {
                    J.Annotation annotation = annotated.getTree();

                    if (hasReplacementNone(annotation)) {
                        // The removal visitor runs on this annotation node alone, not on the whole
                        // file.
                        return new RemoveAnnotationAttribute(AUTO_CONFIGURE_TEST_DATABASE, "replace").getVisitor().visit(annotation, ctx);
                    }

                    return annotation;
                });
    }

    /**
     * Checks named arguments only; positional values are not assignments and are skipped. The
     * first `replace` assignment decides the result: both `replace = NONE` and `replace =
     * Replace.NONE` return true, because only the simple name is compared and its type is not
     * checked.
     */
    private boolean hasReplacementNone(J.Annotation annotation) {
        if (annotation.getArguments() != null) {
            for (Expression argument : annotation.getArguments()) {
                if (argument instanceof J.Assignment) {
                    J.Assignment assignment = (J.Assignment) argument;
                    // The left side of a named annotation argument is read as an identifier
                    // holding the attribute name.
                    if ("replace".equals(((J.Identifier) assignment.getVariable()).getSimpleName())) {
                        Expression assigned = assignment.getAssignment();
                        if (assigned instanceof J.Identifier) {
                            return "NONE".equals(((J.Identifier) assigned).getSimpleName());
                        } else if (assigned instanceof J.FieldAccess) {
                            return "NONE".equals(((J.FieldAccess) assigned).getSimpleName());
                        }
                    }
                }
            }
        }

        // No arguments, no `replace` attribute, or a value that is neither an identifier nor a
        // field access all give false.
        return false;
    }
}
