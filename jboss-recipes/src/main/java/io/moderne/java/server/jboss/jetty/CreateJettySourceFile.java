/*
 * Generates a runnable Jetty 12 launcher class, JettyServer.java, in the configured package for
 * each project root the base scanner collects. The scanner first delegates to the inherited
 * scanner, then records the exact path of every existing file named JettyServer.java. generate
 * builds one Java parser with Jetty libraries on its classpath. It fills the JettyConfiguration
 * template with the package, context path and port, and emits a parsed copy under each root whose
 * target path was not recorded.
 */
package io.moderne.java.server.jboss.jetty;

import io.moderne.java.server.jboss.AbstractJBossRelativeRecipe;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;

/**
 * Creates a JettyServer.java file in the specified package for each project
 * that contains one or more JBoss descriptor files.
 * <p>
 * The file is created at src/main/java/{package-path}/JettyServer.java relative to each project root.
 */
@RequiredArgsConstructor
@Data
public final class CreateJettySourceFile extends AbstractJBossRelativeRecipe {

    /**
     * Required option and non-null under the package's null-marking. generate calls replace on it
     * to build the directory path.
     */
    @Option(displayName = "Package name",
            description = "The package name for the generated Java source files.",
            example = "com.example.jetty")
    private final String packageName;

    @Option(displayName = "Context path",
            description = "The context path for the Jetty application.",
            example = "/myapp",
            required = false)
    private final @Nullable String contextPath;

    /**
     * Boxed so it can be absent; null falls back to 8080 in generate.
     */
    @Option(displayName = "Port",
            description = "The default port for the Jetty server.",
            example = "8080",
            required = false)
    private final @Nullable Integer port;

    private final String displayName = "Create Jetty server source file";
    private final String description = "Creates a `JettyServer.java` source file for projects containing JBoss descriptor files.";

    @Override
    public JettySourceFileAccumulator getInitialValue(ExecutionContext ctx) {
        return new JettySourceFileAccumulator();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        JettySourceFileAccumulator jettyAcc = (JettySourceFileAccumulator) acc;
        TreeVisitor<?, ExecutionContext> baseScanner = super.getScanner(acc);

        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public Tree visit(Tree tree, ExecutionContext ctx) {
                // First run the base scanner to collect project roots
                baseScanner.visit(tree, ctx);

                if (tree instanceof SourceFile) {
                    SourceFile sourceFile = (SourceFile) tree;
                    Path sourcePath = sourceFile.getSourcePath();
                    // Path.endsWith compares whole name elements, so only a file named exactly
                    // JettyServer.java is recorded, not one named MyJettyServer.java.
                    if (sourcePath.endsWith("JettyServer.java")) {
                        jettyAcc.existingJettyServerPaths.add(sourcePath);
                    }
                }

                return tree;
            }
        };
    }

    @Override
    public Collection<? extends SourceFile> generate(AbstractJBossRelativeRecipe.Accumulator acc, ExecutionContext ctx) {
        JettySourceFileAccumulator jettyAcc = (JettySourceFileAccumulator) acc;
        Collection<SourceFile> generated = new ArrayList<>();

        // The Jetty jars come from classpath resources so the Jetty types the generated class
        // imports can be resolved while parsing.
        JavaParser javaParser = JavaParser.fromJavaVersion()
                .classpathFromResources(ctx,
                        "jetty-server-12",
                        "jetty-ee10-webapp-12",
                        "jetty-xml-12",
                        "jetty-util-12",
                        "jetty-http-12",
                        "jetty-io-12",
                        "jetty-session-12",
                        "jetty-security-12",
                        "jetty-ee-webapp-12",
                        "jetty-ee10-servlet-12"
                ).build();


        String effectiveContextPath = contextPath != null ? contextPath : "/";
        int effectivePort = port != null ? port : 8080;
        // Example: com.example.jetty becomes src/main/java/com/example/jetty/JettyServer.java,
        // later resolved against each project root.
        String packagePath = packageName.replace('.', '/');
        String javaFilePath = "src/main/java/" + packagePath + "/JettyServer.java";

        for (Path projectRoot : acc.projectRoots) {
            Path targetPath = projectRoot != null
                    ? projectRoot.resolve(javaFilePath)
                    : Paths.get(javaFilePath);

            // Matching is by exact path, so a JettyServer.java in another package does not stop
            // generation here. This differs from the per-project skip in CreateJettyEnvXml.
            if (jettyAcc.existingJettyServerPaths.contains(targetPath)) {
                continue;
            }

            // Resets the shared parser before each parse, since one instance serves every root.
            javaParser.reset();
            javaParser.parse(ctx,
                            JettyConfiguration.jettyServerJavaContent(packageName, effectiveContextPath, effectivePort))
                    .findFirst()
                    .<SourceFile>map(sourceFile -> sourceFile.withSourcePath(targetPath))
                    .ifPresent(generated::add);
        }
        return generated;
    }


    static class JettySourceFileAccumulator extends Accumulator {
        Set<Path> existingJettyServerPaths = new HashSet<>();
    }
}
