/*
 * Replaces `@Controller` with `@RestController` on classes that carry `@ResponseBody` themselves,
 * or whose handler methods all carry it, provided there is at least one handler method. The
 * precondition requires the file to use both `Controller` and `ResponseBody`. Class annotations
 * are gathered through `AnnotationService` at the current cursor. `@RestController` is inserted
 * immediately by a template. Removing `@Controller` and `@ResponseBody` is deferred to visitors
 * queued with `doAfterVisit`, which run over the whole source file after this visit ends.
 */
package io.moderne.java.spring.framework;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.RemoveAnnotationVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.service.AnnotationService;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Statement;

/**
 * Replace @Controller with @RestController when the class itself or all of its handler methods are annotated with @ResponseBody.
 */
public class ReplaceControllerWithRestController extends Recipe {
    private static final AnnotationMatcher CONTROLLER_MATCHER = new AnnotationMatcher("@org.springframework.stereotype.Controller");
    private static final AnnotationMatcher REST_CONTROLLER_MATCHER = new AnnotationMatcher("@org.springframework.web.bind.annotation.RestController");
    private static final AnnotationMatcher RESPONSE_BODY_MATCHER = new AnnotationMatcher("@org.springframework.web.bind.annotation.ResponseBody");
    private static final AnnotationMatcher REQUEST_MAPPING_MATCHER = new AnnotationMatcher("@org.springframework.web.bind.annotation.RequestMapping", true);

    @Getter
    @EqualsAndHashCode.Exclude
    final String displayName = "Replace `@Controller` with `@RestController`";

    @Getter
    @EqualsAndHashCode.Exclude
    final String description = "When a class is annotated with `@Controller` and either the class itself or all of its handler methods are " +
            "annotated with `@ResponseBody`, the class can use `@RestController` instead. This removes " +
            "the need for individual `@ResponseBody` annotations.";

    @Getter
    final Set<String> tags = Collections.singleton("RSPEC-S6833");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                Preconditions.and(
                        new UsesType<>("org.springframework.stereotype.Controller", false),
                        new UsesType<>("org.springframework.web.bind.annotation.ResponseBody", false)
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                        J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);

                        // Gathered after visiting the children, but the cursor still points at
                        // this class declaration, so the list holds this class's annotations.
                        List<J.Annotation> classAnnotations = service(AnnotationService.class).getAllAnnotations(getCursor());
                        boolean hasController = classAnnotations.stream().anyMatch(CONTROLLER_MATCHER::matches);
                        boolean hasRestController = classAnnotations.stream().anyMatch(REST_CONTROLLER_MATCHER::matches);

                        // A class with no `@Controller`, or one that already has
                        // `@RestController`, is returned unchanged.
                        if (!hasController || hasRestController) {
                            return cd;
                        }

                        boolean hasClassLevelResponseBody = classAnnotations.stream()
                                .anyMatch(RESPONSE_BODY_MATCHER::matches);

                        if (hasClassLevelResponseBody || allHandlerMethodsHaveResponseBody(cd)) {
                            // Removal is queued rather than done here, so the template below still
                            // works against the tree that contains `@Controller`.
                            doAfterVisit(new RemoveAnnotationVisitor(CONTROLLER_MATCHER));
                            maybeRemoveImport("org.springframework.stereotype.Controller");
                            maybeAddImport("org.springframework.web.bind.annotation.RestController");
                            // `updateCursor` rebinds the cursor to the visited `cd`. The
                            // `spring-web-6` classpath resource lets the template resolve the
                            // `RestController` type. Name ordering places `RestController` among
                            // the existing annotations alphabetically.
                            cd = JavaTemplate.builder("@RestController")
                                    .javaParser(JavaParser.fromJavaVersion()
                                            .classpathFromResources(ctx, "spring-web-6"))
                                    .imports("org.springframework.web.bind.annotation.RestController")
                                    .build()
                                    .apply(updateCursor(cd), cd.getCoordinates().addAnnotation(
                                            Comparator.comparing(J.Annotation::getSimpleName)));
                            // This queued visitor removes `@ResponseBody` everywhere in the file,
                            // both at class level and on methods.
                            doAfterVisit(new RemoveAnnotationVisitor(RESPONSE_BODY_MATCHER));
                            maybeRemoveImport("org.springframework.web.bind.annotation.ResponseBody");
                        }

                        return cd;
                    }

                    private boolean allHandlerMethodsHaveResponseBody(J.ClassDeclaration cd) {
                        // Without this flag, a class with no handler methods would pass vacuously.
                        // It returns false instead, so such a class is not converted.
                        boolean hasAtLeastOneHandler = false;
                        // Only direct members of the class body are checked; methods of nested
                        // classes are not inspected here.
                        for (Statement statement : cd.getBody().getStatements()) {
                            if (statement instanceof J.MethodDeclaration) {
                                J.MethodDeclaration method = (J.MethodDeclaration) statement;
                                // Constructors are skipped, and methods without a request-mapping
                                // annotation neither count as handlers nor block the conversion.
                                if (!method.isConstructor() && isHandlerMethod(method)) {
                                    hasAtLeastOneHandler = true;
                                    if (!hasResponseBody(method)) {
                                        return false;
                                    }
                                }
                            }
                        }
                        return hasAtLeastOneHandler;
                    }

                    private boolean isHandlerMethod(J.MethodDeclaration method) {
                        // Only annotations written directly on the method are checked here;
                        // class-level annotations do not apply.
                        return method.getLeadingAnnotations().stream()
                                .anyMatch(REQUEST_MAPPING_MATCHER::matches);
                    }

                    private boolean hasResponseBody(J.MethodDeclaration method) {
                        return method.getLeadingAnnotations().stream()
                                .anyMatch(RESPONSE_BODY_MATCHER::matches);
                    }
                }
        );
    }
}
