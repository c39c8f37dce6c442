package io.moderne.java.spring.boot;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.PathUtils;
import org.openrewrite.Preconditions;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.gradle.marker.GradleProject;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.marker.JavaProject;
import org.openrewrite.java.search.DeclaresMethod;
import org.openrewrite.java.search.FindMethods;
import org.openrewrite.java.search.IsLikelyNotTest;
import org.openrewrite.java.service.AnnotationService;
import org.openrewrite.java.tree.Comment;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.Flag;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JContainer;
import org.openrewrite.java.tree.JLeftPadded;
import org.openrewrite.java.tree.JRightPadded;
import org.openrewrite.java.tree.JavaSourceFile;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TextComment;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.marker.Markers;
import org.openrewrite.maven.tree.MavenResolutionResult;

@EqualsAndHashCode(callSuper = false)
@Value
public class AddSpringBootApplication extends ScanningRecipe<AddSpringBootApplication.Accumulator> {

    private static final AnnotationMatcher SPRING_BOOT_CONFIGURATION_MATCHER = new AnnotationMatcher("org.springframework.boot.SpringBootConfiguration", true);
    private static final AnnotationMatcher SPRING_BOOT_APPLICATION_MATCHER = new AnnotationMatcher("@org.springframework.boot.autoconfigure.SpringBootApplication");

    @Option(displayName = "Application folder",
            description = "When your source code repo contains multiple java projects/modules, it's impossible to decide in which one to add the the Application class in a guaranteed way.\n" +
                          "By setting this property, you can filter out sourcepaths (supporting glob) to make 1 module/project applicable as Applications module.",
            example = "**/*-web/",
            required = false)
    @Nullable
    String applicationFolder;

    String displayName = "Add `@SpringBootApplication` class";

    String description = "Adds a `@SpringBootApplication` class containing a main method to bootify your Spring Framework application.";

    /**
     * Filled by the scanner and then read by both generate and getVisitor, so all three phases see
     * the same flag and module map.
     */
    public static class Accumulator {
        /**
         * Starts true, and the scanner only ever sets it to false. A single disqualifying file
         * therefore blocks generation for every module, not only its own.
         */
        private boolean eligibleForAddition = true;
        /**
         * Keyed by the JavaProject marker. The map size decides generation: exactly one entry is
         * required, and war detection alone can create an entry.
         */
        private final Map<JavaProject, Module> modules;

        public Accumulator(Map<JavaProject, Module> modules) {
            this.modules = modules;
        }
    }

    /**
     * Per-project scan state: a package tree rooted at an unnamed node, the base directory chosen
     * for the new file, and the war flag.
     */
    private static class Module {
        /**
         * A root node with null name and null parent; asPackageName returns "" for it, which
         * generate turns into the "app" fallback.
         */
        private final Package package_ = new Package(null, null);
        @Nullable
        private Path baseDirectory;
        private boolean isWar;

        /**
         * A null result makes the scanner mark the whole run as ineligible, because there is no
         * module to attach the file to.
         */
        private static @Nullable JavaProject extractJavaProject(J.CompilationUnit compilationUnit) {
            return compilationUnit.getMarkers().findFirst(JavaProject.class).orElse(null);
        }

        /**
         * Example: "core/src/main/java/com/acme/A.java" gives index 5, and substring(0, 4) gives
         * "core" without the trailing separator. The shortest candidate across all files wins. An
         * index of 0 means the project root and yields an empty path. Paths without
         * "src/main/java" leave the value unchanged.
         */
        private void updateBaseDirectory(Path sourcePath) {
            String pathStr = sourcePath.toString();
            int srcMainJavaIndex = pathStr.indexOf("src/main/java");
            if (srcMainJavaIndex > 0) {
                Path newBaseDir = Paths.get(pathStr.substring(0, srcMainJavaIndex - 1));
                if (baseDirectory == null || newBaseDir.toString().length() < baseDirectory.toString().length()) {
                    baseDirectory = newBaseDir;
                }
            } else if (srcMainJavaIndex == 0) {
                baseDirectory = Paths.get("");
            }
        }

        /**
         * Descends from the root while the current node has no classes and at most one child.
         * Example: com.acme.web and com.acme.service give root→com→acme, which has two children,
         * so the result is com.acme. Only com.acme.web gives web. With no packages at all, the
         * root is returned.
         */
        private Package searchApplicationPackage() {
            Package applicationPackage = package_;
            Package subApplicationPackage = package_;
            // The loop variable starts at the root and is not null, so the loop runs at least
            // once. It stops when the node has classes or several children, or when findFirst
            // finds no child.
            while (subApplicationPackage != null && !applicationPackage.hasClasses && applicationPackage.subPackages.size() <= 1) {
                subApplicationPackage = applicationPackage.subPackages.values().stream().findFirst().orElse(null);
                if (subApplicationPackage != null) {
                    applicationPackage = subApplicationPackage;
                }
            }
            return applicationPackage;
        }
    }

    /**
     * A node in a trie of dotted package names. hasClasses marks a package that some compilation
     * unit declared directly.
     */
    private static class Package {
        @Nullable
        private final String name;
        @Nullable
        private final Package parent;
        private final Map<String, Package> subPackages = new HashMap<>();
        private boolean hasClasses;

        public Package(@Nullable String name, @Nullable Package parent) {
            this.name = name;
            this.parent = parent;
        }

        /**
         * Example "com.acme.web": the name splits into "com" and "acme.web", creates or reuses the
         * com child, and recurses until "web", which is marked hasClasses. Blank or null names are
         * ignored. Repeated names reuse existing nodes through computeIfAbsent.
         */
        private void addPackage(@Nullable String packageName) {
            if (!StringUtils.isBlank(packageName)) {
                // The limit of 2 keeps the remainder of the name intact for the recursive call.
                String[] split = packageName.split("\\.", 2);
                Package subPackage = subPackages.computeIfAbsent(split[0], k -> new Package(split[0], this));
                if (split.length > 1) {
                    subPackage.addPackage(split[1]);
                } else {
                    subPackage.hasClasses = true;
                }
            }
        }

        /**
         * Builds the dotted name by walking the parents. A child of the root gets "" from its
         * parent and so returns only its own name. Example: the web node under com.acme returns
         * "com.acme.web".
         */
        private String asPackageName() {
            if (name == null) {
                return "";
            }
            if (parent == null) {
                return name;
            }
            return parent.asPackageName().isEmpty() ? name : parent.asPackageName() + "." + name;
        }
    }

    /**
     * A fresh, empty accumulator for each run, so no state carries over between runs.
     */
    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        return new Accumulator(new HashMap<>());
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {

            // Overriding visit without calling accept means each tree is looked at only at its top
            // level. The scanner reads markers and queries whole compilation units rather than
            // walking child nodes.
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (tree == null) {
                    return null;
                }

                // Detect if the module is a WAR module
                // Note: only Maven or Gradle projects are supported
                tree.getMarkers().findFirst(MavenResolutionResult.class).ifPresent(mrr -> tree.getMarkers().findFirst(JavaProject.class).ifPresent(jp -> {
                    // Maven war detection runs on every tree with a MavenResolutionResult,
                    // regardless of the folder filter or the file type.
                    if ("war".equals(mrr.getPom().getPackaging())) {
                        // computeIfAbsent can create a module that has no Java packages. In
                        // generate, such a module falls back to its project name for the path and
                        // to "app" for the package.
                        acc.modules.computeIfAbsent(jp, n -> new Module()).isWar = true;
                    }
                }));

                // A Gradle project counts as war when any plugin has the id "war" or a fully
                // qualified class name containing WarPlugin.
                tree.getMarkers().findFirst(GradleProject.class).ifPresent(gp -> tree.getMarkers().findFirst(JavaProject.class).ifPresent(jp -> {
                    if (gp.getPlugins().stream().anyMatch(p ->
                            "war".equals(p.getId()) ||
                            p.getFullyQualifiedClassName().contains("org.gradle.api.plugins.WarPlugin")
                    )) {
                        acc.modules.computeIfAbsent(jp, n -> new Module()).isWar = true;
                    }
                }));

                // Compilation units in the default package, and non-Java trees, never touch the
                // package tree, the base directory or the eligibility flag.
                if (tree instanceof J.CompilationUnit &&
                    ((J.CompilationUnit) tree).getPackageDeclaration() != null) {

                    J.CompilationUnit cu = (J.CompilationUnit) tree;

                    //Eligibility check
                    if (StringUtils.isBlank(applicationFolder) || PathUtils.matchesGlob(cu.getSourcePath(), applicationFolder + "/**")) {
                        // Filter out code that already has a Spring Boot Application class.
                        // Don't add if we can't resolve the build module either.
                        JavaProject jp = Module.extractJavaProject(cu);
                        // A compilation unit without a JavaProject marker clears the flag for the
                        // whole run, because the target module cannot be determined.
                        if (jp != null) {
                            // Packages and base directories are recorded before the eligibility
                            // check, so even a disqualifying file contributes to the module's
                            // package tree.
                            Module module = acc.modules.computeIfAbsent(jp, n -> new Module());
                            // Record the package
                            module.package_.addPackage(cu.getPackageDeclaration().getExpression().toString());
                            // Keep the shortest base directory
                            module.updateBaseDirectory(cu.getSourcePath());
                            //Eligibility check
                            if (!FindMethods.find(cu, "org.springframework.boot.SpringApplication run(..)").isEmpty() || hasMainMethod(cu) || hasSpringBootConfigurationAnnotatedClass(cu)) {
                                // Skip if the source code contains a @SpringBootConfiguration annotated class,
                                // a main method, or a SpringApplication.run with matching signature call.

                                // Mark as not eligible
                                acc.eligibleForAddition = false;
                            }
                        } else {
                            // Mark as not eligible
                            acc.eligibleForAddition = false;
                        }
                    }
                }

                // The scanner only gathers data; the tree is always returned unchanged.
                return tree;
            }

            // reduce walks the whole compilation unit with the AtomicBoolean as a mutable result.
            // Calling super keeps the traversal going into the annotation's arguments.
            private boolean hasSpringBootConfigurationAnnotatedClass(J.CompilationUnit cu) {
                return new JavaIsoVisitor<AtomicBoolean>() {
                    @Override
                    public J.Annotation visitAnnotation(J.Annotation annotation, AtomicBoolean hasSBC) {
                        if (SPRING_BOOT_CONFIGURATION_MATCHER.matches(annotation)) {
                            hasSBC.set(true);
                        }
                        return super.visitAnnotation(annotation, hasSBC);
                    }
                }.reduce(cu, new AtomicBoolean()).get();
            }

            // Looks for a main method as defined by isMainMethod anywhere the visitor reaches in
            // the compilation unit.
            private boolean hasMainMethod(J.CompilationUnit cu) {
                return new JavaIsoVisitor<AtomicBoolean>() {
                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, AtomicBoolean found) {
                        if (isMainMethod(method)) {
                            found.set(true);
                        }
                        // super is not called, so method bodies are not entered, and main methods
                        // of local or anonymous classes declared inside a method are not found.
                        // Methods of nested member classes are still visited through the class
                        // bodies.
                        return method;
                    }
                }.reduce(cu, new AtomicBoolean()).get();
            }
        };
    }

    /**
     * Requires the name main, public and static modifiers, exactly one parameter, an attributed
     * void return type, and a parameter whose array element type is assignable to String. Example:
     * "public static void main(String[] a)" passes, "static void main(String[] a)" fails, and
     * "public static int main(String[] a)" fails.
     */
    private static boolean isMainMethod(J.MethodDeclaration method) {
        if (!"main".equals(method.getSimpleName())) {
            return false;
        }
        boolean publicStatic = method.hasModifier(J.Modifier.Type.Public) &&
                               method.hasModifier(J.Modifier.Type.Static);
        if (publicStatic && method.getParameters().size() == 1 && method.getReturnTypeExpression() != null &&
            method.getReturnTypeExpression().getType() == JavaType.Primitive.Void) {
            Statement param = method.getParameters().get(0);
            if (param instanceof J.VariableDeclarations) {
                J.VariableDeclarations varDecl = (J.VariableDeclarations) param;
                // An unresolved parameter type yields no JavaType.Array, so the method is not
                // treated as main.
                if (varDecl.getTypeExpression() != null && varDecl.getTypeExpression().getType() instanceof JavaType.Array) {
                    JavaType.Array arrayType = (JavaType.Array) varDecl.getTypeExpression().getType();
                    // Check that the main method gets an array of Strings as argument.
                    return TypeUtils.isAssignableTo("java.lang.String", arrayType.getElemType());
                }
            }
        }
        return false;
    }

    /**
     * Produces at most one file. Example: two JavaProjects in the map, or any cleared flag,
     * produce an empty list.
     */
    @Override
    public Collection<? extends SourceFile> generate(Accumulator acc, ExecutionContext ctx) {
        if (acc.eligibleForAddition && acc.modules.size() == 1) {
            return acc.modules.entrySet().stream()
                    .map(entry -> {
                        // Example: a single module whose packages are com.acme.web and
                        // com.acme.service gets com.acme. A module with no recorded packages gets
                        // "" here and "app" below.
                        String applicationPackage = entry.getValue().searchApplicationPackage().asPackageName();
                        if (applicationPackage.isEmpty()) {
                            // Fall back to a default package
                            applicationPackage = "app";
                        }
                        Module module = entry.getValue();

                        // Without any "src/main/java" path, for instance a module created only by
                        // war detection, the project name is used as the base directory.
                        Path basePath = module.baseDirectory != null ? module.baseDirectory : Paths.get(entry.getKey().getProjectName());
                        // Example: base "core" and package com.acme give
                        // core/src/main/java/com/acme/Application.java.
                        Path path = basePath.resolve("src/main/java")
                                .resolve(applicationPackage.replace(".", "/"))
                                .resolve("Application.java");

                        // Generate the source text and parse it with the Spring Boot classpath resources
                        StringBuilder sb = new StringBuilder();
                        // The source text is assembled as a plain string. Its package line,
                        // imports and war-specific extends clause mirror what the fallback builds
                        // by hand.
                        sb.append("package ").append(applicationPackage).append(";\n\n");
                        sb.append("import org.springframework.boot.SpringApplication;\n");
                        sb.append("import org.springframework.boot.autoconfigure.SpringBootApplication;\n");
                        // Only war modules get the servlet initializer import, paired with the
                        // extends clause added below.
                        if (module.isWar) {
                            sb.append("import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;\n");
                        }
                        sb.append("\n@SpringBootApplication\n");
                        sb.append("public class Application");
                        if (module.isWar) {
                            sb.append(" extends SpringBootServletInitializer");
                        }
                        sb.append(" {\n\n");
                        sb.append("    public static void main(String[] args) {\n");
                        sb.append("        SpringApplication.run(Application.class, args);\n");
                        sb.append("    }\n\n");
                        sb.append("}\n");

                        String applicationClass = sb.toString();

                        // Parses with Spring Boot type stubs loaded through the execution context
                        // from the named classpath resources, so the annotation and the
                        // SpringApplication call resolve to real types.
                        Optional<SourceFile> maybeJavaSourceFile = JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "spring-boot-3.5", "spring-boot-autoconfigure-3.5")
                                .build()
                                .parse(applicationClass)
                                .findFirst();

                        // The parser assigns its own source path; it is replaced with the computed
                        // module path so that the file lands in the intended directory.
                        if (maybeJavaSourceFile.filter(JavaSourceFile.class::isInstance).isPresent()) {
                            return (JavaSourceFile) maybeJavaSourceFile.get().withSourcePath(path);
                        }

                        // Fallback: build the CU manually
                        return createApplicationCompilationUnit(applicationPackage, module.isWar, path);
                    })
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * When the flag is still set, generate does all the work and files are not edited. Otherwise
     * only files that look like production code and declare main(String[]) are visited.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        // If eligible for direct addition (no existing app class or main method), just return noop.
        // The generate() method will add it.
        if (acc.eligibleForAddition) {
            return TreeVisitor.noop();
        }

        // Not eligible for direct addition: mark existing classes and add SpringBootApplication annotation if not present.
        return Preconditions.check(Preconditions.and(
                new IsLikelyNotTest().getVisitor(),
                new DeclaresMethod<>("*..* main(String[])", false)
        ), new JavaIsoVisitor<ExecutionContext>() {

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // super runs first so that nested classes and the main methods inside this class
                // are already processed. The checks below then apply to the updated declaration.
                J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);

                //Filter out classes without a main method
                boolean hasMain = cd.getBody().getStatements().stream()
                        .filter(J.MethodDeclaration.class::isInstance)
                        .map(J.MethodDeclaration.class::cast)
                        .anyMatch(m -> isMainMethod(m));
                // Only the class's own body statements are inspected, so an outer class whose main
                // method sits in a nested class is not annotated.
                if (!hasMain) {
                    return cd;
                }

                // Checks the annotations on the declaration at the cursor. The cursor is updated
                // to cd because super may have returned a new instance. The comparator orders the
                // new annotation by simple name among the existing ones.
                if (!service(AnnotationService.class).matches(getCursor(), SPRING_BOOT_APPLICATION_MATCHER)) {
                    cd = JavaTemplate.builder("@SpringBootApplication")
                            .javaParser(JavaParser.fromJavaVersion()
                                    .classpathFromResources(ctx, "spring-boot-3.5", "spring-boot-autoconfigure-3.5"))
                            .imports("org.springframework.boot.autoconfigure.SpringBootApplication")
                            .build()
                            .apply(updateCursor(cd),
                                    cd.getCoordinates().addAnnotation(Comparator.comparing(J.Annotation::getSimpleName)));
                    // maybeAddImport schedules the import, so the annotation's simple name
                    // resolves in the edited file.
                    maybeAddImport("org.springframework.boot.autoconfigure.SpringBootApplication");
                }
                return cd;
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Runs super first so that any nested content is visited before the main check.
                J.MethodDeclaration md = super.visitMethodDeclaration(method, ctx);
                if (!isMainMethod(md)) {
                    return md;
                }

                J.ClassDeclaration classDecl = getCursor().firstEnclosing(J.ClassDeclaration.class);
                if (classDecl != null) {
                    // Skip if the source code contains a SpringApplication.run call (including with custom args or configuration)
                    if (!FindMethods.find(md, "org.springframework.boot.SpringApplication run(..)").isEmpty()) {
                        return md;
                    }
                    J.Block body = md.getBody();
                    // With no statements there is nothing to attach the comment to, so an empty or
                    // abstract body is left unchanged.
                    if (body == null || body.getStatements().isEmpty()) {
                        return md;
                    }
                    // Only the first statement receives the comment, so it appears once at the top
                    // of the method body.
                    return md.withBody(body.withStatements(ListUtils.mapFirst(body.getStatements(), stmt -> {

                        String todoComment = " TODO: This code should be executed within SpringApplication.run(" + classDecl.getSimpleName() + ".class, args)";
                        for (Comment c : stmt.getPrefix().getComments()) {
                            if (c instanceof TextComment && ((TextComment) c).getText().contains("TODO: This code should be executed within SpringApplication.run")) {
                                return stmt;
                            }
                        }

                        // A single-line comment whose suffix "\n        " puts the original
                        // statement on the next line, indented by eight spaces.
                        TextComment comment = new TextComment(false, todoComment, "\n        ", Markers.EMPTY);
                        // The new comment is appended after any comments already in the
                        // statement's prefix, so existing comments stay first.
                        return stmt.withPrefix(stmt.getPrefix().withComments(ListUtils.concat(stmt.getPrefix().getComments(), comment)));
                    })));
                }
                return md;
            }
        });
    }

    /**
     * Fallback: manually build a J.CompilationUnit for the Application class
     * when parsing the generated source does not yield a Java source file.
     */
    private static J.CompilationUnit createApplicationCompilationUnit(String applicationPackage, boolean isWar, Path path) {
        // Shallow class types carry only a fully qualified name. They give the hand-built tree
        // enough type attribution for later type checks without a classpath.
        JavaType.FullyQualified applicationType = JavaType.ShallowClass.build(applicationPackage + ".Application");
        JavaType.FullyQualified springApplicationType = JavaType.ShallowClass.build("org.springframework.boot.SpringApplication");
        JavaType.FullyQualified springBootAppAnnotationType = JavaType.ShallowClass.build("org.springframework.boot.autoconfigure.SpringBootApplication");
        JavaType.FullyQualified stringType = JavaType.ShallowClass.build("java.lang.String");
        // The String[] type shared by the args parameter, its identifier and both method
        // signatures below.
        JavaType.Array stringArrayType = new JavaType.Array(null, stringType, null);
        JavaType.FullyQualified classType = JavaType.ShallowClass.build("java.lang.Class");

        // --- Package declaration ---
        J.Package packageDecl = new J.Package(
                Tree.randomId(),
                Space.EMPTY,
                Markers.EMPTY,
                buildFieldAccess(applicationPackage).withPrefix(Space.SINGLE_SPACE),
                Collections.emptyList()
        );

        // --- Imports ---
        List<JRightPadded<J.Import>> imports = new ArrayList<>();
        // The "\n\n" prefix leaves a blank line after the package statement; each following import
        // starts on its own line.
        imports.add(JRightPadded.build(buildImport("\n\n", "org.springframework.boot.SpringApplication")));
        imports.add(JRightPadded.build(buildImport("\n", "org.springframework.boot.autoconfigure.SpringBootApplication")));
        if (isWar) {
            imports.add(JRightPadded.build(buildImport("\n", "org.springframework.boot.web.servlet.support.SpringBootServletInitializer")));
        }

        // --- @SpringBootApplication annotation ---
        J.Annotation springBootApp = new J.Annotation(
                Tree.randomId(),
                Space.format("\n\n"),
                Markers.EMPTY,
                new J.Identifier(Tree.randomId(), Space.EMPTY, Markers.EMPTY, Collections.emptyList(), "SpringBootApplication", springBootAppAnnotationType, null),
                null
        );

        // --- public modifier ---
        J.Modifier publicModifier = new J.Modifier(Tree.randomId(), Space.format("\n"), Markers.EMPTY, null, J.Modifier.Type.Public, Collections.emptyList());

        // --- main method: public static void main(String[] args) ---
        J.Modifier mainPublic = new J.Modifier(Tree.randomId(), Space.EMPTY, Markers.EMPTY, null, J.Modifier.Type.Public, Collections.emptyList());
        // The single space separates static from the preceding public modifier.
        J.Modifier mainStatic = new J.Modifier(Tree.randomId(), Space.SINGLE_SPACE, Markers.EMPTY, null, J.Modifier.Type.Static, Collections.emptyList());

        // Also the spaced return type; the void type matches what isMainMethod expects on its
        // return type expression.
        J.Identifier voidType = new J.Identifier(Tree.randomId(), Space.SINGLE_SPACE, Markers.EMPTY, Collections.emptyList(), "void", JavaType.Primitive.Void, null);
        // The method name identifier; its space prefix separates it from void.
        J.MethodDeclaration.IdentifierWithAnnotations mainName = new J.MethodDeclaration.IdentifierWithAnnotations(
                new J.Identifier(Tree.randomId(), Space.SINGLE_SPACE, Markers.EMPTY, Collections.emptyList(), "main", null, null), Collections.emptyList());

        // String[] args parameter
        J.Identifier stringIdent = new J.Identifier(Tree.randomId(), Space.EMPTY, Markers.EMPTY, Collections.emptyList(), "String", stringType, null);
        // Wraps the String identifier as String[], with no annotations and an empty space before
        // the brackets.
        J.ArrayType stringArrayAst = new J.ArrayType(Tree.randomId(), Space.EMPTY, Markers.EMPTY, stringIdent, null, JLeftPadded.build(Space.EMPTY), stringArrayType);
        // Type attribution for args, shared by the parameter declaration and the argument passed
        // to run.
        JavaType.Variable argsVariableType = new JavaType.Variable(null, Flag.Public.getBitMask(), "args", applicationType, stringArrayType, null);

        // The single named variable args inside the parameter declaration; its identifier's
        // leading space separates it from String[].
        J.VariableDeclarations.NamedVariable argsVar = new J.VariableDeclarations.NamedVariable(
                Tree.randomId(),
                Space.EMPTY,
                Markers.EMPTY,
                new J.Identifier(Tree.randomId(), Space.SINGLE_SPACE, Markers.EMPTY, Collections.emptyList(), "args", stringArrayType, argsVariableType),
                Collections.emptyList(),
                null,
                argsVariableType
        );
        // The parameter declaration String[] args, with no modifiers or leading annotations.
        J.VariableDeclarations argsParam = new J.VariableDeclarations(
                Tree.randomId(),
                Space.EMPTY,
                Markers.EMPTY,
                Collections.emptyList(),
                Collections.emptyList(),
                stringArrayAst,
                null,
                Collections.singletonList(JRightPadded.build(argsVar))
        );

        // The attributed signature public static void main(String[]), declared on the Application
        // type.
        JavaType.Method mainMethodType = new JavaType.Method(
                null, Flag.Public.getBitMask() | Flag.Static.getBitMask(),
                applicationType, "main", JavaType.Primitive.Void,
                Collections.singletonList("args"),
                Collections.singletonList(stringArrayType),
                null, null, null, null
        );

        // SpringApplication.run(Application.class, args)
        JavaType.Method runMethodType = new JavaType.Method(
                null, Flag.Public.getBitMask() | Flag.Static.getBitMask(),
                springApplicationType, "run",
                JavaType.ShallowClass.build("org.springframework.context.ConfigurableApplicationContext"),
                Arrays.asList("primarySource", "args"),
                Arrays.asList(classType, stringArrayType),
                null, null, null, null
        );

        // Builds Application.class, the first argument passed to run.
        J.FieldAccess applicationDotClass = new J.FieldAccess(
                Tree.randomId(),
                Space.EMPTY,
                Markers.EMPTY,
                new J.Identifier(Tree.randomId(), Space.EMPTY, Markers.EMPTY, Collections.emptyList(), "Application", applicationType, null),
                JLeftPadded.build(new J.Identifier(Tree.randomId(), Space.EMPTY, Markers.EMPTY, Collections.emptyList(), "class", null, null)),
                classType
        );

        // The "\n        " prefix places the call on its own line at an eight-space indent inside
        // main; the receiver is the SpringApplication identifier.
        J.MethodInvocation runInvocation = new J.MethodInvocation(
                Tree.randomId(),
                Space.format("\n        "),
                Markers.EMPTY,
                JRightPadded.build(new J.Identifier(Tree.randomId(), Space.EMPTY, Markers.EMPTY, Collections.emptyList(), "SpringApplication", springApplicationType, null)),
                null,
                new J.Identifier(Tree.randomId(), Space.EMPTY, Markers.EMPTY, Collections.emptyList(), "run", null, null),
                JContainer.build(Arrays.asList(
                        JRightPadded.build(applicationDotClass),
                        JRightPadded.build(new J.Identifier(Tree.randomId(), Space.SINGLE_SPACE, Markers.EMPTY, Collections.emptyList(), "args", stringArrayType, argsVariableType))
                )),
                runMethodType
        );

        // The closing-brace space "\n    " puts main's closing brace at a four-space indent.
        J.Block mainBody = new J.Block(
                Tree.randomId(), Space.SINGLE_SPACE, Markers.EMPTY, JRightPadded.build(false),
                Collections.singletonList(JRightPadded.build(runInvocation)),
                Space.format("\n    ")
        );

        // The prefix leaves a blank line after the class's opening brace and indents main by four
        // spaces.
        J.MethodDeclaration mainMethod = new J.MethodDeclaration(
                Tree.randomId(),
                Space.format("\n\n    "),
                Markers.EMPTY,
                Collections.emptyList(),
                Arrays.asList(mainPublic, mainStatic),
                null,
                voidType,
                mainName,
                JContainer.build(Collections.singletonList(JRightPadded.build((Statement) argsParam))),
                null,
                mainBody,
                null,
                mainMethodType
        );

        // --- Class body ---
        J.Block classBody = new J.Block(
                Tree.randomId(), Space.SINGLE_SPACE, Markers.EMPTY, JRightPadded.build(false),
                Collections.singletonList(JRightPadded.build(mainMethod)),
                Space.format("\n\n")
        );

        // --- Extends clause (empty for plain Spring Boot app, SpringBootServletInitializer for war) ---
        JavaType.FullyQualified servletInitializerType = JavaType.ShallowClass.build("org.springframework.boot.web.servlet.support.SpringBootServletInitializer");
        // Only war modules get an extends clause; otherwise the class has none, matching the
        // generated text.
        JLeftPadded<TypeTree> extendings = isWar
                ? new JLeftPadded<>(Space.SINGLE_SPACE, new J.Identifier(Tree.randomId(), Space.SINGLE_SPACE, Markers.EMPTY, Collections.emptyList(), "SpringBootServletInitializer", servletInitializerType, null), Markers.EMPTY)
                : null;

        // --- Class declaration ---
        J.ClassDeclaration classDecl = new J.ClassDeclaration(
                Tree.randomId(),
                Space.EMPTY,
                Markers.EMPTY,
                Collections.singletonList(springBootApp),
                Collections.singletonList(publicModifier),
                new J.ClassDeclaration.Kind(
                        Tree.randomId(),
                        Space.SINGLE_SPACE,
                        Markers.EMPTY,
                        Collections.emptyList(),
                        J.ClassDeclaration.Kind.Type.Class
                ),
                new J.Identifier(Tree.randomId(), Space.SINGLE_SPACE, Markers.EMPTY, Collections.emptyList(), "Application", applicationType, null),
                null,
                null,
                extendings,
                null,
                null,
                classBody,
                applicationType
        );

        // Assembles the package, imports and class into a compilation unit at the computed path,
        // ending with a trailing newline.
        return new J.CompilationUnit(
                Tree.randomId(),
                Space.EMPTY,
                Markers.EMPTY,
                path,
                null,
                null,
                false,
                null,
                JRightPadded.build(packageDecl),
                imports,
                Collections.singletonList(classDecl),
                Space.format("\n")
        );
    }

    /**
     * Helper to build a FieldAccess expression tree from a dotted name like "a.b.c".
     */
    private static Expression buildFieldAccess(String dottedName) {
        // Example: "org.springframework.boot.SpringApplication" folds left into
        // FieldAccess(FieldAccess(FieldAccess(org, springframework), boot), SpringApplication). A
        // name without dots, such as "app", returns a bare Identifier.
        String[] parts = dottedName.split("\\.");
        Expression result = new J.Identifier(Tree.randomId(), Space.EMPTY, Markers.EMPTY, Collections.emptyList(), parts[0], null, null);
        for (int i = 1; i < parts.length; i++) {
            result = new J.FieldAccess(
                    Tree.randomId(),
                    Space.EMPTY,
                    Markers.EMPTY,
                    result,
                    JLeftPadded.build(new J.Identifier(Tree.randomId(), Space.EMPTY, Markers.EMPTY, Collections.emptyList(), parts[i], null, null)),
                    null
            );
        }
        return result;
    }

    /**
     * The cast below needs a name with at least one dot, which every import passed here has. The
     * import is built as non-static and without an alias.
     */
    private static J.Import buildImport(String prefix, String fqn) {
        return new J.Import(
                Tree.randomId(),
                Space.format(prefix),
                Markers.EMPTY,
                JLeftPadded.build(false),
                (J.FieldAccess) buildFieldAccess(fqn).withPrefix(Space.SINGLE_SPACE),
                null
        );
    }
}
