package io.moderne.java.spring.boot4;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Comment;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.TextComment;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.marker.Markers;
import org.openrewrite.marker.Markup;

/**
 * {@code ReactorNettyHttpClientMapper} (in Spring Boot's
 * {@code org.springframework.boot.autoconfigure.web.reactive.function.client}
 * package) is deprecated and will be removed in Spring Boot 4.0.
 * The migration path is to implement
 * {@code org.springframework.boot.autoconfigure.http.client.reactive.ClientHttpConnectorBuilderCustomizer}
 * instead.
 * <p>
 * This recipe adds a {@code // TODO} comment to any class that implements
 * the deprecated interface, along with an OpenRewrite warning, so users can
 * locate the migration targets during review.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FlagDeprecatedReactorNettyHttpClientMapper extends Recipe {

    private static final String DEPRECATED_TYPE =
            "org.springframework.boot.autoconfigure.web.reactive.function.client.ReactorNettyHttpClientMapper";

    private static final String TODO_MSG =
            " TODO: Migrate to ClientHttpConnectorBuilderCustomizer<ReactorClientHttpConnectorBuilder>. " +
            "See https://docs.spring.io/spring-boot/3.5/api/java/org/springframework/boot/autoconfigure/http/client/reactive/ClientHttpConnectorBuilderCustomizer.html";

    String displayName = "Flag deprecated ReactorNettyHttpClientMapper for migration";

    String description = "Adds a TODO comment to classes implementing the deprecated `ReactorNettyHttpClientMapper` interface. " +
            "Migration to `ClientHttpConnectorBuilderCustomizer<ReactorClientHttpConnectorBuilder>` requires wrapping " +
            "the HttpClient configuration in `builder.withHttpClientCustomizer(...)`.";

    /**
     * Flags classes implementing the deprecated
     * {@code ReactorNettyHttpClientMapper} interface with a TODO comment
     * plus a {@link Markup#warn(J, Throwable)} so the migration target is
     * greppable in source review.
     * <p>
     * Precondition-gated via
     * {@link Preconditions#check(org.openrewrite.TreeVisitor, org.openrewrite.TreeVisitor)}
     * and {@link UsesType} so the visitor walks only compilation units that
     * reference {@code ReactorNettyHttpClientMapper}.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // UsesType gates the visitor, so only compilation units that reference the deprecated type
        // are walked.
        return Preconditions.check(
                new UsesType<>(DEPRECATED_TYPE, false),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.ClassDeclaration visitClassDeclaration(
                            J.ClassDeclaration classDecl,
                            ExecutionContext ctx) {
                        J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);
                        // Only classes that name the type in their own implements clause are
                        // flagged. A class that inherits it through a superclass is left alone.
                        if (!implementsDeprecatedType(cd)) {
                            return cd;
                        }
                        if (hasToDoComment(cd)) {
                            return cd;
                        }
                        // The new comment goes after any existing comments, so it sits directly
                        // above the declaration. The "\n" suffix puts the declaration on the next
                        // line.
                        J.ClassDeclaration withComment = cd.withComments(
                                ListUtils.concat(cd.getComments(),
                                        new TextComment(false, TODO_MSG, "\n", Markers.EMPTY)));
                        J.ClassDeclaration withWarning = Markup.warn(
                                withComment,
                                new IllegalStateException(
                                        "ReactorNettyHttpClientMapper is deprecated and will be removed in Spring Boot 4.0. " +
                                        "Migrate to ClientHttpConnectorBuilderCustomizer<ReactorClientHttpConnectorBuilder>."));
                        // This compares against the original classDecl, so formatting runs only
                        // when the class actually changed.
                        return maybeAutoFormat(classDecl, withWarning, ctx);
                    }

                    private boolean implementsDeprecatedType(J.ClassDeclaration cd) {
                        // getImplements() is null when the class has no implements clause at all.
                        if (cd.getImplements() == null) {
                            return false;
                        }
                        for (TypeTree impl : cd.getImplements()) {
                            // This needs type attribution. An implements entry whose type did not
                            // resolve does not match the fully qualified name.
                            if (TypeUtils.isOfClassType(impl.getType(), DEPRECATED_TYPE)) {
                                return true;
                            }
                        }
                        return false;
                    }

                    private boolean hasToDoComment(J.ClassDeclaration cd) {
                        for (Comment comment : cd.getComments()) {
                            if (comment instanceof TextComment) {
                                String text = ((TextComment) comment).getText();
                                if (text.contains("Migrate to ClientHttpConnectorBuilderCustomizer")) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                });
    }
}
