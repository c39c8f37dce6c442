/*
 * Scans every source file for JBoss descriptors and records the project root of each one in a
 * shared accumulator, for subclasses to act on relative to those roots. The scanner only reads
 * paths and returns every tree unchanged.
 */
package io.moderne.java.server.jboss;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;

@EqualsAndHashCode(callSuper = false)
public abstract class AbstractJBossRelativeRecipe extends ScanningRecipe<AbstractJBossRelativeRecipe.Accumulator> {
    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        return new Accumulator();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public Tree visit(Tree tree, ExecutionContext ctx) {
                if (tree instanceof SourceFile) {
                    SourceFile sourceFile = (SourceFile) tree;
                    Path sourcePath = sourceFile.getSourcePath();
                    if (IsJBossDescriptor.matches(sourcePath)) {
                        Path projectRoot = getProjectRoot(sourcePath);
                        acc.projectRoots.add(projectRoot);
                    }
                }
                return tree;
            }
        };
    }

    /**
     * Keeps the segments before the three that precede the first WEB-INF segment. For
     * app/src/main/webapp/WEB-INF/jboss-web.xml, WEB-INF sits at index 4, so the end index is 1
     * and the root is app. A descriptor at src/main/webapp/WEB-INF gives end index 0 and returns
     * null.
     */
    protected @Nullable Path getProjectRoot(Path descriptorPath) {
        for (int i = 0; i < descriptorPath.getNameCount(); i++) {
            if ("WEB-INF".equals(descriptorPath.getName(i).toString())) {
                int projectRootEndIndex = i - 3;
                if (projectRootEndIndex > 0) {
                    return descriptorPath.subpath(0, projectRootEndIndex);
                }
                return null;
            }
        }
        return null;
    }

    public static class Accumulator {
        /**
         * Can hold null, because getProjectRoot returns null when the root cannot be derived.
         */
        public Set<@Nullable Path> projectRoots = new HashSet<>();
    }
}
