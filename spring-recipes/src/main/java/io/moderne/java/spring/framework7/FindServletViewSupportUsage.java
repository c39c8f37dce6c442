package io.moderne.java.spring.framework7;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Comment;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TextComment;
import org.openrewrite.marker.Markers;

public class FindServletViewSupportUsage extends Recipe {

    /**
     * Exact names only; other classes in the two view packages are not flagged.
     */
    private static final Set<String> SERVLET_VIEW_TYPES = new HashSet<>(Arrays.asList(
            "org.springframework.web.servlet.view.document.AbstractPdfView",
            "org.springframework.web.servlet.view.document.AbstractPdfStamperView",
            "org.springframework.web.servlet.view.document.AbstractXlsView",
            "org.springframework.web.servlet.view.document.AbstractXlsxView",
            "org.springframework.web.servlet.view.document.AbstractXlsxStreamingView",
            "org.springframework.web.servlet.view.feed.AbstractFeedView",
            "org.springframework.web.servlet.view.feed.AbstractAtomFeedView",
            "org.springframework.web.servlet.view.feed.AbstractRssFeedView"
    ));

    @Override
    public String getDisplayName() {
        return "Find removed Spring servlet view classes";
    }

    @Override
    public String getDescription() {
        return "Spring Framework 7.0 removes the `org.springframework.web.servlet.view.document` and " +
                "`org.springframework.web.servlet.view.feed` packages. This recipe adds TODO comments " +
                "to imports of `AbstractPdfView`, `AbstractXlsView`, `AbstractXlsxView`, " +
                "`AbstractXlsxStreamingView`, `AbstractPdfStamperView`, `AbstractFeedView`, " +
                "`AbstractAtomFeedView`, and `AbstractRssFeedView` that need to be replaced " +
                "with direct usage of the underlying libraries (Apache POI, OpenPDF/iText, ROME) " +
                "in web handlers.";
    }

    private static final String TODO_COMMENT = " TODO: Servlet view support was removed in Spring Framework 7.0. " +
            "Use the underlying libraries (Apache POI, OpenPDF/iText, ROME) directly in web handlers.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Import visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import im = super.visitImport(importDecl, ctx);
                JavaType type = im.getQualid().getType();
                if (type instanceof JavaType.FullyQualified) {
                    String fqn = ((JavaType.FullyQualified) type).getFullyQualifiedName();
                    if (SERVLET_VIEW_TYPES.contains(fqn)) {
                        // Check if TODO comment already exists
                        for (Comment comment : im.getComments()) {
                            if (comment instanceof TextComment) {
                                if (((TextComment) comment).getText().contains("Servlet view support was removed")) {
                                    return im;
                                }
                            }
                        }
                        // Add TODO comment to back of existing comments
                        List<Comment> newComments = ListUtils.concat(im.getComments(),
                                new TextComment(false, TODO_COMMENT, "\n", Markers.EMPTY));
                        return im.withComments(newComments);
                    }
                }
                return im;
            }
        };
    }
}
