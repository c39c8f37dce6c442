/*
 * Flags every source file that belongs to a project showing any sign of Spring Boot. The scanning
 * pass checks each source file for a Spring Boot type or a resolved Spring Boot dependency in its
 * Maven or Gradle marker. On a hit, it stores that file's JavaProject marker in the shared
 * accumulator set. The editing pass then adds a search-result marker to each file whose
 * JavaProject is in the set. So one hit, even in a build file, marks every file of that project,
 * while files without a JavaProject marker are never marked.
 */
package io.moderne.java.spring.boot;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.gradle.marker.GradleDependencyConfiguration;
import org.openrewrite.gradle.marker.GradleProject;
import org.openrewrite.java.marker.JavaProject;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.marker.SearchResult;
import org.openrewrite.maven.tree.MavenResolutionResult;
import org.openrewrite.maven.tree.ResolvedDependency;

/**
 * Marks projects that appear to be Spring Boot projects.
 */
public class IsLikelySpringBoot extends ScanningRecipe<IsLikelySpringBoot.Accumulator> {
    /**
     * Used both as a type-name prefix for the usage search and as an exact group id for dependency
     * checks.
     */
    private static final String SPRING_BOOT_GROUP = "org.springframework.boot";

    @Getter
    final String displayName = "Is likely a Spring Boot project";
    @Getter
    final String description = "Marks the project if it's likely a Spring Boot project.";

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        return new Accumulator();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                assert tree != null;
                if (tree instanceof SourceFile && isSpringBoot((SourceFile) tree, ctx)) {
                    // Only the JavaProject marker is recorded. A matching file without one adds
                    // nothing and leaves other files unmarked.
                    tree.getMarkers().findFirst(JavaProject.class).ifPresent(acc.getSpringBootProjects()::add);
                }
                return tree;
            }
        };
    }

    /**
     * Tries three checks in order and returns at the first hit. They are type usage in the source,
     * then Maven resolved dependencies across all scopes, then Gradle resolved dependencies across
     * all configurations.
     */
    private static boolean isSpringBoot(SourceFile sourceFile, ExecutionContext ctx) {
        // A source that uses a Spring Boot type
        if (new UsesType<>(SPRING_BOOT_GROUP + "..*", true).visit(sourceFile, ctx) != sourceFile) {
            return true;
        }
        // A Maven build that resolves a Spring Boot dependency
        if (sourceFile.getMarkers().findFirst(MavenResolutionResult.class)
                .map(mrr -> mrr.getDependencies().values().stream()
                        .flatMap(List::stream)
                        .anyMatch(IsLikelySpringBoot::isSpringBootDependency))
                .orElse(false)) {
            return true;
        }
        // A Gradle build that resolves a Spring Boot dependency
        return sourceFile.getMarkers().findFirst(GradleProject.class)
                .map(gp -> gp.getConfigurations().stream()
                        .map(GradleDependencyConfiguration::getResolved)
                        .flatMap(List::stream)
                        .anyMatch(IsLikelySpringBoot::isSpringBootDependency))
                .orElse(false);
    }

    /**
     * The group id must match exactly, so an artifact in a group such as
     * org.springframework.boot.experimental would not count.
     */
    private static boolean isSpringBootDependency(ResolvedDependency dependency) {
        return SPRING_BOOT_GROUP.equals(dependency.getGroupId());
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                assert tree != null;
                // A file whose project was recorded comes back wrapped with a search result. Any
                // other file comes back unchanged. The lookup relies on JavaProject equality in
                // the HashSet.
                return tree.getMarkers()
                        .findFirst(JavaProject.class)
                        .filter(acc.getSpringBootProjects()::contains)
                        .map(jp -> SearchResult.found(tree, "Project is likely a Spring Boot project"))
                        .orElse(tree);
            }
        };
    }

    @Value
    public static class Accumulator {
        /**
         * Filled during scanning and read during editing. The set keeps each project once, however
         * many of its files match.
         */
        Set<JavaProject> springBootProjects = new HashSet<>();
    }
}
