package io.moderne.java.spring.framework7;

import java.util.Collections;
import java.util.List;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.ChangeType;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Comment;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.TextComment;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.marker.Markers;

/**
 * Migrate {@code AbstractClientHttpResponse} to {@code ClientHttpResponse}.
 * <p>
 * <strong>Rationale:</strong> Spring Framework 6.0 removed {@code AbstractClientHttpResponse}. Code that
 * {@code extends AbstractClientHttpResponse} no longer compiles.
 * <p>
 * <strong>Source migration:</strong> This recipe performs several coordinated source changes:
 * <ul>
 *   <li>{@code extends AbstractClientHttpResponse} in a class declaration is replaced
 *   with {@code implements ClientHttpResponse}. Existing implemented interfaces are preserved.</li>
 *   <li>Calls to {@code super.X(...)} inside the converted class are flagged with a TODO comment
 *   instead of being removed.</li>
 *   <li>{@link ChangeType} replaces remaining references to {@code AbstractClientHttpResponse} with
 *   {@code ClientHttpResponse}.</li>
 * </ul>
 */
public class MigrateAbstractClientHttpResponse extends Recipe {

    private static final String ABSTRACT = "org.springframework.http.client.AbstractClientHttpResponse";

    private static final String INTERFACE = "org.springframework.http.client.ClientHttpResponse";

    private static final String SUPER_TODO_MARKER =
            "super call to AbstractClientHttpResponse no longer compiles";

    private static final String SUPER_TODO_MSG =
            " TODO: " + SUPER_TODO_MARKER +
            " — AbstractClientHttpResponse was removed in Spring Framework 6.0; implement this directly.";

    /**
     * Cursor message key. It is set on the cursor of a converted class declaration and read with
     * getNearestMessage, so every call anywhere beneath that declaration sees it.
     */
    private static final String IN_CONVERTED_CLASS =
            "io.moderne.java.spring.framework7.inConvertedAbstractClientHttpResponse";

    @Override
    public String getDisplayName() {
        return "Migrate `AbstractClientHttpResponse` to `ClientHttpResponse`";
    }

    @Override
    public String getDescription() {
        return "Spring Framework 6.0 removed `org.springframework.http.client.AbstractClientHttpResponse`. " +
               "This recipe rewrites `extends AbstractClientHttpResponse` to `implements ClientHttpResponse`, " +
               "flags any `super.*()` calls inside the converted class with a TODO comment (those calls no longer compile), " +
               "and renames remaining type references (variables, parameters, fields, casts, generics, return types) " +
               "to the `ClientHttpResponse` interface.";
    }

    @Override
    public List<Recipe> getRecipeList() {
        return Collections.singletonList(
                new ChangeType(
                        ABSTRACT,
                        INTERFACE,
                        true));
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The visitor runs only on sources that reference AbstractClientHttpResponse.
        return Preconditions.check(
                new UsesType<>(ABSTRACT, true),
                new JavaIsoVisitor<ExecutionContext>() {

                    @Override
                    public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                        J.ClassDeclaration cd = classDecl;
                        // Only a class whose `extends` type resolves to AbstractClientHttpResponse
                        // is converted.
                        if (cd.getExtends() != null && TypeUtils.isOfClassType(cd.getExtends().getType(), ABSTRACT)) {
                            // Built with the simple name; the maybeAddImport below supplies the
                            // import that makes it resolve.
                            TypeTree clientHttpResponse = (TypeTree) TypeTree.build("ClientHttpResponse")
                                    .withType(JavaType.buildType(INTERFACE));

                            // Move the supertype from `extends` into `implements`.
                            @SuppressWarnings("DataFlowIssue")
                            List<TypeTree> existingImplements = cd.getImplements();
                            // A null `implements` list becomes a one-element list. Otherwise the
                            // interface is appended after the existing interfaces.
                            cd = cd
                                    .withExtends(null)
                                    .withImplements(existingImplements == null
                                            ? Collections.singletonList(clientHttpResponse)
                                            : ListUtils.concat(existingImplements, clientHttpResponse));

                            // Clears the supertype in the type attribution as well, so it agrees
                            // with the removed `extends` clause.
                            JavaType.Class cdType = (JavaType.Class) cd.getType();
                            if (cdType != null) {
                                cd = cd.withType(cdType.withSupertype(null));
                            }

                            // Transferring the supertype to an interface — update imports in the same pass.
                            maybeRemoveImport(ABSTRACT);
                            maybeAddImport(INTERFACE);

                            // Formats only the new interface reference, leaving the rest of the
                            // class as written. The parent cursor is passed because cd is not yet
                            // in the tree.
                            cd = autoFormat(cd, clientHttpResponse, ctx, getCursor().getParentOrThrow());

                            // Mark the converted class so the super-call visitor below can target its body.
                            updateCursor(cd);
                            // This must be set on the updated cursor before the super call below
                            // so that child visits can see it.
                            getCursor().putMessage(IN_CONVERTED_CLASS, true);
                        }
                        return super.visitClassDeclaration(cd, ctx);
                    }

                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // Children are visited first, so calls nested in arguments are handled
                        // before this one.
                        J.MethodInvocation m = super.visitMethodInvocation(method, ctx);

                        // Only act on calls inside a converted class.
                        if (!Boolean.TRUE.equals(getCursor().getNearestMessage(IN_CONVERTED_CLASS))) {
                            return m;
                        }

                        // Method invocations are matched structurally: the select is an identifier named "super".
                        if (m.getSelect() instanceof J.Identifier && "super".equals(((J.Identifier) m.getSelect()).getSimpleName())) {
                            Space prefix = m.getPrefix();
                            if (hasTodo(prefix)) {
                                return m;
                            }

                            String whitespace = prefix.getWhitespace();
                            String suffix;
                            if (whitespace.contains("\n")) {
                                suffix = whitespace;
                            } else {
                                // No leading newline (e.g., `return super.x();` on a single line). Emit a fresh
                                // line indented like the enclosing element.
                                String enclosingIndent = "";
                                // Gets the indent from the parent element. For `return super.x();`
                                // the comment follows `return `, and the call moves to a new line
                                // at the indent of the return statement.
                                Object parent = getCursor().getParentTreeCursor().getValue();
                                if (parent instanceof J) {
                                    enclosingIndent = ((J) parent).getPrefix().getIndent();
                                }
                                suffix = "\n" + enclosingIndent;
                            }

                            TextComment todo = new TextComment(
                                    false,
                                    SUPER_TODO_MSG,
                                    suffix,
                                    Markers.EMPTY);

                            // Appended after any comments already in the prefix, so those are
                            // kept.
                            return m.withPrefix(prefix.withComments(ListUtils.concat(prefix.getComments(), todo)));
                        }
                        return m;
                    }

                    private boolean hasTodo(Space prefix) {
                        for (Comment c : prefix.getComments()) {
                            if (c instanceof TextComment) {
                                if (((TextComment) c).getText().contains(SUPER_TODO_MARKER)) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                });
    }
}
