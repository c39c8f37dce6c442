/*
 * Replaces the old Spring Cloud Contract WireMock test annotation with the wiremock-spring-boot
 * @EnableWireMock(@ConfigureWireMock(...)) form. The visitor runs only on sources that use the old
 * type. For each matching annotation it reads every argument, recording port, httpsPort and the
 * string-literal stubs and files values, and stops through leaveWithTodo on any shape it cannot
 * translate. An annotation that passes every check becomes a JavaTemplate string whose
 * placeholders are filled in order from tplArgs, and the imports are swapped. A stopped annotation
 * keeps its old form and gains a marker comment, added only when neither its own prefix nor the
 * enclosing class's prefix already has one.
 */
package io.moderne.java.spring.cloud.contract;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Comment;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.TextComment;
import org.openrewrite.marker.Markers;

public class MigrateAutoConfigureWireMock extends Recipe {

    private static final String OLD_ANN       = "org.springframework.cloud.contract.wiremock.AutoConfigureWireMock";
    private static final String NEW_ENABLE    = "org.wiremock.spring.EnableWireMock";
    private static final String NEW_CONFIGURE = "org.wiremock.spring.ConfigureWireMock";

    private static final AnnotationMatcher MATCHER = new AnnotationMatcher("@" + OLD_ANN);

    private static final String TODO_MARKER = "TODO(migrate-wiremock)";
    private static final String TODO_ARRAY_STUBS =
            " " + TODO_MARKER + ": Multi-location `stubs`/`files` cannot be auto-migrated. " +
                    "`wiremock-spring-boot` requires one `@ConfigureWireMock` per location, each with a " +
                    "distinct `name` and its own port. See https://wiremock.org/docs/spring-boot/";
    private static final String TODO_DIVERGENT_STUBS_FILES =
            " " + TODO_MARKER + ": `stubs` and `files` point to different locations. " +
                    "`wiremock-spring-boot` derives the response-body root from the mappings root, so " +
                    "this cannot be represented losslessly. Migrate manually.";
    private static final String TODO_FILES_ONLY =
            " " + TODO_MARKER + ": `files` set without `stubs` is an unusual configuration; " +
                    "migrate manually.";
    private static final String TODO_UNHANDLED_ATTRIBUTE =
            " " + TODO_MARKER + ": Unhandled attribute or expression shape; migrate manually.";

    @Getter
    final String displayName = "Migrate `@AutoConfigureWireMock` to `@EnableWireMock`";

    @Getter
    final String description = "Spring Cloud Contract 5.0 removed `@AutoConfigureWireMock` and the rest of " +
            "the `spring-cloud-contract-wiremock` autoconfig package. Rewrite `@AutoConfigureWireMock` to " +
            "`@EnableWireMock(@ConfigureWireMock(...))` from the official `wiremock-spring-boot` library, " +
            "translating `port` and `httpsPort` directly and mapping `stubs`/`files` `classpath:` prefixes " +
            "to `filesUnderClasspath` and `file:` prefixes to `filesUnderDirectory`. The old `port` default " +
            "of `8080` is preserved so tests that relied on the fixed port continue to reach WireMock. " +
            "Shapes that cannot be migrated losslessly (multi-location `stubs`/`files`, divergent " +
            "`stubs`/`files` values, non-literal expressions) are annotated with a `" + TODO_MARKER + "` comment.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new UsesType<>(OLD_ANN, false),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.Annotation visitAnnotation(J.Annotation annotation, ExecutionContext ctx) {
                        J.Annotation a = super.visitAnnotation(annotation, ctx);
                        if (!MATCHER.matches(a)) {
                            return a;
                        }

                        List<Expression> args = a.getArguments();
                        // Empty parentheses can yield a single J.Empty argument, so that case
                        // counts as no arguments, along with a null or empty list.
                        boolean bare = (args == null) || args.isEmpty() ||
                                (args.get(0) instanceof J.Empty);

                        Expression portExpr = null;
                        Expression httpsPortExpr = null;
                        J.Literal stubsLit = null;
                        J.Literal filesLit = null;

                        if (!bare) {
                            for (Expression arg : args) {
                                if (!(arg instanceof J.Assignment)) {
                                    return leaveWithTodo(a, TODO_UNHANDLED_ATTRIBUTE);
                                }
                                J.Assignment as = (J.Assignment) arg;
                                if (!(as.getVariable() instanceof J.Identifier)) {
                                    return leaveWithTodo(a, TODO_UNHANDLED_ATTRIBUTE);
                                }
                                String name = ((J.Identifier) as.getVariable()).getSimpleName();
                                Expression value = as.getAssignment();
                                switch (name) {
                                    case "port":
                                        portExpr = value;
                                        break;
                                    case "httpsPort":
                                        httpsPortExpr = value;
                                        break;
                                    case "stubs":
                                    case "files":
                                        // An array initializer is rejected even if it holds only
                                        // one element.
                                        if (value instanceof J.NewArray) {
                                            return leaveWithTodo(a, TODO_ARRAY_STUBS);
                                        }
                                        // Only a string literal is accepted; a constant reference
                                        // or a concatenation stops the migration.
                                        J.Literal lit = asStringLiteral(value);
                                        if (lit == null) {
                                            return leaveWithTodo(a, TODO_UNHANDLED_ATTRIBUTE);
                                        }
                                        if ("stubs".equals(name)) {
                                            stubsLit = lit;
                                        } else {
                                            filesLit = lit;
                                        }
                                        break;
                                    default:
                                        return leaveWithTodo(a, TODO_UNHANDLED_ATTRIBUTE);
                                }
                            }
                        }

                        // files is never emitted itself: when it equals stubs, the stubs
                        // translation covers both, and these two checks stop every other case
                        // where it is set.
                        if (stubsLit == null && filesLit != null) {
                            return leaveWithTodo(a, TODO_FILES_ONLY);
                        }
                        if (stubsLit != null && filesLit != null
                                && !Objects.equals(stubsLit.getValue(), filesLit.getValue())) {
                            return leaveWithTodo(a, TODO_DIVERGENT_STUBS_FILES);
                        }

                        // Build the replacement annotation.
                        List<String> parts = new ArrayList<>();
                        List<Object> tplArgs = new ArrayList<>();

                        // Keep the old default port 8080 unless a port was given, so tests that
                        // relied on the fixed port continue to reach WireMock.
                        if (portExpr != null) {
                            // The #{any(int)} placeholder lets any expression, such as a constant,
                            // be copied over; tplArgs must be added in the same order as the
                            // placeholders in parts.
                            parts.add("port = #{any(int)}");
                            tplArgs.add(portExpr);
                        } else {
                            parts.add("port = 8080");
                        }
                        if (httpsPortExpr != null) {
                            parts.add("httpsPort = #{any(int)}");
                            tplArgs.add(httpsPortExpr);
                        }
                        if (stubsLit != null) {
                            // Examples: "classpath:/mappings" becomes filesUnderClasspath
                            // "/mappings", "file:src/test/wiremock" becomes filesUnderDirectory
                            // "src/test/wiremock", and "wiremock" becomes filesUnderClasspath
                            // "wiremock".
                            String s = (String) stubsLit.getValue();
                            String newAttr;
                            String newValue;
                            if (s.startsWith("classpath:")) {
                                newAttr = "filesUnderClasspath";
                                newValue = s.substring("classpath:".length());
                            } else if (s.startsWith("file:")) {
                                newAttr = "filesUnderDirectory";
                                newValue = s.substring("file:".length());
                            } else {
                                // Unprefixed values are treated as classpath locations.
                                newAttr = "filesUnderClasspath";
                                newValue = s;
                            }
                            parts.add(newAttr + " = #{any(String)}");
                            // The original literal is reused with a new value and source text, and
                            // passed as the argument for the String placeholder.
                            tplArgs.add(rewriteStringLiteral(stubsLit, newValue));
                        }

                        // Example: port = 9999 with stubs "classpath:/s" gives
                        // "@EnableWireMock(@ConfigureWireMock(port = #{any(int)},
                        // filesUnderClasspath = #{any(String)}))" with two arguments, while a bare
                        // annotation gives "@EnableWireMock(@ConfigureWireMock(port = 8080))".
                        String template = "@EnableWireMock(@ConfigureWireMock(" +
                                String.join(", ", parts) + "))";

                        maybeRemoveImport(OLD_ANN);
                        maybeAddImport(NEW_ENABLE, false);
                        maybeAddImport(NEW_CONFIGURE, false);

                        // classpathFromResources supplies the named classpath resource so the
                        // template's types can be resolved, and replace() swaps the old annotation
                        // in place.
                        return JavaTemplate.builder(template)
                                .imports(NEW_ENABLE, NEW_CONFIGURE)
                                .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "wiremock-spring-boot-4"))
                                .build()
                                .apply(getCursor(), a.getCoordinates().replace(), tplArgs.toArray());
                    }

                    // Returns null both for non-literals and for literals whose value is not a
                    // String, such as a number.
                    private J.@Nullable Literal asStringLiteral(Expression value) {
                        if (value instanceof J.Literal && ((J.Literal) value).getValue() instanceof String) {
                            return (J.Literal) value;
                        }
                        return null;
                    }

                    // Backslashes are escaped before quotes; reversing the order would double the
                    // backslash added for each quote. Example: a"b becomes "a\"b".
                    private J.Literal rewriteStringLiteral(J.Literal original, String newValue) {
                        return original.withValue(newValue)
                                .withValueSource("\"" + newValue.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
                    }

                    // Returns the annotation with a line comment appended to its prefix; the
                    // comment's suffix is a newline plus the annotation's indent, so the
                    // annotation stays on its own line aligned under it. The marker checks keep
                    // repeated runs from adding another comment.
                    private J.Annotation leaveWithTodo(J.Annotation a, String todoText) {
                        if (hasTodo(a.getPrefix().getComments())) {
                            return a;
                        }
                        // A TODO already attached to the enclosing class declaration's prefix
                        // also counts, so it is not added a second time.
                        J.ClassDeclaration enclosingClass =
                                getCursor().firstEnclosing(J.ClassDeclaration.class);
                        if (enclosingClass != null && hasTodo(enclosingClass.getPrefix().getComments())) {
                            return a;
                        }
                        String indent = a.getPrefix().getIndent();
                        TextComment todo = new TextComment(false, todoText, "\n" + indent,
                                Markers.EMPTY);
                        return a.withPrefix(a.getPrefix().withComments(
                                ListUtils.concat(a.getPrefix().getComments(), todo)));
                    }

                    // Only TextComment entries are checked, and any text containing the marker
                    // counts, whichever message it carries.
                    private boolean hasTodo(List<Comment> comments) {
                        for (Comment c : comments) {
                            if (c instanceof TextComment &&
                                    ((TextComment) c).getText().contains(TODO_MARKER)) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
        );
    }
}
