/*
 * Adds a default Tomcat context.xml under each project root found by the inherited JBoss scan,
 * unless that project already has one. The scanner wraps the base scanner, so the inherited
 * accumulator fills first, and then records the project root of every existing
 * META-INF/context.xml. generate runs after scanning and walks the inherited project roots. It
 * skips any root in the set of existing roots and parses the template XML into a new source file
 * at the root-relative path.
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
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.xml.XmlParser;

/**
 * Creates a context.xml file at src/main/resources/webapp/META-INF/context.xml
 * for projects that contain JBoss descriptor files and don't already have one.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class CreateTomcatContextXml extends AbstractJBossRelativeRecipe {
    /**
     * Resolved against each project root; a null root places the file at the repository top.
     */
    private static final String CONTEXT_XML_PATH = "src/main/resources/webapp/META-INF/context.xml";

    String displayName = "Create Tomcat context XML";

    String description = "Creates a `context.xml` file for projects containing JBoss descriptor files.";

    /**
     * Returns the subclass so the casts in getScanner and generate succeed; a plain base-class
     * accumulator would fail them.
     */
    @Override
    public TomcatContextAccumulator getInitialValue(ExecutionContext ctx) {
        return new TomcatContextAccumulator();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(AbstractJBossRelativeRecipe.Accumulator acc) {
        TomcatContextAccumulator tomcatAcc = (TomcatContextAccumulator) acc;
        // Kept so the inherited collection of project roots still happens on every tree.
        TreeVisitor<?, ExecutionContext> baseScanner = super.getScanner(acc);

        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public Tree visit(Tree tree, ExecutionContext ctx) {
                // Call the parent scanner first
                baseScanner.visit(tree, ctx);

                if (tree instanceof SourceFile) {
                    Path sourcePath = ((SourceFile) tree).getSourcePath();

                    if (IsTomcatDescriptor.matches(sourcePath)) {
                        // May be null for a descriptor whose META-INF sits at or near the
                        // repository top, which then matches a null project root.
                        Path projectRoot = getProjectRootFromResourcesPath(sourcePath);
                        tomcatAcc.existingTomcatContextRoots.add(projectRoot);
                    }
                }
                return tree;
            }
        };
    }

    /**
     * Get the project root from a descriptor path in resources.
     * For example: maven-project/src/main/resources/webapp/META-INF/context.xml -> maven-project
     */
    private static @Nullable Path getProjectRootFromResourcesPath(Path descriptorPath) {
        for (int i = 0; i < descriptorPath.getNameCount(); i++) {
            if ("META-INF".equals(descriptorPath.getName(i).toString())) {
                // The project root ends before src/main/resources/webapp, the 4 names preceding META-INF
                int projectRootEndIndex = i - 4;
                // The four preceding names are not checked. For example,
                // maven-project/src/main/resources/webapp/META-INF/context.xml has META-INF at
                // index 5, so subpath(0,1) is maven-project, while
                // src/main/resources/webapp/META-INF/context.xml gives 0 and returns null.
                if (projectRootEndIndex > 0) {
                    return descriptorPath.subpath(0, projectRootEndIndex);
                }
                break;
            }
        }
        return null;
    }

    @Override
    public Collection<? extends SourceFile> generate(AbstractJBossRelativeRecipe.Accumulator acc, ExecutionContext ctx) {
        TomcatContextAccumulator tomcatAcc = (TomcatContextAccumulator) acc;
        Collection<SourceFile> generated = new ArrayList<>();
        XmlParser xmlParser = new XmlParser();

        // Roots come from the inherited accumulator; a parse that yields no file adds nothing for
        // that root.
        for (Path projectRoot : acc.projectRoots) {
            // Skip if context.xml already exists for this project
            if (tomcatAcc.existingTomcatContextRoots.contains(projectRoot)) {
                continue;
            }

            // Create relative path for the new file
            Path targetPath = projectRoot != null ?
                projectRoot.resolve(CONTEXT_XML_PATH) :
                Paths.get(CONTEXT_XML_PATH);

            xmlParser.parse(ctx, TomcatConfiguration.tomcatContextXmlContent())
                    .findFirst()
                    .<SourceFile>map(sourceFile -> sourceFile.withSourcePath(targetPath))
                    .ifPresent(generated::add);
        }

        return generated;
    }

    /**
     * Extended accumulator that also tracks existing Tomcat context descriptors.
     */
    static class TomcatContextAccumulator extends AbstractJBossRelativeRecipe.Accumulator {
        Set<Path> existingTomcatContextRoots = new HashSet<>();
    }
}
