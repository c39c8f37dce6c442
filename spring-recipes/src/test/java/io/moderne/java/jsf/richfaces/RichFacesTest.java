/*
 * Tests a recipe that turns height and width attributes on RichFaces extendedDataTable tags in
 * .xhtml pages into CSS declarations in the style attribute. Other tags, tables without those
 * attributes, and non-.xhtml files are expected to stay unchanged.
 */
package io.moderne.java.jsf.richfaces;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.xml.Assertions.xml;

class RichFacesTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // Every test uses the same recipe, so each test gives only sources.
        spec.recipe(new ConvertExtendedDataTableHeightToStyle());
    }

    @DocumentExample
    @Test
    void heightAndWidthToStyle() {
        // Both attributes are removed and become "height:200px; width:100%;", with height before
        // width and each declaration ending in a semicolon. The value attribute keeps its place.
        rewriteRun(
          xml(
            """
              <ui:composition xmlns:rich="http://richfaces.org/rich">
                  <rich:extendedDataTable value="#{bean.rows}" height="200px" width="100%"/>
              </ui:composition>
              """,
            """
              <ui:composition xmlns:rich="http://richfaces.org/rich">
                  <rich:extendedDataTable value="#{bean.rows}" style="height:200px; width:100%;"/>
              </ui:composition>
              """,
            spec -> spec.path("page.xhtml")
          )
        );
    }

    @Test
    void appendsToExistingStyle() {
        // An existing style "border:0" gets "; " and then the new declaration, giving "border:0;
        // height:200px;".
        rewriteRun(
          xml(
            """
              <ui:composition xmlns:rich="http://richfaces.org/rich">
                  <rich:extendedDataTable style="border:0" height="200px"/>
              </ui:composition>
              """,
            """
              <ui:composition xmlns:rich="http://richfaces.org/rich">
                  <rich:extendedDataTable style="border:0; height:200px;"/>
              </ui:composition>
              """,
            spec -> spec.path("page.xhtml")
          )
        );
    }

    @Test
    void leavesOtherTagsAndFilesAlone() {
        // A rich:dataTable with a height is not touched, and neither is an extendedDataTable
        // without height or width. The same tag in page.xml also stays, since only the .xhtml file
        // name is expected to qualify.
        rewriteRun(
          xml(
            """
              <ui:composition xmlns:rich="http://richfaces.org/rich">
                  <rich:dataTable height="200px"/>
                  <rich:extendedDataTable style="border:0"/>
              </ui:composition>
              """,
            spec -> spec.path("page.xhtml")
          ),
          xml(
            "<rich:extendedDataTable xmlns:rich=\"http://richfaces.org/rich\" height=\"200px\"/>",
            spec -> spec.path("page.xml")
          )
        );
    }
}
