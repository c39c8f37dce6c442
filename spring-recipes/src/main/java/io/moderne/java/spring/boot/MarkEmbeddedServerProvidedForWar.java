/*
 * Adds the embedded Tomcat starter, at a scope that keeps it out of the packaged archive, to WAR
 * projects that already depend on a Spring Boot web starter. One tree visitor reads each source's
 * markers. A Maven resolution marker selects the Maven checks; failing that, a Gradle project
 * marker selects the Gradle checks. The helper predicates then decide whether that build tool's
 * dependency-adding visitor runs on the tree. Sources with neither marker are returned unchanged.
 */
package io.moderne.java.spring.boot;

import java.util.Collection;
import java.util.Optional;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.gradle.marker.GradleDependencyConfiguration;
import org.openrewrite.gradle.marker.GradleProject;
import org.openrewrite.maven.AddDependencyVisitor;
import org.openrewrite.maven.tree.MavenResolutionResult;

public class MarkEmbeddedServerProvidedForWar extends Recipe {

    @Getter
    final String displayName = "Mark embedded server as provided for WAR projects";

    @Getter
    final String description = "For WAR-packaged projects migrating to Spring Boot, add the embedded Tomcat starter " +
            "with provided scope to prevent conflicts with the external servlet container.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                // Null trees pass straight through, so markers are only read from an existing
                // source.
                if (tree == null) {
                    return null;
                }

                // Maven path: WAR packaging and a Spring Boot web starter among the dependencies
                Optional<MavenResolutionResult> maybeMrr = tree.getMarkers()
                        .findFirst(MavenResolutionResult.class);
                // Once a Maven marker is found every branch returns, so a tree carrying both
                // markers is handled only as Maven and the Gradle checks are skipped.
                if (maybeMrr.isPresent()) {
                    MavenResolutionResult mrr = maybeMrr.get();
                    // Packaging is compared exactly with "war"; a POM with jar packaging, or one
                    // without a web starter, falls through to the unchanged return below.
                    if ("war".equals(mrr.getPom().getPackaging()) &&
                            hasWebStarterMaven(mrr)) {
                        // Delegates the insertion to the Maven dependency visitor with scope
                        // "provided", so Tomcat is available at compile time but not packaged into
                        // the WAR.
                        return new AddDependencyVisitor(
                                "org.springframework.boot",
                                "spring-boot-starter-tomcat",
                                "2.0.x",
                                null,
                                "provided",
                                null,
                                null,
                                null,
                                null,
                                null
                        ).visit(tree, ctx);
                    }
                    return tree;
                }

                // Gradle path: war plugin applied and a Spring Boot web starter among the resolved dependencies
                Optional<GradleProject> maybeGp = tree.getMarkers()
                        .findFirst(GradleProject.class);
                if (maybeGp.isPresent()) {
                    GradleProject gp = maybeGp.get();
                    if (hasWarPlugin(gp) && hasWebStarterGradle(gp)) {
                        // The Gradle counterpart targets "providedRuntime", a configuration
                        // contributed by the Gradle war plugin, which is why hasWarPlugin must
                        // hold before this runs.
                        return new org.openrewrite.gradle.AddDependencyVisitor(
                                "org.springframework.boot",
                                "spring-boot-starter-tomcat",
                                "2.0.x",
                                null,
                                "providedRuntime",
                                null,
                                null,
                                null,
                                null,
                                null
                        ).visit(tree, ctx);
                    }
                }

                return tree;
            }
        };
    }

    /**
     * True when either starter artifact is found among the resolved Maven dependencies; one match
     * is enough.
     */
    private static boolean hasWebStarterMaven(MavenResolutionResult mrr) {
        // Check both the spring-boot-starter-web and spring-boot-starter-webmvc artifact names
        return !mrr.findDependencies("org.springframework.boot", "spring-boot-starter-web", null).isEmpty()
                || !mrr.findDependencies("org.springframework.boot", "spring-boot-starter-webmvc", null).isEmpty();
    }

    /**
     * Flattens the resolved dependencies of every Gradle configuration and matches on group and
     * artifact only, so a starter resolved in any configuration, test ones included, counts
     * regardless of its version.
     */
    private static boolean hasWebStarterGradle(GradleProject gp) {
        return gp.getConfigurations().stream()
                .map(GradleDependencyConfiguration::getResolved)
                .flatMap(Collection::stream)
                .anyMatch(rd -> "org.springframework.boot".equals(rd.getGroupId()) &&
                        ("spring-boot-starter-web".equals(rd.getArtifactId()) ||
                                "spring-boot-starter-webmvc".equals(rd.getArtifactId())));
    }

    /**
     * A plugin counts as the war plugin when its id is "war" or its class name contains the Gradle
     * WarPlugin class name, so a plugin recorded without that id still matches.
     */
    private static boolean hasWarPlugin(GradleProject gp) {
        return gp.getPlugins().stream()
                .anyMatch(p -> "war".equals(p.getId()) ||
                        p.getFullyQualifiedClassName().contains("org.gradle.api.plugins.WarPlugin"));
    }
}
