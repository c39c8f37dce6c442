package io.moderne.java.server.jboss.jetty.devcenter;

import io.moderne.devcenter.DevCenterMeasure;
import io.moderne.devcenter.UpgradeMigrationCard;
import io.moderne.java.server.jboss.IsJBossDescriptor;
import io.moderne.java.server.jboss.jetty.IsJettyDescriptor;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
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
 * MigrationCard for tracking JBoss to Jetty migration progress.
 * <p>
 * This card analyzes the presence of:
 * <ul>
 *   <li>JBoss descriptor files: jboss-web.xml, jboss-deployment-structure.xml</li>
 *   <li>Jetty configuration files: jetty-env.xml</li>
 * </ul>
 * <p>
 * <b>Migration States:</b>
 * <ul>
 *   <li><b>NOT_STARTED</b> - JBoss descriptor files are present (no Jetty files yet)</li>
 *   <li><b>IN_PROGRESS</b> - Both JBoss and Jetty files are present</li>
 *   <li><b>COMPLETED</b> - Jetty files present, JBoss files removed</li>
 * </ul>
 * <p>
 * The {@link Scanner} recipe scans for JBoss and Jetty files and records
 * the measure based on file presence.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class JBossToJettyMigrationCard extends UpgradeMigrationCard {

    String displayName = "JBoss to Jetty migration";

    String description = "Measures the progress of migrating applications from JBoss to Jetty. " +
            "Analyzes the presence of JBoss descriptor files (jboss-web.xml, jboss-deployment-structure.xml) " +
            "and Jetty jetty-env.xml configuration files to determine migration state.";

    String fixRecipeId = "io.moderne.java.server.jboss.jetty.MigrateJBossToJetty";

    String instanceName = "JBoss to Jetty migration progress";

    public List<DevCenterMeasure> getMeasures() {
        // Declaration order is kept: NOT_STARTED, IN_PROGRESS, COMPLETED.
        return Arrays.asList(Measure.values());
    }

    public List<Recipe> getRecipeList() {
        // The scanner holds this card so generate can record its row on it.
        return Collections.singletonList(new Scanner(this));
    }

    /**
     * Enum representing the migration state.
     */
    @AllArgsConstructor
    public enum Measure implements DevCenterMeasure {
        NOT_STARTED(
            "Not Started",
            "JBoss descriptor files are present. Migration has not been started."
        ),
        IN_PROGRESS(
            "In Progress",
            "Both JBoss and Jetty configuration files are present. Migration is in progress."
        ),
        COMPLETED(
            "Completed",
            "Jetty configuration is present and JBoss descriptors have been removed. Migration is complete."
        );

        @Getter
        private final String name;
        @Getter
        private final String description;
    }

    /**
     * Scanner {@link Recipe} for analyzing JBoss and Jetty files in a repository.
     * <p>
     * This scanner checks for the presence of JBoss and Jetty descriptor files
     * and records the findings in the migration card.
     */
    @Value
    @EqualsAndHashCode(callSuper = false)
    public static class Scanner extends ScanningRecipe<Scanner.Accumulator> {
        JBossToJettyMigrationCard card;

        String displayName = "JBoss to Jetty migration scanner";

        String description = "Scans for JBoss and Jetty configuration files.";

        /**
         * Shared by every file in one scan. Flags start false and are only ever set to true, so
         * one matching file anywhere decides the result.
         */
        public static class Accumulator {
            boolean jbossFound = false;
            boolean jettyFound = false;
        }

        @Override
        public Accumulator getInitialValue(ExecutionContext ctx) {
            return new Accumulator();
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
            // Read-only pass: each file is returned unchanged and only its path is checked.
            return new TreeVisitor<Tree, ExecutionContext>() {
                @Override
                public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                    if (tree instanceof SourceFile) {
                        SourceFile sourceFile = (SourceFile) tree;
                        Path sourcePath = sourceFile.getSourcePath();

                        // The two checks are independent, so a path matching both sets both flags.
                        if (IsJBossDescriptor.matches(sourcePath)) {
                            acc.jbossFound = true;
                        }
                        if (IsJettyDescriptor.matches(sourcePath)) {
                            acc.jettyFound = true;
                        }
                    }
                    return tree;
                }
            };
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public Collection<? extends SourceFile> generate(Accumulator acc, ExecutionContext ctx) {
            // With neither kind of file, no row is written, so such repositories appear under no
            // measure.
            if (!acc.jbossFound && !acc.jettyFound) {
                // No relevant files found, nothing to record
                return Collections.emptyList();
            }

            Measure measure;

            // The three branches cover every remaining flag combination, so exactly one measure is
            // chosen.
            if (acc.jbossFound && acc.jettyFound) {
                // Both JBoss and Jetty files present - migration in progress
                measure = Measure.IN_PROGRESS;
            } else if (acc.jbossFound) {
                // Only JBoss files present - migration not started
                measure = Measure.NOT_STARTED;
            } else {
                // Only Jetty files present, no JBoss files - migration is completed
                measure = Measure.COMPLETED;
            }

            // At most one row per run. generate never adds source files and returns an empty list
            // on every path.
            card.upgradesAndMigrations.insertRow(ctx, card, measure, null);

            return Collections.emptyList();
        }

        @Override
        public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
            // Marks each JBoss or Jetty descriptor as a search result so the files behind the
            // measure can be located. All other files pass through unchanged.
            return new TreeVisitor<Tree, ExecutionContext>() {
                @Override
                public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                    if (tree instanceof SourceFile) {
                        Path sourcePath = ((SourceFile) tree).getSourcePath();
                        if (IsJBossDescriptor.matches(sourcePath) || IsJettyDescriptor.matches(sourcePath)) {
                            return SearchResult.found((SourceFile) tree);
                        }
                    }
                    return tree;
                }
            };
        }
    }
}
