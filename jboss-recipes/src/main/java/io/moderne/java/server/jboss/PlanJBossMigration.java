/*
 * Reports JBoss descriptor files without changing them. The XML visitor checks each XML document's
 * source path with IsJBossDescriptor. On a match it adds the path as one row of the JBossProjects
 * data table and returns the document wrapped in a search-result marker. Other documents come back
 * unchanged.
 */
package io.moderne.java.server.jboss;

import java.nio.file.Path;

import lombok.Getter;
import lombok.Value;

import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.marker.SearchResult;
import org.openrewrite.xml.XmlVisitor;
import org.openrewrite.xml.tree.Xml;

/**
 * Identifies JBoss descriptor files and records them in a data table.
 */
public class PlanJBossMigration extends Recipe {

    /**
     * Transient keeps the data table out of the recipe's serialized form. It is built once per
     * recipe instance and bound to this recipe.
     */
    private final transient JBossProjects dataTable = new JBossProjects(this);

    @Getter
    final String displayName = "Plan JBoss migration";

    @Getter
    final String description = "Analyzes the repository to plan a JBoss migration, " +
            "identifying JBoss descriptor files (jboss-web.xml, jboss-deployment-structure.xml) " +
            "and recording them in a data table.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new XmlVisitor<ExecutionContext>() {
            // Returning without calling super means child elements are never visited; only the
            // document's path is examined.
            @Override
            public Xml.Document visitDocument(Xml.Document document, ExecutionContext ctx) {
                Path sourcePath = document.getSourcePath();
                if (IsJBossDescriptor.matches(sourcePath)) {
                    dataTable.insertRow(ctx, new JBossProjects.Row(document.getSourcePath().toString()));
                    return SearchResult.found(document);
                }
                return document;
            }
        };
    }

    static class JBossProjects extends DataTable<JBossProjects.Row> {

        JBossProjects(Recipe recipe) {
            super(recipe, "JBoss projects", "Summary of JBoss descriptor files found in the repository.");
        }

        @Value
        static class Row {
            @Column(displayName = "Descriptor File",
                    description = "JBoss descriptor file found")
            String descriptorFile;
        }
    }

}
