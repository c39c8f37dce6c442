package io.moderne.java.server.jboss;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.Parser;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.gradle.GradleParser;
import org.openrewrite.gradle.IsBuildGradle;
import org.openrewrite.gradle.marker.GradleProject;
import org.openrewrite.groovy.GroovyIsoVisitor;
import org.openrewrite.groovy.GroovyParser;
import org.openrewrite.groovy.tree.G;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.kotlin.KotlinIsoVisitor;
import org.openrewrite.kotlin.tree.K;
import org.openrewrite.tree.ParseError;

/**
 * Configures the Gradle `jar` task for a fat JAR in `build.gradle` (Groovy DSL)
 * or `build.gradle.kts` (Kotlin DSL).
 */
@RequiredArgsConstructor
@Value
public class ConfigureGradleFatJar extends Recipe {
    /**
     * Written as the Main-Class manifest attribute of the generated jar task.
     */
    @Option(
            displayName = "Main class name",
            description = "The fully qualified name of the application main class.",
            example = "com.example.JettyServer"
    )
    String mainClass;

    String displayName = "Configure Gradle `jar` task for fat JAR";
    String description = "Configures the Gradle `jar` task to produce a self-contained fat JAR " +
            "with all runtime dependencies bundled. " +
            "Supports both Groovy DSL (`build.gradle`) and Kotlin DSL (`build.gradle.kts`).";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Only Gradle build scripts are visited. Each handler works on its own DSL's tree type.
        return Preconditions.check(new IsBuildGradle(), Preconditions.or(new GroovyHandler(), new KotlinHandler()));
    }

    /**
     * A missing marker counts as no Java plugin. A plugin matches by one of four ids, or by class
     * name for plugins applied by class.
     */
    private static boolean hasJavaPlugin(@Nullable GradleProject gradleProject) {
        if (gradleProject == null) {
            return false;
        }
        return gradleProject.getPlugins().stream().anyMatch(p -> {
            String id = p.getId();
            if ("java".equals(id) || "java-library".equals(id) ||
                    "org.gradle.java".equals(id) || "org.gradle.java-library".equals(id)) {
                return true;
            }
            String cls = p.getFullyQualifiedClassName();
            return cls != null && (cls.contains("JavaPlugin") || cls.contains("JavaLibraryPlugin"));
        });
    }

    /**
     * Looks only at the given statements for a named("jar") call with any receiver. Once the
     * recipe has added its own block, later runs find it and make no change.
     */
    private static boolean configuresJarTask(List<Statement> statements) {
        return statements.stream().anyMatch(s -> s instanceof J.MethodInvocation &&
                "named".equals(((J.MethodInvocation) s).getSimpleName()) &&
                J.Literal.isLiteralValue(((J.MethodInvocation) s).getArguments().get(0), "jar"));
    }

    private class GroovyHandler extends GroovyIsoVisitor<ExecutionContext> {
        @Override
        public G.CompilationUnit visitCompilationUnit(G.CompilationUnit cu, ExecutionContext ctx) {
            Optional<GradleProject> gradleProject = cu.getMarkers().findFirst(GradleProject.class);
            // No change unless a Java plugin is applied and no jar task configuration exists yet.
            if (!hasJavaPlugin(gradleProject.orElse(null)) || configuresJarTask(cu.getStatements())) {
                return cu;
            }

            // Directories on runtimeClasspath are copied as they are, and jar files are unpacked
            // with zipTree. EXCLUDE keeps the first entry for each path when several inputs carry
            // the same file.
            String jarBlock = "tasks.named('jar') {\n" +
                    "    manifest {\n" +
                    "        attributes 'Main-Class': '" + mainClass + "'\n" +
                    "    }\n" +
                    "    from {\n" +
                    "        configurations.runtimeClasspath.collect { it.isDirectory() ? it : zipTree(it) }\n" +
                    "    }\n" +
                    "    duplicatesStrategy = DuplicatesStrategy.EXCLUDE\n" +
                    "}";

            G.CompilationUnit template = (G.CompilationUnit) GroovyParser.builder().build()
                    .parse(jarBlock)
                    .findFirst()
                    .orElseThrow(IllegalStateException::new);
            // Appended at the end of the script, after a blank line.
            Statement jarStmt = template.getStatements().get(0).withPrefix(Space.format("\n\n"));

            List<Statement> newStatements = new ArrayList<>(cu.getStatements());
            newStatements.add(jarStmt);
            return cu.withStatements(newStatements);
        }
    }

    private class KotlinHandler extends KotlinIsoVisitor<ExecutionContext> {
        @Override
        public K.CompilationUnit visitCompilationUnit(K.CompilationUnit cu, ExecutionContext ctx) {
            Optional<GradleProject> gradleProject = cu.getMarkers().findFirst(GradleProject.class);
            if (!hasJavaPlugin(gradleProject.orElse(null))) {
                return cu;
            }

            // In Kotlin build scripts, top-level statements are wrapped in a J.Block
            if (cu.getStatements().isEmpty() || !(cu.getStatements().get(0) instanceof J.Block)) {
                return cu;
            }

            J.Block block = (J.Block) cu.getStatements().get(0);
            List<Statement> innerStatements = block.getStatements();
            // Checked on the inner statements, because Kotlin script statements sit inside the
            // wrapping block.
            if (configuresJarTask(innerStatements)) {
                return cu;
            }

            // named<Jar> types the configuration block as a Jar task, which is what gives access
            // to manifest and from.
            String source = "tasks.named<Jar>(\"jar\") {\n" +
                    "    manifest {\n" +
                    "        attributes(\"Main-Class\" to \"" + mainClass + "\")\n" +
                    "    }\n" +
                    "    from(configurations.runtimeClasspath.get().map { if (it.isDirectory) it else zipTree(it) })\n" +
                    "    duplicatesStrategy = DuplicatesStrategy.EXCLUDE\n" +
                    "}";

            Statement jarStmt = GradleParser.builder().build()
                    .parseInputs(Collections.singletonList(Parser.Input.fromString(Paths.get("build.gradle.kts"), source)), null, ctx)
                    .findFirst()
                    .map(parsed -> {
                        if (parsed instanceof ParseError) {
                            throw ((ParseError) parsed).toException();
                        }
                        return (K.CompilationUnit) parsed;
                    })
                    .map(parsed -> parsed.getStatements().get(0))
                    .map(stmt -> stmt instanceof J.Block ?
                            ((J.Block) stmt).getStatements().get(0) : stmt)
                    .orElseThrow(IllegalStateException::new);

            // Appended at the end of the script, after a blank line.
            jarStmt = jarStmt.withPrefix(Space.format("\n\n"));
            List<Statement> newInner = new ArrayList<>(innerStatements);
            newInner.add(jarStmt);
            J.Block newBlock = block.withStatements(newInner);
            List<Statement> newStatements = new ArrayList<>(cu.getStatements());
            newStatements.set(0, newBlock);
            return cu.withStatements(newStatements);
        }
    }
}
