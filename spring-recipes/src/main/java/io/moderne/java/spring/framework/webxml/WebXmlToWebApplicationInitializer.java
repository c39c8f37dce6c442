/*
 * Converts a module's web.xml into a generated Spring WebApplicationInitializer in three passes
 * that share one configuration object per JavaProject. The scanner reads every source file that
 * has a JavaProject marker. From these it records the servlet namespace to use, the web.xml
 * contents under src/main/webapp/WEB-INF, a target directory and package taken from main Java
 * sources, and whether a main class already implements onStartup. generate then creates a
 * WebXmlWebAppInitializer with an empty onStartup for each module that has scanned content and no
 * existing initializer, tags it with the module's marker and marks the configuration safe to
 * prune. The visitor fills that empty body from the configuration, strips the converted elements
 * from web.xml and deletes the file once its root is empty.
 */
package io.moderne.java.spring.framework.webxml;

import io.moderne.java.spring.framework.DeleteXmlWithEmptyRoot;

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
import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.FindSourceFiles;
import org.openrewrite.Option;
import org.openrewrite.PathUtils;
import org.openrewrite.Preconditions;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.gradle.marker.GradleDependencyConfiguration;
import org.openrewrite.gradle.marker.GradleProject;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.format.AutoFormat;
import org.openrewrite.java.marker.JavaProject;
import org.openrewrite.java.search.HasSourceSet;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaSourceFile;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.maven.tree.MavenResolutionResult;
import org.openrewrite.maven.tree.ResolvedDependency;
import org.openrewrite.tree.ParseError;
import org.openrewrite.xml.RemoveXmlTag;
import org.openrewrite.xml.tree.Xml;

@EqualsAndHashCode
@Value
public class WebXmlToWebApplicationInitializer extends ScanningRecipe<Map<JavaProject, WebApplicationInitializerConfiguration>> {

    /**
     * Only web.xml under the main webapp directory is read and pruned, so copies under test
     * resources neither feed nor lose configuration.
     */
    private static final String WEB_XML_GLOB = "**/src/main/webapp/WEB-INF/web.xml";
    /**
     * Used when no main Java source supplied a target directory; the initializer then lands at
     * src/main/java/WebXmlWebAppInitializer.java.
     */
    private static final Path FALLBACK_DIRECTORY = Paths.get("src", "main", "java");

    /**
     * A null value means the namespace is detected per module from the resolved spring-core
     * version; true or false is applied to every module as given.
     */
    @Option(displayName = "Use Jakarta EE",
            description = "If true, the recipe will migrate to Jakarta EE 9+ namespaces. If false, it will use the javax.servlet namespace. If not set, " +
                         "the recipe will auto-detect based on the Spring Framework version: Spring 6+ uses Jakarta EE, Spring 5.x and earlier uses javax.",
            example = "true",
            required = false)
    @Nullable
    Boolean useJakartaEE;

    String displayName = "Migrate `web.xml` to `WebApplicationInitializer`";
    String description = "Migrate `web.xml` to `WebApplicationInitializer` for Spring applications. " +
                         "This allows for programmatic configuration of the web application context, replacing " +
                         "the need for XML-based configuration. " +
                         "This recipe only picks up `web.xml` files located in the `src/main/webapp/WEB-INF` directory " +
                         "to avoid inference with tests. " +
                         "It creates a `WebXmlWebAppInitializer` class in `src/main/java` with respect to submodules if they contain java files. " +
                         "**If it finds an existing `WebXmlWebAppInitializer`, it skips the creation**.";

    // ScanningRecipe implementation

    @Override
    public Map<JavaProject, WebApplicationInitializerConfiguration> getInitialValue(ExecutionContext ctx) {
        // Filled by the scanner with one entry per JavaProject, then read by generate and by
        // getVisitor.
        return new HashMap<>();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Map<JavaProject, WebApplicationInitializerConfiguration> acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public Tree preVisit(Tree tree, ExecutionContext ctx) {
                // This visitor only looks at the source file root; any descent into a compilation
                // unit is done by the nested Java visitor below.
                stopAfterPreVisit();
                Optional<JavaProject> maybeJavaProject = tree.getMarkers().findFirst(JavaProject.class);
                // A source without a JavaProject marker cannot be tied to a module, so it is
                // ignored.
                if (!maybeJavaProject.isPresent()) {
                    return tree;
                }

                // Files of the same module share one configuration, so web.xml contents and Java
                // source locations from different files end up in the same object.
                WebApplicationInitializerConfiguration config = acc.computeIfAbsent(maybeJavaProject.get(), __ -> new WebApplicationInitializerConfiguration());

                // Detect Jakarta EE for the project of this source file
                detectJakartaEE(tree, config);

                // web.xml only contributes its XML content, so it returns early and skips the Java
                // checks below.
                if (tree instanceof Xml.Document && PathUtils.matchesGlob(((Xml.Document) tree).getSourcePath(), WEB_XML_GLOB)) {
                    config.scanWebXmlContent(((Xml.Document) tree).getRoot());
                    return tree;
                }
                if (tree instanceof JavaSourceFile) {
                    // Only compilation units in the main source set get through, so test classes
                    // neither decide the initializer's location nor count as an existing
                    // initializer.
                    Preconditions.check(new HasSourceSet("main").getVisitor(), new JavaIsoVisitor<ExecutionContext>() {
                        @Override
                        public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {
                            // Compute default target directory and package
                            config.maybeUpdateLocations(cu.getSourcePath(), cu.getPackageDeclaration());
                            return super.visitCompilationUnit(cu, ctx);
                        }

                        @Override
                        public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                            // Descends only into classes assignable to WebApplicationInitializer,
                            // so visitMethodDeclaration sees just their methods; other classes,
                            // including classes nested inside them, are skipped.
                            if (TypeUtils.isAssignableTo("org.springframework.web.WebApplicationInitializer", classDecl.getType())) {
                                return super.visitClassDeclaration(classDecl, ctx);
                            }
                            return classDecl;
                        }

                        @Override
                        public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                            // Because matchOverrides is true, an onStartup implementation in any
                            // subtype counts; marking the module as existing stops generate from
                            // creating a second initializer.
                            if (new MethodMatcher("org.springframework.web.WebApplicationInitializer onStartup(*)", true).matches(method.getMethodType())) {
                                config.markAsExisting();
                            }
                            // Method bodies are not visited, since the signature match is all this
                            // check needs.
                            return method;
                        }
                    }).visitNonNull(tree, ctx, getCursor().getParentOrThrow());
                }

                return tree;
            }
        };
    }

    /**
     * Sets the namespace choice for a file's module. The explicit option wins; otherwise
     * spring-core's version comes from the Maven marker, then from any resolved Gradle
     * configuration. A major version of 6 or above selects Jakarta: "6.1.3" splits on dots and
     * hyphens to 6 and gives true, while "5.3.30-SNAPSHOT" gives 5 and false. When no version is
     * found the config is left as it was, and since every file of a module calls this, the last
     * file with a version decides.
     */
    @SuppressWarnings("DataFlowIssue")
    private void detectJakartaEE(Tree tree, WebApplicationInitializerConfiguration config) {
        // If already set to explicit value, no need to detect
        if (useJakartaEE != null) {
            config.setUseJakartaEE(useJakartaEE);
            return;
        }

        // Try to extract Spring version from MavenResolutionResult
        Optional<String> springVersion = tree.getMarkers().findFirst(MavenResolutionResult.class)
                .flatMap(mrr -> mrr.findDependencies("org.springframework", "spring-core", null)
                        .stream()
                        .findFirst()
                        .map(ResolvedDependency::getVersion));

        // Gradle markers are consulted only when the Maven marker gave no spring-core version.
        if (!springVersion.isPresent()) {
            // For Gradle projects, try GradleProject
            springVersion = tree.getMarkers().findFirst(GradleProject.class)
                    .flatMap(gp -> gp.getConfigurations()
                            .stream()
                            .map(GradleDependencyConfiguration::getResolved)
                            .flatMap(Collection::stream)
                            .filter(rd -> "org.springframework".equals(rd.getGroupId()) && "spring-core".equals(rd.getArtifactId()))
                            .map(ResolvedDependency::getVersion)
                            .findFirst());
        }

        springVersion.ifPresent(version -> {
            int majorVersion = Integer.parseInt(version.split("[.-]")[0]);
            // If we determined this, update the configuration
            config.setUseJakartaEE(majorVersion >= 6);
        });
    }

    /**
     * Emits at most one initializer per module that has scanned web.xml content and no existing
     * onStartup implementation. The stub is parsed with spring-web 6 and the Jakarta servlet API,
     * or with spring-web 5 and javax, to match the config, so its types resolve. Its onStartup
     * body is left empty so that OnStartupVisitor fills it in the edit pass.
     */
    @Override
    public Collection<? extends SourceFile> generate(Map<JavaProject, WebApplicationInitializerConfiguration> acc, ExecutionContext ctx) {
        List<SourceFile> webInitializers = new ArrayList<>(acc.size());
        for (Map.Entry<JavaProject, WebApplicationInitializerConfiguration> configAndProject : acc.entrySet()) {
            WebApplicationInitializerConfiguration config = configAndProject.getValue();
            if (config.hasSomething() && !config.isExisting()) {
                boolean jakarta = config.isUseJakartaEE();
                JavaParser parser = JavaParser.fromJavaVersion()
                        .classpathFromResources(ctx, jakarta ? "spring-web-6.+" : "spring-web-5.+",
                                jakarta ? "jakarta.servlet-api" : "javax.servlet-api")
                        .build();
                // The file name is appended to the directory recorded from the module's main
                // sources, or to src/main/java when none was recorded.
                Path sourcePath = (config.getTargetDirectory() == null ? FALLBACK_DIRECTORY : config.getTargetDirectory())
                        .resolve("WebXmlWebAppInitializer.java");
                // Without a recorded package, the class goes into the default package with no
                // package declaration.
                String targetPackageDcl = config.getTargetPackage() == null ? "" : "package " + config.getTargetPackage() + ";";
                // The stub is parsed, moved to the computed path, auto-formatted and tagged with
                // the module's marker; a parse error is filtered out, so that module gets no file.
                parser.parse(
                        targetPackageDcl +
                        "\nimport org.springframework.web.WebApplicationInitializer;\n" +
                        (jakarta ? "import jakarta.servlet.ServletContext;\nimport jakarta.servlet.ServletException;\n" :
                         "import javax.servlet.ServletContext;\nimport javax.servlet.ServletException;\n") +
                        "public class WebXmlWebAppInitializer implements WebApplicationInitializer {\n" +
                        "@Override public void onStartup(ServletContext servletContext) throws ServletException { }\n" +
                        "}"
                )
                        .filter(sf -> !(sf instanceof ParseError))
                        .<SourceFile>map(sf -> sf.withSourcePath(sourcePath))
                        .map(sf -> (SourceFile) Objects.requireNonNull(new AutoFormat(null).getVisitor().visit(sf, ctx)))
                        // add the project marker so the visitor can find this project's configuration
                        .map(sf -> (SourceFile) sf.withMarkers(sf.getMarkers().add(configAndProject.getKey())))
                        .findFirst()
                        .ifPresent(sf -> {
                            // Marking the module here ties web.xml pruning to an initializer that
                            // was actually produced: if parsing failed, nothing is marked and the
                            // visitor leaves web.xml intact.
                            config.markedAsSafeToPrune();
                            webInitializers.add(sf);
                        });
            }
        }
        return webInitializers;
    }

    /**
     * The precondition limits editing to main web.xml files and to files named
     * WebXmlWebAppInitializer.java under src/main/java; every other file passes through unchanged.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Map<JavaProject, WebApplicationInitializerConfiguration> acc) {
        return Preconditions.check(Preconditions.or(
                new FindSourceFiles(WEB_XML_GLOB).getVisitor(),
                new FindSourceFiles("**/src/main/java/**/WebXmlWebAppInitializer.java").getVisitor()
        ), new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree preVisit(Tree tree, ExecutionContext ctx) {
                stopAfterPreVisit();
                // The configuration is looked up through the JavaProject marker, which is why
                // generate adds that marker to each stub.
                WebApplicationInitializerConfiguration webAppConfig = tree.getMarkers().findFirst(JavaProject.class)
                        .map(acc::get)
                        .orElse(null);
                if (webAppConfig == null) {
                    return tree;
                }
                // Each RemoveXmlTag pass runs on the result of the previous one. It removes
                // servlets, filters and their mappings, the display name, env entries and every
                // listener except ContextLoaderListener; other elements such as context-param stay
                // in the file.
                if (tree instanceof Xml && webAppConfig.isSafeToPrune()) {
                    Tree t = new RemoveXmlTag("/web-app/servlet", WEB_XML_GLOB).getVisitor().visit(tree, ctx);
                    t = new RemoveXmlTag("/web-app/servlet-mapping", WEB_XML_GLOB).getVisitor().visit(t, ctx);
                    t = new RemoveXmlTag("/web-app/filter", WEB_XML_GLOB).getVisitor().visit(t, ctx);
                    t = new RemoveXmlTag("/web-app/filter-mapping", WEB_XML_GLOB).getVisitor().visit(t, ctx);
                    t = new RemoveXmlTag("/web-app/display-name", WEB_XML_GLOB).getVisitor().visit(t, ctx);
                    t = new RemoveXmlTag("/web-app/env-entry", WEB_XML_GLOB).getVisitor().visit(t, ctx);
                    t = new RemoveXmlTag("/web-app/listener[not(listener-class/text() = 'org.springframework.web.context.ContextLoaderListener')]", WEB_XML_GLOB).getVisitor().visit(t, ctx);
                    return new DeleteXmlWithEmptyRoot(WEB_XML_GLOB).visit(t, ctx, getCursor().getParentOrThrow());
                }

                // Only compilation units reach OnStartupVisitor, and under the precondition these
                // are files named WebXmlWebAppInitializer.java.
                if (tree instanceof J.CompilationUnit) {
                    return new OnStartupVisitor(webAppConfig).visitNonNull(tree, ctx, getCursor().getParentOrThrow());
                }

                return tree;
            }
        });
    }

    /**
     * Fills in an empty onStartup of a WebApplicationInitializer with statements built from one
     * module's scanned web.xml configuration.
     */
    @RequiredArgsConstructor
    private static class OnStartupVisitor extends JavaIsoVisitor<ExecutionContext> {

        private final MethodMatcher onStartUpMatcher = new MethodMatcher("org.springframework.web.WebApplicationInitializer onStartup(*)", true);
        private final WebApplicationInitializerConfiguration webAppConfig;

        @Override
        public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
            // The enclosing class lets the matcher confirm that this method overrides
            // WebApplicationInitializer.onStartup.
            if (!onStartUpMatcher.matches(method, getCursor().firstEnclosingOrThrow(J.ClassDeclaration.class))) {
                return method;
            }
            // A non-empty body was either written by hand or filled in an earlier cycle, so it is
            // left alone and repeated runs never duplicate the registrations.
            if (method.getBody() != null && !method.getBody().getStatements().isEmpty()) {
                // already populated
                return method;
            }
            boolean jakarta = webAppConfig.isUseJakartaEE();
            // Imports for both namespaces are requested, but maybeAddImport adds one only when the
            // type is referenced after the body is replaced, so only the namespace the template
            // used is imported.
            maybeAddImport("javax.servlet.FilterRegistration");
            maybeAddImport("javax.servlet.ServletRegistration");
            maybeAddImport("jakarta.servlet.FilterRegistration");
            maybeAddImport("jakarta.servlet.ServletRegistration");
            // The template parser has both servlet APIs on its classpath, while the imports list
            // decides which namespace the body's simple names such as ServletRegistration resolve
            // to.
            return JavaTemplate.builder(generateInitializerBody())
                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "javax.servlet-api", "jakarta.servlet-api"))
                    .imports(jakarta ? new String[]{"org.springframework.web.WebApplicationInitializer",
                            "jakarta.servlet.FilterRegistration",
                            "jakarta.servlet.ServletContext",
                            "jakarta.servlet.ServletException",
                            "jakarta.servlet.ServletRegistration"} :
                            new String[]{"org.springframework.web.WebApplicationInitializer",
                            "javax.servlet.FilterRegistration",
                            "javax.servlet.ServletContext",
                            "javax.servlet.ServletException",
                            "javax.servlet.ServletRegistration"})
                    .build()
                    .apply(getCursor(), method.getCoordinates().replaceBody());
        }

        /**
         * Builds the statement source in a fixed order: display-name attribute, context
         * parameters, listeners, servlets with load-on-startup, init params and mappings, filters
         * with init params and mappings, then env entries. Parameter values go through javaString,
         * while names, class names and URL patterns are inserted exactly as scanned.
         */
        private String generateInitializerBody() {
            StringBuilder code = new StringBuilder();
            boolean jakarta = webAppConfig.isUseJakartaEE();

            // Display name
            if (webAppConfig.getDisplayName() != null) {
                // The attribute key follows the namespace chosen for the module, just like the
                // imports.
                String attributeName = jakarta ? "jakarta.servlet.context.display-name" : "javax.servlet.context.display-name";
                code.append("servletContext.setAttribute(\"")
                        .append(attributeName)
                        .append("\", \"")
                        .append(webAppConfig.getDisplayName())
                        .append("\");\n");
            }

            // Context parameters
            for (Map.Entry<String, String> e : webAppConfig.contextParams.entrySet()) {
                code.append("servletContext.setInitParameter(\"").append(e.getKey()).append("\", \"").append(javaString(e.getValue())).append("\");\n");
            }

            // Listener classes
            for (String listenerClass : webAppConfig.listenerClasses) {
                // Each listener class name becomes a class literal, e.g. com.acme.AuditListener
                // gives servletContext.addListener(com.acme.AuditListener.class);.
                code.append("servletContext.addListener(").append(listenerClass).append(".class);\n");
            }

            // Process servlets
            for (WebApplicationInitializerConfiguration.Servlet servlet : webAppConfig.servlets) {
                // Create Dynamic servlet registration
                String registrationVarName = servlet.name.toLowerCase().replaceAll("[^\\w$]", "_");
                // The variable name is the servlet name in lower case, with every character other
                // than letters, digits, underscore and dollar replaced by an underscore, e.g.
                // "Dispatcher-Servlet" becomes dispatcher_servlet.
                code.append("ServletRegistration.Dynamic ").append(registrationVarName)
                        .append(" = servletContext.addServlet(\"").append(servlet.name).append("\", ")
                        .append(servlet.className).append(".class);\n");
                // Load on startup
                if (servlet.loadOnStartup != null) {
                    // The loadOnStartup value is appended unquoted, as a numeric argument.
                    code.append(registrationVarName).append(".setLoadOnStartup(")
                            .append(servlet.loadOnStartup)
                            .append(");\n");
                }

                // Init params
                for (Map.Entry<String, String> entry : servlet.initParams.entrySet()) {
                    code.append(registrationVarName).append(".setInitParameter(\"")
                            .append(entry.getKey()).append("\", \"").append(javaString(entry.getValue())).append("\");\n");
                }

                // Servlet mappings
                if (webAppConfig.servletMappings.containsKey(servlet.name)) {
                    // A servlet with no entry in servletMappings gets no addMapping calls.
                    for (String urlPattern : webAppConfig.servletMappings.get(servlet.name)) {
                        code.append(registrationVarName).append(".addMapping(\"")
                                .append(urlPattern)
                                .append("\");\n");
                    }
                }
            }

            // Process filters
            for (WebApplicationInitializerConfiguration.Servlet filter : webAppConfig.filters) {
                // Create Dynamic filter registration
                String registrationVarName = filter.name.toLowerCase().replaceAll("[^\\w$]", "_");
                // The variable name is derived from the filter name by the same
                // lowercase-and-underscore rule used for servlets.
                code.append("FilterRegistration.Dynamic ").append(registrationVarName)
                        .append(" = servletContext.addFilter(\"").append(filter.name).append("\", ")
                        .append(filter.className).append(".class);\n");
                // Init params
                filter.initParams.forEach((paramName, paramValue) -> code.append(registrationVarName).append(".setInitParameter(\"")
                        .append(paramName).append("\", \"").append(javaString(paramValue)).append("\");\n"));

                // Servlet mappings
                if (webAppConfig.servletMappings.containsKey(filter.name)) {
                    for (String urlPattern : webAppConfig.servletMappings.get(filter.name)) {
                        code.append(registrationVarName).append(".addMapping(\"").append(urlPattern).append("\");\n");
                    }
                }
                // Filter mappings
                if (webAppConfig.filterMappings.containsKey(filter.name)) {
                    for (WebApplicationInitializerConfiguration.FilterMapping mapping : webAppConfig.filterMappings.get(filter.name)) {
                        if (mapping.servletName != null) {
                            // Passing null dispatcher types selects the servlet API default,
                            // REQUEST, and false places the mapping before any previously declared
                            // filter mappings; a mapping with both a servlet name and a URL
                            // pattern produces both calls.
                            code.append(registrationVarName).append(".addMappingForServletNames(null, false, \"").append(mapping.servletName).append("\");\n");
                        }
                        if (mapping.urlPattern != null) {
                            code.append(registrationVarName).append(".addMappingForUrlPatterns(null, false, \"").append(mapping.urlPattern).append("\");\n");
                        }
                    }
                }
            }
            // Each env entry becomes a context attribute under java:comp/env/ plus its name. A
            // java.lang.String value is quoted and any other value is inserted as a raw
            // expression: type java.lang.Integer with value 30 gives
            // servletContext.setAttribute("java:comp/env/timeout",30);, and a null value prints as
            // null.
            for (WebApplicationInitializerConfiguration.EnvironmentParameter envParam : webAppConfig.envParams) {
                // Expose the environment entry as a servlet context attribute
                code.append("servletContext.setAttribute(\"java:comp/env/").append(envParam.name).append("\",");
                if (envParam.value != null && "java.lang.String".equals(envParam.type)) {
                    code.append("\"").append(envParam.value).append("\"");
                } else {
                    code.append(envParam.value);
                }
                code.append(");\n");
            }

            code.append("}\n}");
            return code.toString();
        }
    }

    /**
     * A web.xml value as the content of a Java string literal: backslash, quote and line breaks escaped.
     */
    private static String javaString(String value) {
        // Backslashes are escaped first so that the backslashes added for quotes and line breaks
        // are not doubled; e.g. a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
    }
}
