/*
 * Rewrites `@AutoConfigureMockMvc` annotations from the old package whose arguments set
 * `webClientEnabled` or `webDriverEnabled`. The two flags are removed and emitted again as a
 * nested `htmlUnit = @HtmlUnit(webClient = ..., webDriver = ...)` argument, placed after all other
 * arguments, which keep their original order. Only when such a rewrite happens does the visitor
 * queue a `ChangeType` to the new package and request the `HtmlUnit` import. Annotations that set
 * neither flag, or that already have an `htmlUnit` argument, are left unchanged, package included.
 */
package io.moderne.java.spring.boot4;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.ChangeType;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;

public class MigrateAutoConfigureMockMvcHtmlUnit extends Recipe {

    private static final String OLD_AUTO_CONFIGURE_MOCK_MVC = "org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc";
    private static final String NEW_AUTO_CONFIGURE_MOCK_MVC = "org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc";
    private static final String HTML_UNIT = NEW_AUTO_CONFIGURE_MOCK_MVC + ".HtmlUnit";

    private static final AnnotationMatcher MATCHER = new AnnotationMatcher("@" + OLD_AUTO_CONFIGURE_MOCK_MVC);

    @Getter
    final String displayName = "Migrate `@AutoConfigureMockMvc` HtmlUnit attributes to nested `@HtmlUnit`";

    @Getter
    final String description = "Spring Boot 4 moved `webClientEnabled` and `webDriverEnabled` on `@AutoConfigureMockMvc` under a nested `@HtmlUnit` annotation as `webClient` and `webDriver`, and relocated the annotation to `org.springframework.boot.webmvc.test.autoconfigure`. This recipe rewrites the attribute syntax and relocates the annotation in one step, so it must run before any package-relocation recipe touches `@AutoConfigureMockMvc`.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new UsesType<>(OLD_AUTO_CONFIGURE_MOCK_MVC, false),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.Annotation visitAnnotation(J.Annotation annotation, ExecutionContext ctx) {
                        J.Annotation a = super.visitAnnotation(annotation, ctx);
                        // An annotation with no arguments list has no flags to move.
                        if (!MATCHER.matches(a) || a.getArguments() == null) {
                            return a;
                        }

                        @Nullable Expression webClient = null;
                        @Nullable Expression webDriver = null;
                        // `outer` holds template fragments and `tplArgs` holds the values for
                        // their placeholders. JavaTemplate fills placeholders by position, so both
                        // lists must grow in the same order.
                        List<String> outer = new ArrayList<>();
                        List<Object> tplArgs = new ArrayList<>();

                        for (Expression arg : a.getArguments()) {
                            if (isFlagNamed(arg, "htmlUnit")) {
                                // Already uses the new @HtmlUnit form – leave alone to avoid double-migration.
                                return a;
                            } else if (isFlagNamed(arg, "webClientEnabled")) {
                                // The cast holds because `isFlagNamed` only returns true for a
                                // `J.Assignment`; only the right-hand value is kept.
                                webClient = ((J.Assignment) arg).getAssignment();
                            } else if (isFlagNamed(arg, "webDriverEnabled")) {
                                webDriver = ((J.Assignment) arg).getAssignment();
                            } else {
                                // Any other argument, such as `addFilters = false`, is reused
                                // whole through an untyped placeholder.
                                outer.add("#{any()}");
                                tplArgs.add(arg);
                            }
                        }

                        // Neither flag is present, so nothing is rewritten and no relocation is
                        // queued.
                        if (webClient == null && webDriver == null) {
                            return a;
                        }

                        List<String> nested = new ArrayList<>();
                        if (webClient != null) {
                            nested.add("webClient = #{any(boolean)}");
                            // Nested values are appended after all outer arguments, which matches
                            // the nested text sitting last in the template.
                            tplArgs.add(webClient);
                        }
                        if (webDriver != null) {
                            nested.add("webDriver = #{any(boolean)}");
                            tplArgs.add(webDriver);
                        }
                        // For example, `@AutoConfigureMockMvc(addFilters = false, webDriverEnabled
                        // = false)` gives the template `#{any()}, htmlUnit = @HtmlUnit(webDriver =
                        // #{any(boolean)})` with parameters [addFilters = false, false].
                        outer.add("htmlUnit = @HtmlUnit(" + String.join(", ", nested) + ")");

                        // Relocate the annotation alongside the attribute rewrite.
                        doAfterVisit(new ChangeType(OLD_AUTO_CONFIGURE_MOCK_MVC, NEW_AUTO_CONFIGURE_MOCK_MVC, true).getVisitor());
                        maybeAddImport(HTML_UNIT, false);

                        // Only the arguments are replaced; the annotation's type is changed by the
                        // queued `ChangeType` after this visit.
                        return JavaTemplate.builder(String.join(", ", outer))
                                .imports(HTML_UNIT)
                                .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "spring-boot-webmvc-test-4"))
                                .build()
                                .apply(getCursor(), a.getCoordinates().replaceArguments(), tplArgs.toArray());
                    }

                    // Only `name = value` arguments whose left side is a plain identifier count. A
                    // bare value such as `@AutoConfigureMockMvc(true)` never matches.
                    private boolean isFlagNamed(Expression arg, String name) {
                        if (!(arg instanceof J.Assignment)) {
                            return false;
                        }
                        J.Assignment assignment = (J.Assignment) arg;
                        return assignment.getVariable() instanceof J.Identifier
                                && ((J.Identifier) assignment.getVariable()).getSimpleName().equals(name);
                    }
                }
        );
    }
}
