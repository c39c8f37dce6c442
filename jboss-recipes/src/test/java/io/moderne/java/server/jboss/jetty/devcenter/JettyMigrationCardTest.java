/*
 * Checks the measure a migration card records, based on which descriptors exist. The expected
 * measures are: JBoss descriptor only gives Not Started, JBoss and Jetty descriptors give In
 * Progress, and a Jetty descriptor alone gives Completed. With neither descriptor, no row may be
 * written at all. Each descriptor found is also expected to carry a search marker.
 */
package io.moderne.java.server.jboss.jetty.devcenter;

import io.moderne.devcenter.UpgradeMigrationCard.UpgradesAndMigrations.Row;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.openrewrite.xml.Assertions.xml;

class JettyMigrationCardTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // Every test runs the same card recipe and supplies only its own assertions.
        spec.recipe(new JBossToJettyMigrationCard());
    }

    /**
     * Requires exactly one row with the fixed card name, the given measure, and a null third
     * column.
     */
    static void measure(RecipeSpec spec, String measure) {
        spec.dataTable(Row.class, rows -> assertThat(rows)
          .containsExactly(new Row("JBoss to Jetty migration", measure, null)));
    }

    @DocumentExample
    @Test
    void notStarted() {
        rewriteRun(
          spec -> measure(spec, "Not Started"),
          xml("<jboss-web/>", "<!--~~>--><jboss-web/>", spec -> spec.path("src/main/webapp/WEB-INF/jboss-web.xml")),
          xml("<web-app/>", spec -> spec.path("src/main/webapp/WEB-INF/web.xml"))
        );
    }

    @Test
    void inProgress() {
        rewriteRun(
          spec -> measure(spec, "In Progress"),
          xml("<jboss-web/>", "<!--~~>--><jboss-web/>", spec -> spec.path("src/main/webapp/WEB-INF/jboss-web.xml")),
          xml("<Configure/>", "<!--~~>--><Configure/>", spec -> spec.path("src/main/resources/webapp/WEB-INF/jetty-env.xml"))
        );
    }

    @Test
    void completed() {
        rewriteRun(
          spec -> measure(spec, "Completed"),
          xml("<Configure/>", "<!--~~>--><Configure/>", spec -> spec.path("src/main/resources/webapp/WEB-INF/jetty-env.xml"))
        );
    }

    @Test
    void noDescriptorsNoRow() {
        // Instead of checking rows, this asserts the data table store holds no table of the Row
        // type.
        rewriteRun(
          spec -> spec.afterRecipe(run -> assertThat(run.getDataTableStore().getDataTables()).noneMatch(dt -> dt.getType() == Row.class)),
          xml("<web-app/>", spec -> spec.path("src/main/webapp/WEB-INF/web.xml"))
        );
    }
}
