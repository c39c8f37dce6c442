/*
 * Adds `@AutoConfigureMockMvc` to classes that hold a `MockMvc` field. A precondition first admits
 * only source files that reference `SpringBootTest` and `MockMvc` and reference neither location
 * of `AutoConfigureMockMvc`. The visitor then checks each class declaration for a `MockMvc` field.
 * When it finds one, it applies a template that inserts the annotation and requests its import.
 */
package io.moderne.java.spring.boot4;

import java.util.Comparator;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

public class AddAutoConfigureMockMvc extends Recipe {
    @Getter
    final String displayName = "Add `@AutoConfigureMockMvc` to `@SpringBootTest` classes using `MockMvc`";

    @Getter
    final String description = "Adds `@AutoConfigureMockMvc` annotation to classes annotated with `@SpringBootTest` that use `MockMvc`.";

    private static final String SPRING_BOOT_TEST = "org.springframework.boot.test.context.SpringBootTest";
    private static final String MOCK_MVC = "org.springframework.test.web.servlet.MockMvc";
    // Pre-4.0 location of the annotation
    private static final String AUTO_CONFIGURE_MOCK_MVC =
            "org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc";
    // Boot 4.0 location of the annotation
    private static final String AUTO_CONFIGURE_MOCK_MVC_NEW =
            "org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The four checks apply to the whole source file. A class in a matching file is therefore
        // annotated whenever it has a `MockMvc` field, even if that class itself lacks
        // `@SpringBootTest`. A file that already uses either annotation location is left
        // untouched, which keeps a rerun from adding a duplicate.
        return Preconditions.check(
                Preconditions.and(
                        new UsesType<>(SPRING_BOOT_TEST, true),
                        new UsesType<>(MOCK_MVC, false),
                        Preconditions.not(new UsesType<>(AUTO_CONFIGURE_MOCK_MVC, true)),
                        Preconditions.not(new UsesType<>(AUTO_CONFIGURE_MOCK_MVC_NEW, true))
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                        // The super call visits nested classes first, so each class that holds its
                        // own `MockMvc` field receives its own annotation.
                        J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);

                        if (!usesMockMvc(cd)) {
                            return cd;
                        }

                        // Emit the pre-4.0 `AutoConfigureMockMvc` FQN
                        maybeAddImport(AUTO_CONFIGURE_MOCK_MVC);

                        // The parser loads the Boot 3 test-autoconfigure jar from resources so the
                        // inserted annotation gets a type. `updateCursor` points the template at
                        // the rewritten declaration. The comparator places the new annotation in
                        // alphabetical order of simple names among the existing ones.
                        return JavaTemplate.builder("@AutoConfigureMockMvc")
                                .imports(AUTO_CONFIGURE_MOCK_MVC)
                                .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "spring-boot-test-autoconfigure-3"))
                                .build()
                                .apply(updateCursor(cd),
                                        cd.getCoordinates().addAnnotation(
                                                Comparator.comparing(J.Annotation::getSimpleName)));
                    }

                    private boolean usesMockMvc(J.ClassDeclaration cd) {
                        // Only direct members of the class body are scanned, so a `MockMvc` local
                        // variable inside a method does not count. `isAssignableTo` also accepts
                        // subtypes of `MockMvc`.
                        for (Statement statement : cd.getBody().getStatements()) {
                            if (statement instanceof J.VariableDeclarations) {
                                if (TypeUtils.isAssignableTo(MOCK_MVC, ((J.VariableDeclarations) statement).getType())) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                }
        );
    }
}
