/*
 * Generates a landing page controller for each Java project whose web.xml lists welcome files or
 * whose jboss-web.xml sets a context root, unless something already maps "/". The scanner fills
 * one LandingPageConfiguration per JavaProject marker in the shared map. It records welcome files
 * and context roots, the locations of controller and Spring Boot application classes, and any
 * existing root mapping. After scanning, generate reads each entry and emits a
 * LandingPageController source file beside the first controller found, else beside the application
 * class, else in the shallowest main source directory, else in src/main/java.
 */
package io.moderne.java.spring.framework.webxml;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.PathUtils;
import org.openrewrite.Preconditions;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.format.AutoFormat;
import org.openrewrite.java.marker.JavaProject;
import org.openrewrite.java.search.HasSourceSet;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaSourceFile;
import org.openrewrite.tree.ParseError;
import org.openrewrite.xml.tree.Xml;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindWelcomeFileConfiguration extends ScanningRecipe<Map<JavaProject, LandingPageConfiguration>> {

    /**
     * Both globs match only the standard webapp layout; descriptors stored anywhere else are never
     * scanned.
     */
    private static final String WEB_XML_GLOB = "**/src/main/webapp/WEB-INF/web.xml";
    private static final String JBOSS_WEB_XML_GLOB = "**/src/main/webapp/WEB-INF/jboss-web.xml";
    /**
     * Relative path used when no main source file gave a directory.
     */
    private static final Path FALLBACK_DIRECTORY = Paths.get("src", "main", "java");

    String displayName = "Add landing page controller for welcome file configuration";

    String description = "Generates a `LandingPageController` when `welcome-file-list` is found in `web.xml` or `context-root` in `jboss-web.xml`. " +
                         "When migrating to Spring Framework 5.3+, applications that rely on these server-side landing page configurations " +
                         "need a `@Controller` with a `@RequestMapping` for `/` to avoid 404 errors, as Spring MVC can take over the root mapping. " +
                         "Skips generation if a controller already maps to `/`.";

    @Override
    public Map<JavaProject, LandingPageConfiguration> getInitialValue(ExecutionContext ctx) {
        // Mutable map shared by the scanner and generate, with one entry per JavaProject marker.
        return new HashMap<>();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Map<JavaProject, LandingPageConfiguration> acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public Tree preVisit(Tree tree, ExecutionContext ctx) {
                // The scanner handles each source file only at its root; the inner Java visitor
                // below walks the compilation unit itself.
                stopAfterPreVisit();
                Optional<JavaProject> maybeJavaProject = tree.getMarkers().findFirst(JavaProject.class);
                // A file without a JavaProject marker can't be assigned to a project, so it is
                // ignored.
                if (!maybeJavaProject.isPresent()) {
                    return tree;
                }

                // An entry is created even for projects with no descriptors; generate skips those
                // because hasWelcomeConfiguration returns false.
                LandingPageConfiguration config = acc.computeIfAbsent(
                        maybeJavaProject.get(),
                        __ -> new LandingPageConfiguration()
                );

                if (tree instanceof Xml.Document) {
                    Xml.Document doc = (Xml.Document) tree;
                    // For example, "app/src/main/webapp/WEB-INF/web.xml" matches here, while a
                    // web.xml under src/test does not.
                    if (PathUtils.matchesGlob(doc.getSourcePath(), WEB_XML_GLOB)) {
                        scanWebXmlForWelcomeFiles(doc.getRoot(), config);
                    } else if (PathUtils.matchesGlob(doc.getSourcePath(), JBOSS_WEB_XML_GLOB)) {
                        scanJbossWebXmlForContextRoot(doc.getRoot(), config);
                    }
                    return tree;
                }

                if (tree instanceof JavaSourceFile) {
                    JavaSourceFile jsf = (JavaSourceFile) tree;

                    // Check if we've already generated the LandingPageController
                    if (jsf.getSourcePath().toString().endsWith("LandingPageController.java")) {
                        // A file whose name ends with LandingPageController.java suppresses
                        // generation, so a rerun adds no second controller; the match is on the
                        // name only, so MyLandingPageController.java counts too.
                        config.markAsExistingRootMapping();
                        return tree;
                    }

                    // Track locations and check for existing root mapping
                    Preconditions.check(
                            new HasSourceSet("main").getVisitor(),
                            new JavaIsoVisitor<ExecutionContext>() {

                                // Set per compilation unit before its classes are visited, so
                                // class annotations are tied to the right file and package.
                                private J.@Nullable Package currentPackage;
                                private Path currentPath;

                                @Override
                                public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {
                                    this.currentPackage = cu.getPackageDeclaration();
                                    this.currentPath = cu.getSourcePath();
                                    // Runs for every main compilation unit; the shallowest
                                    // directory wins, and on a tie the first one seen stays.
                                    config.maybeUpdateFallbackLocation(currentPath, currentPackage);
                                    return super.visitCompilationUnit(cu, ctx);
                                }

                                @Override
                                public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                                    // Annotations are matched by simple name only, so an
                                    // annotation named Controller from any package counts; only
                                    // the first controller or application class sets a location.
                                    for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
                                        String simpleName = annotation.getSimpleName();
                                        if ("Controller".equals(simpleName) || "RestController".equals(simpleName)) {
                                            config.setControllerLocation(currentPath, currentPackage);
                                        }
                                        if ("SpringBootApplication".equals(simpleName)) {
                                            config.setApplicationLocation(currentPath, currentPackage);
                                        }
                                    }
                                    return super.visitClassDeclaration(classDecl, ctx);
                                }

                                @Override
                                public J.Annotation visitAnnotation(J.Annotation annotation, ExecutionContext ctx) {
                                    if (isRootMappingAnnotation(annotation)) {
                                        config.markAsExistingRootMapping();
                                    }
                                    // Returning without calling super skips the annotation's
                                    // children, which isRootMappingAnnotation inspects directly.
                                    return annotation;
                                }
                            }
                    ).visitNonNull(tree, ctx, getCursor().getParentOrThrow());
                }

                return tree;
            }

            private void scanWebXmlForWelcomeFiles(Xml.@Nullable Tag root, LandingPageConfiguration config) {
                // A missing root or a different root element leaves the configuration unchanged.
                if (root == null || !"web-app".equals(root.getName())) {
                    return;
                }
                for (Xml.Tag child : root.getChildren()) {
                    if ("welcome-file-list".equals(child.getName())) {
                        for (Xml.Tag welcomeFileTag : child.getChildren()) {
                            if ("welcome-file".equals(welcomeFileTag.getName())) {
                                // Tags without a text value are skipped, and duplicates are
                                // dropped in addWelcomeFile; list order is kept because the first
                                // entry becomes the view name.
                                welcomeFileTag.getValue().ifPresent(config::addWelcomeFile);
                            }
                        }
                    }
                }
            }

            private void scanJbossWebXmlForContextRoot(Xml.@Nullable Tag root, LandingPageConfiguration config) {
                if (root == null || !"jboss-web".equals(root.getName())) {
                    return;
                }
                for (Xml.Tag child : root.getChildren()) {
                    if ("context-root".equals(child.getName())) {
                        // Context roots go into a set, so duplicates collapse and their order in
                        // the generated mapping is not fixed.
                        child.getValue().ifPresent(config::addContextRoot);
                    }
                }
            }

            @SuppressWarnings("DataFlowIssue")
            final boolean isRootMappingAnnotation(J.Annotation annotation) {
                String simpleName = annotation.getSimpleName();
                if (!"RequestMapping".equals(simpleName) && !"GetMapping".equals(simpleName)) {
                    return false;
                }
                // Check if the annotation has "/" as a value
                if (annotation.getArguments() != null) {
                    for (Expression arg : annotation.getArguments()) {
                        if (arg instanceof J.Literal) {
                            Object value = ((J.Literal) arg).getValue();
                            if ("/".equals(value)) {
                                return true;
                            }
                        } else if (arg instanceof J.Assignment) {
                            Expression assignment = ((J.Assignment) arg).getAssignment();
                            if (assignment instanceof J.Literal) {
                                Object value = ((J.Literal) assignment).getValue();
                                if ("/".equals(value)) {
                                    return true;
                                }
                            }
                        }
                        // Also check string representation for complex cases
                        String argString = arg.toString();
                        if (argString.contains("\"/\"")) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }

    @Override
    public Collection<? extends SourceFile> generate(Map<JavaProject, LandingPageConfiguration> acc, ExecutionContext ctx) {
        // The Spring 5 jars are loaded from classpath resources so that @Controller and
        // @RequestMapping resolve in the parsed output.
        JavaParser parser = JavaParser.fromJavaVersion()
                .classpathFromResources(ctx, "spring-web-5.+", "spring-context-5.+")
                .build();
        List<SourceFile> controllers = new ArrayList<>(acc.size());

        for (Map.Entry<JavaProject, LandingPageConfiguration> entry : acc.entrySet()) {
            LandingPageConfiguration config = entry.getValue();
            // A project needs welcome files or context roots and no root mapping anywhere in its
            // main sources.
            if (!config.hasWelcomeConfiguration() || config.isExistingRootMapping()) {
                continue;
            }

            // Example: a controller at com/acme/web/HomeController.java gives target directory
            // com/acme/web and file com/acme/web/LandingPageController.java.
            Path targetDir = config.getTargetDirectory() == null
                    ? FALLBACK_DIRECTORY
                    : config.getTargetDirectory();
            Path sourcePath = targetDir.resolve("LandingPageController.java");
            // A null package yields a class in the default package with no package declaration.
            String targetPackageDcl = config.getTargetPackage() == null
                    ? ""
                    : "package " + config.getTargetPackage() + ";\n\n";
            // "index.jsp" gives view "index"; a project with only context roots falls back to
            // "index".
            String viewName = config.getFirstWelcomeViewName();
            if (viewName == null) {
                viewName = "index";
            }
            // Context root "myapp" gives the text "/" and "/myapp", both quoted and
            // comma-separated, inside the annotation's braces.
            String mappingPaths = config.getRequestMappingPaths();

            String controllerSource = targetPackageDcl +
                    "import org.springframework.stereotype.Controller;\n" +
                    "import org.springframework.web.bind.annotation.RequestMapping;\n\n" +
                    "/**\n" +
                    " * Landing page controller generated to handle root URL mapping.\n" +
                    " * <p>\n" +
                    " * This controller was generated because a welcome-file-list was found in web.xml\n" +
                    " * and/or a context-root was found in jboss-web.xml. With Spring MVC taking over\n" +
                    " * URL handling, an explicit controller mapping is needed to serve the landing page.\n" +
                    " */\n" +
                    "@Controller\n" +
                    "public class LandingPageController {\n\n" +
                    "    @RequestMapping({" + mappingPaths + "})\n" +
                    "    public String landingPage() {\n" +
                    "        return \"" + viewName + "\";\n" +
                    "    }\n" +
                    "}\n";

            // A source that fails to parse is dropped without output; otherwise it is relocated,
            // auto-formatted and tagged with the project's marker so it joins that project.
            parser.parse(controllerSource)
                    .filter(sf -> !(sf instanceof ParseError))
                    .<SourceFile>map(sf -> sf.withSourcePath(sourcePath))
                    .map(sf -> (SourceFile) Objects.requireNonNull(new AutoFormat(null)
                            .getVisitor().visit(sf, ctx)))
                    .map(sf -> (SourceFile) sf.withMarkers(sf.getMarkers().add(entry.getKey())))
                    .findFirst()
                    .ifPresent(controllers::add);
            // Resetting clears the previous parse so each project's controller is parsed on its
            // own.
            parser.reset();
        }
        // The result is empty when no project qualifies.
        return controllers;
    }
}
