/*
 * Deletes whole XML documents: a document whose source path matches the glob and whose root tag
 * has no children is removed by returning null from visitDocument. Every other document is visited
 * normally.
 */
package io.moderne.java.spring.framework;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.PathUtils;
import org.openrewrite.xml.XmlVisitor;
import org.openrewrite.xml.tree.Xml;

@RequiredArgsConstructor
public class DeleteXmlWithEmptyRoot extends XmlVisitor<ExecutionContext> {

    private final String glob;

    @Override
    public @Nullable Xml visitDocument(Xml.Document document, ExecutionContext executionContext) {
        Xml.Tag root = document.getRoot();
        if (PathUtils.matchesGlob(document.getSourcePath(), glob) &&
            root.getChildren().isEmpty()) {
            return null;
        }

        return super.visitDocument(document, executionContext);
    }
}
