/*
 * Migrates uses of the deprecated Docker buildpack API in three stages that run in a fixed order
 * over each file. The first stage renames DockerHostConfiguration to
 * DockerConnectionConfiguration.Host. The second adds a DockerLog argument wherever DockerApi is
 * constructed. The third turns Host factory calls and getters into the record-style constructor
 * and accessors. The rename must come first, because the later matchers name the Host type, which
 * appears in the code only after the rename. The second stage types its templates against a
 * bundled classpath, while the third uses an inline stub that declares Host as a record.
 */
package io.moderne.java.spring.boot4;

import java.util.Arrays;

import org.intellij.lang.annotations.Language;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.ChangeType;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;

public class ReplaceDeprecatedDockerApi extends Recipe {
    private static final String DOCKER_API_FQN = "org.springframework.boot.buildpack.platform.docker.DockerApi";
    private static final String DOCKER_LOG_FQN = "org.springframework.boot.buildpack.platform.docker.DockerLog";
    private static final String DOCKER_HOST_CONFIG_FQN =
            "org.springframework.boot.buildpack.platform.docker.configuration" +
                    ".DockerConfiguration.DockerHostConfiguration";

    private static final String DOCKER_CONNECTION_CONFIG_FQN =
            "org.springframework.boot.buildpack.platform.docker.configuration" +
                    ".DockerConnectionConfiguration";

    private static final String DOCKER_CONNECTION_CONFIG_HOST_FQN =
            "org.springframework.boot.buildpack.platform.docker.configuration" +
                    ".DockerConnectionConfiguration.Host";

    /**
     * The placeholder receives the original Host argument, and every rewritten DockerApi gets a
     * log that writes to standard output.
     */
    private static final String DOCKER_API_TEMPLATE = "new DockerApi(#{any()}, DockerLog.toSystemOut())";
    private static final String HOST_ONE_ARG_TEMPLATE = "new DockerConnectionConfiguration.Host(#{any(String)})";
    /**
     * Used both for the three-argument forAddress factory and for shortening longer Host
     * constructor calls.
     */
    private static final String HOST_THREE_ARG_TEMPLATE = "new DockerConnectionConfiguration.Host(#{any(String)}, #{any(boolean)}, #{any(String)})";

    /**
     * Minimal source compiled alongside the Host templates so that their constructor calls
     * type-check. It declares the three-component record constructor and a one-argument
     * constructor, matching the two template shapes.
     */
    @Language("java")
    private static final String DOCKER_CONNECTION_CONFIGURATION_STUB =
            """
            package org.springframework.boot.buildpack.platform.docker.configuration;
            public sealed interface DockerConnectionConfiguration{
                public static record Host(String address, boolean secure, String certificatePath) implements DockerConnectionConfiguration {
                    public Host(String address){}
                }
            }""";

    private static final MethodMatcher DOCKER_API_CTOR =
            new MethodMatcher(DOCKER_API_FQN +
                    " <constructor>(org.springframework.boot.buildpack.platform.docker.configuration" +
                    ".DockerConnectionConfiguration.Host)");

    /**
     * Matches explicit super(...) calls in constructors of DockerApi subclasses, which the tree
     * models as method invocations named super.
     */
    private static final MethodMatcher DOCKER_API_SUPER =
            new MethodMatcher(DOCKER_API_FQN +
                    " super(org.springframework.boot.buildpack.platform.docker.configuration" +
                    ".DockerConnectionConfiguration.Host)");

    private static final MethodMatcher FOR_ADDRESS_ONE_ARG =
            new MethodMatcher("org.springframework.boot.buildpack.platform.docker" +
                    ".configuration.DockerConnectionConfiguration.Host forAddress(String)");
    private static final MethodMatcher FOR_ADDRESS_THREE_ARGS =
            new MethodMatcher("org.springframework.boot.buildpack.platform.docker" +
                    ".configuration.DockerConnectionConfiguration.Host forAddress(String, boolean, String)");

    /**
     * The trailing .. matches any constructor whose first parameter is a String; the argument
     * count is checked where the matcher is used.
     */
    private static final MethodMatcher DOCKER_HOST_CONFIG_CTOR =
            new MethodMatcher(DOCKER_CONNECTION_CONFIG_HOST_FQN +
                    " <constructor>(String, ..)");
    private static final MethodMatcher DCC_HOST_THREE_ARG_CTOR =
            new MethodMatcher(DOCKER_CONNECTION_CONFIG_HOST_FQN +
                    " <constructor>(String, boolean, String)");
    /**
     * This getter and the two matched below are renamed to the record accessor names declared in
     * the stub.
     */
    private static final MethodMatcher GET_ADDRESS =
            new MethodMatcher(DOCKER_CONNECTION_CONFIG_HOST_FQN + " getAddress()");
    private static final MethodMatcher IS_SECURE =
            new MethodMatcher(DOCKER_CONNECTION_CONFIG_HOST_FQN + " isSecure()");
    private static final MethodMatcher GET_CERTIFICATE_PATH =
            new MethodMatcher(DOCKER_CONNECTION_CONFIG_HOST_FQN + " getCertificatePath()");
    @Override
    public String getDisplayName() {
        return "Replace deprecated `DockerApi`";
    }

    @Override
    public String getDescription() {
        return "Replaces deprecated `DockerApi` constructors and configuration methods with their modern equivalents.";
    }


    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The whole pipeline is skipped for files that use neither the DockerApi type nor the old
        // host configuration type.
        return Preconditions.check(
                Preconditions.or(
                        new UsesType<>(DOCKER_API_FQN, false),
                        new UsesType<>(DOCKER_HOST_CONFIG_FQN, false)
                ),

                new TreeVisitor<Tree, ExecutionContext>() {
                    @Override
                    public Tree preVisit(Tree tree, ExecutionContext ctx) {
                        // The nested visitors walk the tree themselves, so this visitor stops
                        // after the first node instead of descending and running every stage again
                        // on each child.
                        stopAfterPreVisit();
                        // The rename is applied only when the root is a compilation unit; any
                        // other root goes straight to the rewriting stages.
                        if (tree instanceof J.CompilationUnit) {
                            // Nested types are written with $, and the true flag ignores the
                            // type's own definition. After this step, variables and calls typed as
                            // the old class carry the Host type that the later matchers look for.
                            tree = new ChangeType("org.springframework.boot.buildpack.platform.docker.configuration.DockerConfiguration$DockerHostConfiguration",
                                    "org.springframework.boot.buildpack.platform.docker.configuration.DockerConnectionConfiguration$Host", true)
                                    .getVisitor()
                                    .visit(tree, ctx);
                        }

                        // Each stage receives the previous stage's output and runs with the parent
                        // cursor, so it starts from the same tree position as this visitor.
                        tree = replaceDeprecatedDockerApi()
                                .visitNonNull(tree, ctx, getCursor().getParentOrThrow());

                        return replaceDeprecatedDockerConfiguration()
                                .visitNonNull(tree, ctx, getCursor().getParentOrThrow());
                    }
                }
        );
    }

    private TreeVisitor<?, ExecutionContext> replaceDeprecatedDockerApi() {
        // The precondition checks the tree after the rename, so this stage runs only where one of
        // the three calls it handles is present.
        return Preconditions.check(Preconditions.or(
                        new UsesMethod<>(DOCKER_API_FQN + " <constructor>(org.springframework.boot.buildpack.platform.docker.configuration.DockerConnectionConfiguration.Host)"),
                        new UsesMethod<>(DOCKER_CONNECTION_CONFIG_HOST_FQN + " <constructor>(String, boolean, String)"),
                        new UsesMethod<>(DOCKER_API_FQN + " super(org.springframework.boot.buildpack.platform.docker.configuration.DockerConnectionConfiguration.Host)")),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                        var nc = super.visitNewClass(newClass, ctx);

                        // new DockerApi(host) becomes new DockerApi(host,
                        // DockerLog.toSystemOut()). The import is requested without a reference
                        // check because the template always names DockerLog.
                        if (DOCKER_API_CTOR.matches(nc)) {
                            maybeAddImport(DOCKER_LOG_FQN, false);
                            return JavaTemplate.builder(DOCKER_API_TEMPLATE)
                                    .imports(DOCKER_API_FQN, DOCKER_LOG_FQN)
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "spring-boot-buildpack-platform-4"))
                                    .build()
                                    .apply(updateCursor(nc), nc.getCoordinates().replace(), nc.getArguments().get(0));
                        }

                        if (DCC_HOST_THREE_ARG_CTOR.matches(nc)) {
                            return nc.withArguments(Arrays.asList(nc.getArguments().get(0), nc.getArguments().get(1), nc.getArguments().get(2)));
                        }

                        return nc;
                    }

                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        var mi = super.visitMethodInvocation(method, ctx);
                        // getSimpleName yields super here, so the template produces super(host,
                        // DockerLog.toSystemOut()). The placeholder is typed with the fully
                        // qualified Host name so that the carried argument keeps its type.
                        if (DOCKER_API_SUPER.matches(mi)) {
                            maybeAddImport(DOCKER_LOG_FQN);
                            return JavaTemplate.builder(String.format("%s(#{any(%s)}, DockerLog.toSystemOut())",
                                            mi.getSimpleName(),
                                            DOCKER_CONNECTION_CONFIG_HOST_FQN))
                                    .imports(DOCKER_CONNECTION_CONFIG_HOST_FQN, DOCKER_LOG_FQN)
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "spring-boot-buildpack-platform-4"))
                                    .build()
                                    .apply(updateCursor(mi), mi.getCoordinates().replace(), mi.getArguments().get(0));
                        }
                        return mi;
                    }
                }
        );
    }

    private TreeVisitor<?, ExecutionContext> replaceDeprecatedDockerConfiguration() {
        // Runs only where the Host type is in use, which includes code the first stage has just
        // renamed.
        return Preconditions.check(new UsesType<>(DOCKER_CONNECTION_CONFIG_HOST_FQN, false),
                new JavaVisitor<ExecutionContext>() {

                    @Override
                    public J visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                        var nc = (J.NewClass) super.visitNewClass(newClass, ctx);

                        // A Host constructor call with four or more arguments is cut to three by
                        // keeping the first, third and fourth: new Host(a, b, c, d) becomes new
                        // Host(a, c, d). Calls with one to three arguments pass through unchanged.
                        if (DOCKER_HOST_CONFIG_CTOR.matches(nc) && nc.getArguments().size() > 3) {
                            maybeAddImport(DOCKER_CONNECTION_CONFIG_FQN);
                            return JavaTemplate.builder(HOST_THREE_ARG_TEMPLATE)
                                    .imports(DOCKER_CONNECTION_CONFIG_FQN)
                                    .javaParser(JavaParser.fromJavaVersion()
                                            .dependsOn(DOCKER_CONNECTION_CONFIGURATION_STUB))
                                    .build()
                                    .apply(getCursor(), nc.getCoordinates().replace(),
                                            nc.getArguments().get(0),
                                            nc.getArguments().get(2),
                                            nc.getArguments().get(3)
                                    );
                        }

                        return nc;
                    }

                    @Override
                    public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        var mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);

                        // Host.forAddress(addr) becomes new
                        // DockerConnectionConfiguration.Host(addr). The outer
                        // DockerConnectionConfiguration import is added because the template names
                        // Host through that type.
                        if (FOR_ADDRESS_ONE_ARG.matches(mi)) {
                            maybeAddImport(DOCKER_CONNECTION_CONFIG_FQN);
                            return JavaTemplate.builder(HOST_ONE_ARG_TEMPLATE)
                                    .imports(DOCKER_CONNECTION_CONFIG_FQN)
                                    .javaParser(JavaParser.fromJavaVersion()
                                            .dependsOn(DOCKER_CONNECTION_CONFIGURATION_STUB))
                                    .build()
                                    .apply(getCursor(), mi.getCoordinates().replace(),
                                            mi.getArguments().get(0)
                                    );
                        }

                        // Host.forAddress(addr, secure, cert) becomes new
                        // DockerConnectionConfiguration.Host(addr, secure, cert), keeping the
                        // arguments in order.
                        if (FOR_ADDRESS_THREE_ARGS.matches(mi)) {
                            maybeAddImport(DOCKER_CONNECTION_CONFIG_FQN);
                            return JavaTemplate.builder(HOST_THREE_ARG_TEMPLATE)
                                    .imports(DOCKER_CONNECTION_CONFIG_FQN)
                                    .javaParser(JavaParser.fromJavaVersion()
                                            .dependsOn(DOCKER_CONNECTION_CONFIGURATION_STUB))
                                    .build()
                                    .apply(getCursor(), mi.getCoordinates().replace(),
                                            mi.getArguments().get(0),
                                            mi.getArguments().get(1),
                                            mi.getArguments().get(2)
                                    );
                        }

                        // Only the name changes and the receiver and empty argument list are kept,
                        // so host.getAddress() becomes host.address().
                        if (GET_ADDRESS.matches(mi)) {
                            return mi.withName(mi.getName().withSimpleName("address"));
                        }

                        if (IS_SECURE.matches(mi)) {
                            return mi.withName(mi.getName().withSimpleName("secure"));
                        }

                        if (GET_CERTIFICATE_PATH.matches(mi)) {
                            return mi.withName(mi.getName().withSimpleName("certificatePath"));
                        }

                        return mi;
                    }

                }
        );
    }
}
