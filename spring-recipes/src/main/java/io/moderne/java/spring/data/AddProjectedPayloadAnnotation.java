/*
 * Finds project interfaces that are bound as parameters of request-mapped controller methods and
 * adds @ProjectedPayload to their declarations. The work runs in two passes that share one set of
 * fully qualified names. The scanner keeps only request-mapped methods inside a controller class
 * and records each parameter type that isWebProjectionParameter accepts. The editing visitor then
 * annotates each interface declaration whose name is in that set and that lacks the annotation, in
 * whatever source file declares it.
 */
package io.moderne.java.spring.data;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.service.AnnotationService;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Annotates the types of method parameters in Spring controllers that are
 * interface-based web projections, with {@code @ProjectedPayload}.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class AddProjectedPayloadAnnotation extends ScanningRecipe<Set<String>> {

    private static final String PROJECTED_PAYLOAD = "org.springframework.data.web.ProjectedPayload";
    private static final String CONTROLLER = "org.springframework.stereotype.Controller";
    private static final String REQUEST_MAPPING = "org.springframework.web.bind.annotation.RequestMapping";
    private static final String MODEL_ATTRIBUTE = "org.springframework.web.bind.annotation.ModelAttribute";

    /**
     * Matches any annotation whose type lives under org.springframework; it is used to exclude
     * parameters that already carry some other Spring binding annotation.
     */
    private static final AnnotationMatcher SPRING_ANNOTATION = new AnnotationMatcher("@org.springframework..*");

    private static final AnnotationMatcher PROJECTED_PAYLOAD_MATCHER = new AnnotationMatcher("@" + PROJECTED_PAYLOAD);

    String displayName = "Add `@ProjectedPayload` to web projection interfaces";

    String description = "As of Spring Data 2026.0 (Spring Boot 4.1), interface-based projections used as " +
               "Spring MVC controller handler-method parameters must be annotated with " +
               "`@ProjectedPayload`. Unannotated projection types still work but log a deprecation " +
               "warning, and the lenient behavior is slated for removal in Spring Data 2026.1. " +
               "This recipe annotates project interfaces that are bound as web projection parameters.";

    @Override
    public Set<String> getInitialValue(ExecutionContext ctx) {
        // The accumulator is shared by the scanner and the editor, and being a set it records an
        // interface used in many handler methods only once.
        return new HashSet<>();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Set<String> acc) {
        // Sources that use no type from the web binding annotation package are skipped, so the
        // per-method checks run only where a handler method could be declared.
        return Preconditions.check(new UsesType<>("org.springframework.web.bind.annotation.*", false), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                AnnotationService annotationService = service(AnnotationService.class);
                if (!annotationService.isAnnotatedWith(method, REQUEST_MAPPING, true)) {
                    return method;
                }
                // The mapping annotation alone is not enough, because the method must also sit in
                // a class annotated as a controller; a null enclosing class counts as not a
                // controller.
                J.ClassDeclaration enclosing = getCursor().firstEnclosing(J.ClassDeclaration.class);
                if (enclosing == null || !annotationService.isAnnotatedWith(enclosing, CONTROLLER, true)) {
                    return method;
                }
                // Only VariableDeclarations parameters are examined, and the non-null type check
                // in isWebProjectionParameter guarantees that the asFullyQualified call below
                // returns a type.
                for (Statement parameter : method.getParameters()) {
                    if (parameter instanceof J.VariableDeclarations) {
                        J.VariableDeclarations vd = (J.VariableDeclarations) parameter;
                        if (isWebProjectionParameter(vd, annotationService)) {
                            acc.add(TypeUtils.asFullyQualified(vd.getType()).getFullyQualifiedName());
                        }
                    }
                }
                return method;
            }
        });
    }

    private static boolean isWebProjectionParameter(J.VariableDeclarations vd, AnnotationService annotationService) {
        JavaType.FullyQualified type = TypeUtils.asFullyQualified(vd.getType());
        if (type == null) {
            return false;
        }
        if (type.getKind() != JavaType.FullyQualified.Kind.Interface) {
            return false;
        }
        String fqn = type.getFullyQualifiedName();
        if (isIgnoredType(fqn)) {
            return false;
        }
        if (annotationService.isAnnotatedWith(vd, PROJECTED_PAYLOAD, false)) {
            // Already annotated with @ProjectedPayload on the parameter itself.
            return false;
        }
        if (annotationService.isAnnotatedWith(vd, MODEL_ATTRIBUTE, false)) {
            return true;
        }
        // Parameters carrying any other Spring annotation are not treated as web projections.
        return vd.getLeadingAnnotations().stream().noneMatch(SPRING_ANNOTATION::matches);
    }

    private static boolean isIgnoredType(String fqn) {
        return fqn.startsWith("java.") ||
               fqn.startsWith("javax.") ||
               fqn.startsWith("jakarta.") ||
               fqn.startsWith("org.springframework.") ||
               fqn.startsWith("kotlin.") ||
               fqn.startsWith("groovy.");
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Set<String> acc) {
        // When the scan recorded nothing there is nothing to annotate, so the editing pass does no
        // work.
        if (acc.isEmpty()) {
            return TreeVisitor.noop();
        }
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Children are visited first, so nested interface declarations get annotated as
                // well.
                J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);
                if (cd.getKind() != J.ClassDeclaration.Kind.Type.Interface) {
                    return cd;
                }
                JavaType.FullyQualified type = TypeUtils.asFullyQualified(cd.getType());
                if (type == null || !acc.contains(type.getFullyQualifiedName())) {
                    return cd;
                }
                if (cd.getLeadingAnnotations().stream().anyMatch(PROJECTED_PAYLOAD_MATCHER::matches)) {
                    return cd;
                }
                maybeAddImport(PROJECTED_PAYLOAD);
                // The parser loads the spring-data-commons classpath resource so that the inserted
                // annotation gets a resolved type. updateCursor points the cursor at the
                // already-visited cd, and the comparator places the new annotation among the
                // existing ones by simple name.
                cd = JavaTemplate.builder("@ProjectedPayload")
                        .imports(PROJECTED_PAYLOAD)
                        .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "spring-data-commons-3.5"))
                        .build()
                        .apply(
                                updateCursor(cd),
                                cd.getCoordinates().addAnnotation(Comparator.comparing(J.Annotation::getSimpleName))
                        );
                return cd;
            }
        };
    }
}
