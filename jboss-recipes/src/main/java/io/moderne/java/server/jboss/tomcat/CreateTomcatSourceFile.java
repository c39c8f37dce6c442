/*
 * Generates an embedded Tomcat launcher class, TomcatServer.java, in the configured package under
 * each project root collected by the inherited JBoss scan. The scanner delegates to the base
 * scanner first and also records every existing file whose last path name is TomcatServer.java.
 * generate then builds one root-relative target path per project and skips roots where that exact
 * path already exists. For the rest, it parses templated source with the options filled in into
 * the new file.
 */
package io.moderne.java.server.jboss.tomcat;

import io.moderne.java.server.jboss.AbstractJBossRelativeRecipe;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;

/**
 * Creates a TomcatServer.java source file for running Tomcat in embedded mode.
 * <p>
 * The generated file is placed at src/main/java/{package}/TomcatServer.java.
 * <p>
 * The recipe can be configured with custom context path and port.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class CreateTomcatSourceFile extends AbstractJBossRelativeRecipe {

    /**
     * Required; each dot becomes a directory, so com.example.tomcat yields
     * src/main/java/com/example/tomcat/TomcatServer.java.
     */
    @Option(displayName = "Package name",
            description = "The package name for the generated Java source files.",
            example = "com.example.tomcat")
    String packageName;

    /**
     * When absent, generate uses "/".
     */
    @Option(displayName = "Context path",
            description = "The context path for the Tomcat application.",
            example = "/myapp",
            required = false)
    @Nullable
    String contextPath;

    /**
     * When absent, generate uses 8080.
     */
    @Option(displayName = "Port",
            description = "The default port for the Tomcat server.",
            example = "8080",
            required = false)
    @Nullable
    Integer port;

    String displayName = "Create Tomcat server source file";

    String description = "Creates a `TomcatServer.java` source file for projects containing JBoss descriptor files.";

    /**
     * Returns the subclass so the casts in getScanner and generate succeed.
     */
    @Override
    public TomcatSourceFileAccumulator getInitialValue(ExecutionContext ctx) {
        return new TomcatSourceFileAccumulator();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(AbstractJBossRelativeRecipe.Accumulator acc) {
        TomcatSourceFileAccumulator tomcatAcc = (TomcatSourceFileAccumulator) acc;
        TreeVisitor<?, ExecutionContext> baseScanner = super.getScanner(acc);

        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public Tree visit(Tree tree, ExecutionContext ctx) {
                baseScanner.visit(tree, ctx);

                if (tree instanceof SourceFile) {
                    Path sourcePath = ((SourceFile) tree).getSourcePath();
                    // Path.endsWith compares whole names, so MyTomcatServer.java does not match
                    // but TomcatServer.java in any directory does.
                    if (sourcePath.endsWith("TomcatServer.java")) {
                        tomcatAcc.existingTomcatServerPaths.add(sourcePath);
                    }
                }
                return tree;
            }
        };
    }

    @Override
    public Collection<? extends SourceFile> generate(AbstractJBossRelativeRecipe.Accumulator acc, ExecutionContext ctx) {
        TomcatSourceFileAccumulator tomcatAcc = (TomcatSourceFileAccumulator) acc;
        Collection<SourceFile> generated = new ArrayList<>();
        // Loads the tomcat-embed-core-11 classpath from resources so the generated source is
        // type-attributed against the Tomcat API; one parser serves every root.
        JavaParser javaParser = JavaParser.fromJavaVersion().classpathFromResources(ctx, "tomcat-embed-core-11").build();

        String effectiveContextPath = contextPath != null ? contextPath : "/";
        int effectivePort = port != null ? port : 8080;

        // Build the file path based on package name
        String packagePath = packageName.replace('.', '/');
        String javaFilePath = "src/main/java/" + packagePath + "/TomcatServer.java";

        for (Path projectRoot : acc.projectRoots) {
            // A null root puts the file at the repository top. Only an existing file at exactly
            // this path blocks generation; a TomcatServer.java in another package does not.
            Path targetPath = projectRoot != null ?
                projectRoot.resolve(javaFilePath) :
                Paths.get(javaFilePath);

            // Skip if TomcatServer.java already exists
            if (tomcatAcc.existingTomcatServerPaths.contains(targetPath)) {
                continue;
            }

            // Resets the parser before each parse so state from the previous root's file does not
            // carry over.
            javaParser.reset();
            // The same template is used for every root; if parsing yields no file, nothing is
            // added for that root.
            javaParser.parse(ctx, TomcatConfiguration.tomcatServerJavaContent(
                        packageName, effectiveContextPath, effectivePort))
                    .findFirst()
                    .<SourceFile>map(sourceFile -> sourceFile.withSourcePath(targetPath))
                    .ifPresent(generated::add);
        }

        return generated;
    }

    /**
     * Extended accumulator that also tracks existing TomcatServer.java files.
     */
    static class TomcatSourceFileAccumulator extends AbstractJBossRelativeRecipe.Accumulator {
        Set<Path> existingTomcatServerPaths = new HashSet<>();
    }
}
