/*
 * Stand-in for the DevCenter library's UpgradeMigrationCard (io.moderne.devcenter), which is not fetched:
 * only the members that this project's migration cards call.
 */
package io.moderne.devcenter;

import java.util.List;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;

/**
 * A DevCenter card: a recipe that measures the state of an upgrade or migration
 * and records it as a row of the {@code upgradesAndMigrations} data table.
 */
public abstract class UpgradeMigrationCard extends Recipe {
    protected final transient UpgradesAndMigrations upgradesAndMigrations = new UpgradesAndMigrations(this);

    public abstract List<DevCenterMeasure> getMeasures();

    public static class UpgradesAndMigrations extends DataTable<UpgradesAndMigrations.Row> {
        public UpgradesAndMigrations(Recipe recipe) {
            super(recipe, "Upgrades and migrations", "The measured state of each upgrade or migration card.");
        }

        public void insertRow(ExecutionContext ctx, UpgradeMigrationCard card, DevCenterMeasure measure,
                              @Nullable String value) {
            insertRow(ctx, new Row(card.getDisplayName(), measure.getName(), value));
        }

        @Value
        public static class Row {
            @Column(displayName = "Card", description = "The card that took the measure.")
            String card;

            @Column(displayName = "Measure", description = "The measured state.")
            String measure;

            @Column(displayName = "Value", description = "A value that goes with the measure, if any.")
            @Nullable
            String value;
        }
    }
}
