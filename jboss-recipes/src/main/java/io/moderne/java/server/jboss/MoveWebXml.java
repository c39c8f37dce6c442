package io.moderne.java.server.jboss;

import java.nio.file.Paths;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;

/**
 * Moves web.xml from src/main/webapp/WEB-INF/web.xml to src/main/resources/webapp/WEB-INF/web.xml.
 */
public class MoveWebXml extends Recipe {

    /**
     * Matched as a suffix of the whole source path, so a project in a subdirectory also matches.
     * Example: "app/src/main/webapp/WEB-INF/web.xml" becomes
     * "app/src/main/resources/webapp/WEB-INF/web.xml".
     */
    private static final String SOURCE_REL_PATH = "src/main/webapp/WEB-INF/web.xml";
    private static final String TARGET_REL_PATH = "src/main/resources/webapp/WEB-INF/web.xml";

    @Getter
    String displayName = "Move `web.xml` to resources";

    @Getter
    String description = "Moves `src/main/webapp/WEB-INF/web.xml` to `src/main/resources/web.xml`.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {

        // Overriding visit without calling super means child nodes are never visited. Only the
        // top-level source file is checked and, when it matches, replaced.
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (tree instanceof SourceFile) {
                    SourceFile sourceFile = (SourceFile) tree;
                    String currentPathString = sourceFile.getSourcePath().toString();

                    // Check if the current file path matches the source path suffix
                    if (currentPathString.endsWith(SOURCE_REL_PATH)) {
                        // Calculate the new path by replacing the source suffix with the target suffix.
                        // This inserts `resources/` after `src/main/`, keeping `webapp/WEB-INF/web.xml`
                        String targetPathString = currentPathString.replace(SOURCE_REL_PATH, TARGET_REL_PATH);

                        // Move the file by changing the SourcePath.
                        return sourceFile.withSourcePath(Paths.get(targetPathString));
                    }
                }
                // Non-source trees and files at other paths are returned unchanged.
                return tree;
            }
        };
    }
}
