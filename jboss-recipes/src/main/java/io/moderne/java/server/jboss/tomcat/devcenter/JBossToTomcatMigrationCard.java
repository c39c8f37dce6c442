/*
 * Reports a repository's JBoss-to-Tomcat migration state as a DevCenter card with three measures.
 * Its single recipe is a scanning recipe. The scan pass only records, in a shared accumulator,
 * whether any source path passed the JBoss descriptor check or the Tomcat descriptor check. The
 * edit pass then reads those flags, writes exactly one row to the card's upgradesAndMigrations
 * table and marks each matching descriptor file as a search result. The ScanningRecipe lifecycle
 * runs the full scan before the edit pass, so the flags are complete when the row is written.
 */
package io.moderne.java.server.jboss.tomcat.devcenter;

import io.moderne.devcenter.DevCenterMeasure;
import io.moderne.devcenter.UpgradeMigrationCard;
import io.moderne.java.server.jboss.IsJBossDescriptor;
import io.moderne.java.server.jboss.tomcat.IsTomcatDescriptor;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.marker.SearchResult;

/**
 * DevCenter card for tracking JBoss to Tomcat migration progress.
 * Measures the presence of JBoss descriptor files and Tomcat configuration to assess migration state.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class JBossToTomcatMigrationCard extends UpgradeMigrationCard {

    String displayName = "JBoss to Tomcat migration";
    String description = "Measures the progress of migrating applications from JBoss to Tomcat. " +
            "Analyzes the presence of JBoss descriptor files (jboss-web.xml, jboss-deployment-structure.xml) " +
            "and Tomcat context.xml configuration files to determine migration state.";
    /**
     * Names the remediation recipe by id only, so this string must match that recipe's declared
     * name exactly.
     */
    String fixRecipeId = "io.moderne.java.server.jboss.tomcat.MigrateJBossToTomcat";
    String instanceName = "JBoss to Tomcat migration progress";

    @Override
    public List<DevCenterMeasure> getMeasures() {
        // Returns the measures in declaration order: NOT_STARTED, IN_PROGRESS, COMPLETED.
        return Arrays.asList(Measure.values());
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public List<Recipe> getRecipeList() {
        // Hands this card to the scanner so it can write to the card's table and pass itself as
        // the card for each row.
        return Collections.singletonList(new Scanner(this));
    }

    @RequiredArgsConstructor
    @Getter
    public enum Measure implements DevCenterMeasure {
        /**
         * Lombok generates getters for the two fields, and those getters supply each constant's
         * display name and description.
         */
        NOT_STARTED("Not Started", "JBoss descriptor files are present. Migration has not been started."),
        IN_PROGRESS("In Progress", "Both JBoss and Tomcat configuration files are present. Migration is in progress."),
        COMPLETED("Completed", "Tomcat configuration is present and JBoss descriptors have been removed. Migration is complete.");

        private final String name;
        private final String description;
    }

    /**
     * Scanner recipe that analyzes whether JBoss descriptors and Tomcat config files exist.
     * Implements a two-phase scan and inserts migration status rows.
     */
    @Value
    @EqualsAndHashCode(callSuper = false)
    public static class Scanner extends ScanningRecipe<Scanner.Accumulator> {
        /**
         * Back-reference through which the edit pass reaches the card's data table.
         */
        JBossToTomcatMigrationCard card;
        String displayName = "JBoss to Tomcat migration scanner";
        String description = "Scans for JBoss and Tomcat configuration files.";

        /**
         * Mutable flags shared by the scan and edit visitors of one run, created fresh by
         * getInitialValue. The flags only ever change from false to true, and rowInserted keeps
         * the card down to a single row.
         */
        public static class Accumulator {
            boolean jbossFound = false;
            boolean tomcatFound = false;
            boolean rowInserted = false;
        }

        @Override
        public Accumulator getInitialValue(ExecutionContext ctx) {
            return new Accumulator();
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
            return new TreeVisitor<Tree, ExecutionContext>() {
                @Override
                public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                    // Classification depends on the source path alone, never on file content, and
                    // non-source trees pass through untouched.
                    if (!(tree instanceof SourceFile)) {
                        return tree;
                    }
                    SourceFile sourceFile = (SourceFile) tree;
                    Path sourcePath = sourceFile.getSourcePath();
                    // The two checks are independent, so one path could set both flags.
                    if (IsJBossDescriptor.matches(sourcePath)) {
                        acc.jbossFound = true;
                    }
                    if (IsTomcatDescriptor.matches(sourcePath)) {
                        acc.tomcatFound = true;
                    }
                    return tree;
                }
            };
        }

        /**
         * Runs after the scan is complete, so both flags already reflect every file in the
         * repository.
         */
        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
            return new TreeVisitor<Tree, ExecutionContext>() {
                @Override
                public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                    if (!(tree instanceof SourceFile)) {
                        return tree;
                    }

                    SourceFile sourceFile = (SourceFile) tree;
                    Path sourcePath = sourceFile.getSourcePath();

                    // Insert row once, on first relevant source file (if something was found)
                    if ((acc.jbossFound || acc.tomcatFound) && !acc.rowInserted &&
                            (IsJBossDescriptor.matches(sourcePath) || IsTomcatDescriptor.matches(sourcePath))) {

                        // The measure comes from the pair of flags: JBoss only gives NOT_STARTED,
                        // both give IN_PROGRESS, and Tomcat only gives COMPLETED. When neither
                        // flag is set, the guard above fails and no row is written at all. If a
                        // flag is set, some file matched, so this block is reached on the first
                        // such file.
                        Measure measure;
                        if (acc.jbossFound && acc.tomcatFound) {
                            measure = Measure.IN_PROGRESS;
                        } else if (acc.jbossFound) {
                            measure = Measure.NOT_STARTED;
                        } else {
                            measure = Measure.COMPLETED;
                        }

                        // Setting rowInserted right after the insert makes later matching files in
                        // this pass skip the block.
                        card.upgradesAndMigrations.insertRow(ctx, card, measure, null);
                        acc.rowInserted = true;
                    }

                    // Mark relevant files for traceability
                    if (IsJBossDescriptor.matches(sourcePath) || IsTomcatDescriptor.matches(sourcePath)) {
                        // Matching files are returned with a search-result marker so they appear
                        // as findings, and all other files are returned unchanged.
                        return SearchResult.found(sourceFile);
                    }

                    return tree;
                }
            };
        }
    }
}
