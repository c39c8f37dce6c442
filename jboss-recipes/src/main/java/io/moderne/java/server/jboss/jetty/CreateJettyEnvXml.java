/*
 * Generates a jetty-env.xml that sets the Jetty context path for each project root collected by
 * the base recipe's scanner, unless that project already has a Jetty descriptor. Scanning runs
 * first: every source file passes through the inherited scanner. When IsJettyDescriptor matches
 * the file's path, the project root derived from that path is stored in the accumulator. generate
 * then walks the collected roots, skips the recorded ones, and parses the templated XML into a new
 * source file placed under each remaining root.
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
import org.openrewrite.xml.XmlParser;

/**
 * Creates a jetty-env.xml file at src/main/resources/webapp/WEB-INF/jetty-env.xml relative to each project
 * that contains one or more JBoss descriptor files
 */
@RequiredArgsConstructor
@Data
public final class CreateJettyEnvXml extends AbstractJBossRelativeRecipe {

    private static final String JETTY_ENV_XML_PATH = "src/main/resources/webapp/WEB-INF/jetty-env.xml";

    @Option(displayName = "Context path",
            description = "The context path for the Jetty application.",
            example = "/myapp",
            required = false)
    private final @Nullable String contextPath;

    private final String displayName = "Create Jetty environment XML";
    private final String description = "Creates a `jetty-env.xml` file for projects containing JBoss descriptor files.";

    /**
     * Returns the subclass so the casts in getScanner and generate, which receive this same
     * accumulator, succeed.
     */
    @Override
    public JettyEnvAccumulator getInitialValue(ExecutionContext ctx) {
        return new JettyEnvAccumulator();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        JettyEnvAccumulator jettyAcc = (JettyEnvAccumulator) acc;
        TreeVisitor<?, ExecutionContext> baseScanner = super.getScanner(acc);

        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public Tree visit(Tree tree, ExecutionContext ctx) {
                // First run the base scanner to collect project roots
                baseScanner.visit(tree, ctx);

                if (tree instanceof SourceFile) {
                    SourceFile sourceFile = (SourceFile) tree;
                    Path sourcePath = sourceFile.getSourcePath();
                    if (IsJettyDescriptor.matches(sourcePath)) {
                        Path projectRoot = getProjectRootFromResourcesPath(sourcePath);
                        jettyAcc.existingJettyEnvRoots.add(projectRoot);
                    }
                }
                return tree;
            }
        };
    }

    /**
     * Extract the project root from a path like {@code projectRoot/src/main/resources/webapp/WEB-INF/jboss-web.xml}.
     */
    private static @Nullable Path getProjectRootFromResourcesPath(Path descriptorPath) {
        for (int i = 0; i < descriptorPath.getNameCount(); i++) {
            if ("WEB-INF".equals(descriptorPath.getName(i).toString())) {
                // Example: app/src/main/resources/webapp/WEB-INF/jetty-env.xml has WEB-INF at
                // index 5, giving subpath(0, 1) = app. The four names in between are only counted,
                // not checked.
                int projectRootEndIndex = i - 4; // Going up from WEB-INF: webapp, resources, main, src
                if (projectRootEndIndex > 0) {
                    return descriptorPath.subpath(0, projectRootEndIndex);
                }
                // Null stands for the repository root, when WEB-INF sits at index 4 or lower.
                // HashSet accepts null, so a root-level descriptor still matches a null project
                // root in generate.
                return null;
            }
        }
        // A path with no WEB-INF element also returns null, which generate treats the same as the
        // repository root.
        return null;
    }

    @Override
    public Collection<? extends SourceFile> generate(AbstractJBossRelativeRecipe.Accumulator acc, ExecutionContext ctx) {
        JettyEnvAccumulator jettyAcc = (JettyEnvAccumulator) acc;
        Collection<SourceFile> generated = new ArrayList<>();
        XmlParser xmlParser = new XmlParser();

        for (Path projectRoot : acc.projectRoots) {
            // The skip is per project: any path IsJettyDescriptor matched under this root
            // suppresses generation, whatever that file's name.
            if (jettyAcc.existingJettyEnvRoots.contains(projectRoot)) {
                continue;
            }

            Path targetPath = projectRoot != null
                    ? projectRoot.resolve(JETTY_ENV_XML_PATH)
                    : Paths.get(JETTY_ENV_XML_PATH);

            // Without the option the context path defaults to /.
            String effectiveContextPath = contextPath != null ? contextPath : "/";
            // If parsing yields no source file, nothing is added for this root. The one parser
            // instance is reused across all roots.
            xmlParser.parse(ctx, JettyConfiguration.jettyEnvXmlContent(effectiveContextPath))
                    .findFirst()
                    .<SourceFile>map(sourceFile -> sourceFile.withSourcePath(targetPath))
                    .ifPresent(generated::add);
        }
        return generated;
    }

    static class JettyEnvAccumulator extends Accumulator {
        Set<Path> existingJettyEnvRoots = new HashSet<>();
    }
}
