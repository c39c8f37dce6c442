/*
 * Adds `@MockitoSettings(strictness = Strictness.LENIENT)` to classes carrying
 * `@ExtendWith(MockitoExtension.class)` in files that use `@MockitoBean` or `@MockitoSpyBean`. A
 * precondition filters whole source files first. The visitor then checks each class's own
 * annotations through `AnnotationService` and applies a template that inserts the annotation and
 * requests both imports.
 */
package io.moderne.java.spring.boot4;

import java.util.Comparator;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.service.AnnotationService;
import org.openrewrite.java.tree.J;

public class AddLenientMockitoSettings extends Recipe {

    @Getter
    final String displayName = "Add `@MockitoSettings(strictness = Strictness.LENIENT)` for `@MockitoBean` tests";
    @Getter
    final String description = "When migrating from `@MockBean` to `@MockitoBean`, the implicit LENIENT Mockito strictness " +
            "from Spring Boot's `MockitoPostProcessor` is lost. If `@ExtendWith(MockitoExtension.class)` is present, " +
            "Mockito enforces STRICT_STUBS by default, causing `UnnecessaryStubbingException` for tests with unused stubs. " +
            "This recipe adds `@MockitoSettings(strictness = Strictness.LENIENT)` to preserve the original behavior.";

    private static final String MOCKITO_BEAN = "org.springframework.test.context.bean.override.mockito.MockitoBean";
    private static final String MOCKITO_SPY_BEAN = "org.springframework.test.context.bean.override.mockito.MockitoSpyBean";
    private static final String MOCKITO_EXTENSION = "org.mockito.junit.jupiter.MockitoExtension";
    private static final String MOCKITO_SETTINGS = "org.mockito.junit.jupiter.MockitoSettings";

    private static final AnnotationMatcher EXTEND_WITH_MOCKITO_MATCHER =
            new AnnotationMatcher("@org.junit.jupiter.api.extension.ExtendWith(org.mockito.junit.jupiter.MockitoExtension.class)");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // `MockitoSettings` must be absent from the whole file. A file where any class already
        // declares it is skipped entirely, and a rerun after this recipe finds the import and
        // changes nothing.
        return Preconditions.check(
                Preconditions.and(
                        // File must use MockitoBean or MockitoSpyBean
                        Preconditions.or(
                                new UsesType<>(MOCKITO_BEAN, false),
                                new UsesType<>(MOCKITO_SPY_BEAN, false)
                        ),
                        // File must use MockitoExtension
                        new UsesType<>(MOCKITO_EXTENSION, false),
                        // MockitoSettings must not already be imported/used
                        Preconditions.not(new UsesType<>(MOCKITO_SETTINGS, false))
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                        // The super call rewrites nested classes first. The cursor used below
                        // still points at this declaration, so the match tests this class's own
                        // annotations.
                        J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);

                        // Only add if the class has @ExtendWith(MockitoExtension.class)
                        if (!service(AnnotationService.class).matches(getCursor(), EXTEND_WITH_MOCKITO_MATCHER)) {
                            return cd;
                        }

                        // Both imports are requested because the template text uses the simple
                        // names `MockitoSettings` and `Strictness`.
                        maybeAddImport(MOCKITO_SETTINGS);
                        maybeAddImport("org.mockito.quality.Strictness");

                        // The parser classpath loads the Mockito JUnit Jupiter and core jars so
                        // the inserted annotation and enum constant get types. The comparator
                        // inserts by alphabetical simple name, for example after `ExtendWith` but
                        // before `SpringBootTest`.
                        return JavaTemplate.builder("@MockitoSettings(strictness = Strictness.LENIENT)")
                                .imports(MOCKITO_SETTINGS, "org.mockito.quality.Strictness")
                                .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "mockito-junit-jupiter-5", "mockito-core-5"))
                                .build()
                                .apply(updateCursor(cd),
                                        cd.getCoordinates().addAnnotation(
                                                Comparator.comparing(J.Annotation::getSimpleName)));
                    }
                }
        );
    }
}
