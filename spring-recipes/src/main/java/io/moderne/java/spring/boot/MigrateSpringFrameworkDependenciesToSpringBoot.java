/*
 * Adds Spring Boot build support to Maven and Gradle Java projects that use Spring Framework but
 * not yet Spring Boot, picking a Boot release line from the resolved spring-core version. The scan
 * phase visits every source. For each JavaProject not already set up for Boot, it records the
 * matching Boot version in the shared Accumulator. The edit phase looks up each source's
 * JavaProject in that map. Maven builds get an imported spring-boot-dependencies BOM and then the
 * spring-boot-maven-plugin; Gradle builds get the Boot build plugin at that version. Projects
 * without an entry stay unchanged.
 */
package io.moderne.java.spring.boot;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.gradle.marker.GradleDependencyConfiguration;
import org.openrewrite.gradle.marker.GradleProject;
import org.openrewrite.gradle.plugins.AddBuildPlugin;
import org.openrewrite.java.marker.JavaProject;
import org.openrewrite.maven.AddManagedDependency;
import org.openrewrite.maven.AddPlugin;
import org.openrewrite.maven.tree.MavenResolutionResult;
import org.openrewrite.maven.tree.ResolvedDependency;
import org.openrewrite.semver.XRange;

public class MigrateSpringFrameworkDependenciesToSpringBoot extends ScanningRecipe<MigrateSpringFrameworkDependenciesToSpringBoot.Accumulator> {

    @Getter
    final String displayName = "Migrate Spring Framework dependencies to Spring Boot";

    @Getter
    final String description = "Migrate Spring Framework dependencies to Spring Boot.";

    /**
     * Holds the Boot version pattern, such as "2.7.x", chosen for one project during scanning.
     */
    @RequiredArgsConstructor
    private static class SpringBootProjectData {
        private final String springBootVersion;
    }

    /**
     * Maps each Spring Framework minor line to a Boot line; the ranges do not overlap, so at most
     * one key matches a version and HashMap iteration order does not change the lookup. Example:
     * Framework 5.2.x maps to Boot 2.3.x.
     */
    private static final Map<XRange, String> SPRING_FRAMEWORK_TO_SPRING_BOOT;
    static {
        Map<XRange, String> map = new HashMap<>();
        map.put(asXRange("5.0.x"), "2.0.x");
        map.put(asXRange("5.1.x"), "2.1.x");
        map.put(asXRange("5.2.x"), "2.3.x");
        map.put(asXRange("5.3.x"), "2.7.x");
        map.put(asXRange("6.0.x"), "3.1.x");
        map.put(asXRange("6.1.x"), "3.3.x");
        map.put(asXRange("6.2.x"), "3.5.x");
        map.put(asXRange("7.0.x"), "4.0.x");
        SPRING_FRAMEWORK_TO_SPRING_BOOT = Collections.unmodifiableMap(map);
    }

    public static class Accumulator {
        /**
         * Keyed by JavaProject so that every source of the same project shares one entry between
         * scanning and editing; only projects with a matched Boot version get a key.
         */
        private final Map<JavaProject, SpringBootProjectData> springFrameworkToSpringBoot = new HashMap<>();
    }

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        return new Accumulator();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (tree != null) {
                    // Both finders run on each tree, and each acts only when its build marker is
                    // present together with a JavaProject marker.
                    findSpringBootVersionPerMavenJavaProject(tree, acc);
                    findSpringBootVersionPerGradleJavaProject(tree, acc);
                }
                return tree;
            }
        };
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (tree != null) {
                    // Maven is checked first, so a tree carrying both build markers is migrated
                    // only as Maven.
                    if (tree.getMarkers().findFirst(MavenResolutionResult.class).isPresent()) {
                        return maybeMigrateMavenProjectToSpringBoot(tree, ctx, acc);
                    } else if (tree.getMarkers().findFirst(GradleProject.class).isPresent()) {
                        return maybeMigrateGradleProjectToSpringBoot(tree, ctx, acc);
                    }
                }
                return tree;
            }
        };
    }

    private void findSpringBootVersionPerMavenJavaProject(Tree tree, Accumulator acc) {
        Optional<MavenResolutionResult> maybeMrr = tree.getMarkers().findFirst(MavenResolutionResult.class);
        Optional<JavaProject> maybeJp = tree.getMarkers().findFirst(JavaProject.class);

        if (maybeMrr.isPresent() && maybeJp.isPresent()) {
            MavenResolutionResult mrr = maybeMrr.get();
            JavaProject jp = maybeJp.get();

            // A project that already imports the Boot BOM or depends on spring-boot is skipped, so
            // no second Boot setup is added.
            if (!hasSpringBootDependencyManagement(mrr) && !hasSpringBootDependency(mrr)) {
                // computeIfAbsent keeps the first entry per project, and since a mapping function
                // returning null stores nothing, a project whose spring-core is absent or outside
                // every range is tried again on later trees. Example: spring-core 5.3.20 matches
                // "5.3.x" and records "2.7.x".
                acc.springFrameworkToSpringBoot.computeIfAbsent(jp, key ->
                        mrr.findDependencies("org.springframework", "spring-core", null).stream()
                                .findFirst()
                                .map(ResolvedDependency::getVersion)
                                .flatMap(MigrateSpringFrameworkDependenciesToSpringBoot::findSpringBootVersion)
                                .map(SpringBootProjectData::new)
                                .orElse(null)
                );
            }
        }
    }

    private void findSpringBootVersionPerGradleJavaProject(Tree tree, Accumulator acc) {
        Optional<GradleProject> maybeGp = tree.getMarkers().findFirst(GradleProject.class);
        Optional<JavaProject> maybeJp = tree.getMarkers().findFirst(JavaProject.class);

        if (maybeJp.isPresent() && maybeGp.isPresent()) {
            GradleProject gp = maybeGp.get();
            JavaProject jp = maybeJp.get();

            // Only a plugin whose class name starts with the Boot package marks a Gradle project
            // as already migrated; Boot dependencies are not checked on this path, unlike the
            // Maven one.
            if(!hasSpringBootBuildPlugin(gp)) {
                // Takes the first spring-core found across all resolved configurations, so when
                // configurations resolve different versions the result follows configuration
                // order.
                acc.springFrameworkToSpringBoot.computeIfAbsent(jp, key ->
                        gp.getConfigurations().stream()
                                .map(GradleDependencyConfiguration::getResolved)
                                .flatMap(Collection::stream)
                                .filter(rd -> "org.springframework".equals(rd.getGroupId())
                                        && "spring-core".equals(rd.getArtifactId()))
                                .map(ResolvedDependency::getVersion)
                                .findFirst()
                                .flatMap(MigrateSpringFrameworkDependenciesToSpringBoot::findSpringBootVersion)
                                .map(SpringBootProjectData::new)
                                .orElse(null)
                );
            }
        }
    }

    private Tree maybeMigrateMavenProjectToSpringBoot(Tree tree, ExecutionContext ctx, Accumulator acc) {
        // A missing JavaProject marker or a project absent from the map gives an empty Optional,
        // and the tree is returned as is.
        return tree.getMarkers().findFirst(JavaProject.class)
                .map(acc.springFrameworkToSpringBoot::get)
                .<Tree>map(result -> {
                    // Add the Spring Boot dependency management to the pom
                    Tree visit = new AddManagedDependency(
                            "org.springframework.boot", "spring-boot-dependencies",
                            result.springBootVersion, "import", "pom", null, null, false, null, false)

                            .getVisitor().visit(tree, ctx);
                    return new AddPlugin("org.springframework.boot", "spring-boot-maven-plugin", null, null, null, null, "**/*.*").getVisitor().visit(visit, ctx);
                }).orElse(tree);
    }

    private Tree maybeMigrateGradleProjectToSpringBoot(Tree tree, ExecutionContext ctx, Accumulator acc) {
        return tree.getMarkers().findFirst(JavaProject.class)
                .map(acc.springFrameworkToSpringBoot::get)
                .<Tree>map(result -> new AddBuildPlugin("org.springframework.boot", result.springBootVersion, null, null, null).getVisitor().visit(tree, ctx)).orElse(tree);
    }

    /**
     * Matches the spring-boot-dependencies coordinates among the dependency management entries of
     * the requested POM.
     */
    private boolean hasSpringBootDependencyManagement(MavenResolutionResult mrr) {
        return mrr.getPom().getRequested().getDependencyManagement().stream()
                .anyMatch(md -> ("org.springframework.boot".equals(md.getGroupId()) && "spring-boot-dependencies".equals(md.getArtifactId())));
    }

    private boolean hasSpringBootDependency(MavenResolutionResult mrr) {
        return !mrr.findDependencies("org.springframework.boot", "spring-boot", null).isEmpty();
    }

    private boolean hasSpringBootBuildPlugin(GradleProject gp) {
        return gp.getPlugins().stream()
                .anyMatch(p -> p.getFullyQualifiedClassName().startsWith("org.springframework.boot"));
    }

    /**
     * Returns the Boot line whose Framework range accepts the version; a version outside every
     * range, such as 4.3.5, gives an empty result.
     */
    private static Optional<String> findSpringBootVersion(@Nullable String version) {
        return SPRING_FRAMEWORK_TO_SPRING_BOOT.entrySet().stream()
                .filter(e -> e.getKey().isValid(null, version))
                .findFirst()
                .map(Map.Entry::getValue);
    }

    private static XRange asXRange(String versionPattern) {
        // Parses a pattern like "5.3.x"; requireNonNull makes an unparseable table entry throw
        // during static initialization instead of storing a null key.
        return Objects.requireNonNull((XRange) XRange.build(versionPattern, null).getValue());
    }
}
