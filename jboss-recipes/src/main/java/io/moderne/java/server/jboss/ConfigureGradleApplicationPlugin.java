/*
 * Adds or updates the mainClass setting in the application block of Gradle build scripts, with one
 * visitor for Groovy scripts and one for Kotlin scripts. Each visitor acts only on files that
 * carry a GradleProject marker. It looks for a top-level application call and either merges a
 * freshly parsed mainClass statement into that call's closure or appends a whole parsed
 * application block at the end. Both build the new source text from the mainClass option and parse
 * small template scripts to get trees of the right shape. They then rebuild copies of the affected
 * lists and nodes instead of editing in place.
 */
package io.moderne.java.server.jboss;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.Value;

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
 * Configures the Gradle `application` plugin with `mainClass` in `build.gradle` (Groovy DSL)
 * or `build.gradle.kts` (Kotlin DSL).
 */
@RequiredArgsConstructor
@Value
public class ConfigureGradleApplicationPlugin extends Recipe {
    /**
     * Inserted verbatim into generated source, between single quotes for Groovy and double quotes
     * for Kotlin.
     */
    @Option(
            displayName = "Main class name",
            description = "The fully qualified name of the application main class.",
            example = "com.example.JettyServer"
    )
    String mainClass;

    String displayName = "Configure Gradle `application` plugin main class";
    String description = "Adds or updates `application { mainClass = '...' }` in a Gradle build script. " +
            "Supports both Groovy DSL (`build.gradle`) and Kotlin DSL (`build.gradle.kts`).";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // IsBuildGradle limits the work to Gradle build scripts, and each combined handler only
        // overrides the compilation-unit type of its own language.
        return Preconditions.check(new IsBuildGradle(), Preconditions.or(new GroovyHandler(), new KotlinHandler()));
    }

    /**
     * Shared closure merge logic. Given the existing application() invocation, the search string
     * (to check if already configured), the full assignment string (to check if identical already),
     * and a pre-parsed template statement for replacement, merges the mainClass statement into the
     * existing closure.
     */
    private static J.MethodInvocation mergeMainClassIntoClosure(J.MethodInvocation appInvocation,
                                                                String searchPattern, String fullAssignment,
                                                                Statement parsedMainClassStmt) {
        // Leaves the call untouched unless its first argument is a lambda with a block body, that
        // is a closure such as application { ... }. Returning the same instance lets callers
        // detect "no change" by identity.
        if (appInvocation.getArguments().isEmpty() || !(appInvocation.getArguments().get(0) instanceof J.Lambda)) {
            return appInvocation;
        }

        J.Lambda lambda = (J.Lambda) appInvocation.getArguments().get(0);
        if (!(lambda.getBody() instanceof J.Block)) {
            return appInvocation;
        }

        J.Block closureBody = (J.Block) lambda.getBody();
        List<Statement> closureStatements = closureBody.getStatements();

        // searchPattern only locates an existing mainClass statement by its printed text, and
        // fullAssignment decides whether it already has the wanted value. For example, mainClass =
        // 'a.B' contains the pattern mainClass = but not mainClass = 'c.D', so it gets replaced.
        int mainClassIdx = findStatementContaining(closureStatements, searchPattern);
        if (mainClassIdx >= 0) {
            // Check if the existing assignment already matches
            if (closureStatements.get(mainClassIdx).toString().contains(fullAssignment)) {
                return appInvocation;
            }
        }

        List<Statement> newClosureStatements = new ArrayList<>(closureStatements);
        if (mainClassIdx >= 0) {
            // Replace the existing mainClass statement
            Statement replacement = parsedMainClassStmt.withPrefix(
                    newClosureStatements.get(mainClassIdx).getPrefix());
            // Reusing the old statement's prefix keeps its original indentation and preceding
            // whitespace.
            newClosureStatements.set(mainClassIdx, replacement);
        } else {
            // Add mainClass as a new statement
            Statement addition = parsedMainClassStmt.withPrefix(
                    closureStatements.isEmpty() ? Space.format("\n    ") : closureStatements.get(0).getPrefix());
            // An added statement borrows the first statement's prefix so it lines up with the
            // existing entries, or uses a newline plus four spaces when the closure is empty.
            newClosureStatements.add(addition);
        }

        J.Block newBody = closureBody.withStatements(newClosureStatements);
        J.Lambda newLambda = lambda.withBody(newBody);
        // The rebuilt lambda becomes the only argument, so any arguments after the closure are not
        // kept.
        return appInvocation.withArguments(Collections.singletonList(newLambda));
    }

    /**
     * Parses a throwaway Groovy script of the form application { ... } and extracts the single
     * statement inside the closure, which yields a correctly typed tree to splice into an existing
     * closure. The casts assume the template parses into exactly that shape.
     */
    private static Statement parseGroovyClosureStatement(String mainClassAssignment) {
        G.CompilationUnit template = (G.CompilationUnit) GroovyParser.builder().build()
                .parse("application {\n    " + mainClassAssignment + "\n}")
                .findFirst()
                .orElseThrow(IllegalStateException::new);
        J.MethodInvocation inv = (J.MethodInvocation) template.getStatements().get(0);
        J.Lambda lam = (J.Lambda) inv.getArguments().get(0);
        return ((J.Block) lam.getBody()).getStatements().get(0);
    }

    /**
     * Kotlin counterpart of the Groovy template parsing. Giving the input a build.gradle.kts path
     * makes GradleParser treat it as a Kotlin script, and a parse error is thrown instead of being
     * returned.
     */
    private static Statement parseKotlinClosureStatement(String mainClassSetter, ExecutionContext ctx) {
        String source = "application {\n    " + mainClassSetter + "\n}";
        K.CompilationUnit template = GradleParser.builder().build()
                .parseInputs(Collections.singletonList(Parser.Input.fromString(Paths.get("build.gradle.kts"), source)), null, ctx)
                .findFirst()
                .map(parsed -> {
                    if (parsed instanceof ParseError) {
                        throw ((ParseError) parsed).toException();
                    }
                    return (K.CompilationUnit) parsed;
                })
                .orElseThrow(IllegalStateException::new);
        Statement topStmt = template.getStatements().get(0);
        // Top-level statements of a Kotlin script can be wrapped in a block, so the invocation is
        // unwrapped from it when present.
        J.MethodInvocation inv = (J.MethodInvocation) (topStmt instanceof J.Block ?
                ((J.Block) topStmt).getStatements().get(0) : topStmt);
        J.Lambda lam = (J.Lambda) inv.getArguments().get(0);
        return ((J.Block) lam.getBody()).getStatements().get(0);
    }

    /**
     * Returns the index of the first direct statement that is a method call with this simple name,
     * or -1. Calls nested inside other statements are not examined.
     */
    private static int findMethodInvocationIndex(List<? extends Statement> statements, String name) {
        for (int i = 0; i < statements.size(); i++) {
            if (statements.get(i) instanceof J.MethodInvocation &&
                    name.equals(((J.MethodInvocation) statements.get(i)).getSimpleName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares against each statement's printed source, so comments and spacing are part of the
     * match. Returns the first hit or -1.
     */
    private static int findStatementContaining(List<? extends Statement> statements, String text) {
        for (int i = 0; i < statements.size(); i++) {
            if (statements.get(i).toString().contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private class GroovyHandler extends GroovyIsoVisitor<ExecutionContext> {
        @Override
        public G.CompilationUnit visitCompilationUnit(G.CompilationUnit cu, ExecutionContext ctx) {
            if (!cu.getMarkers().findFirst(GradleProject.class).isPresent()) {
                return cu;
            }

            // Groovy form, for example mainClass = 'com.example.JettyServer'.
            String mainClassAssignment = "mainClass = '" + mainClass + "'";
            int existingIdx = findMethodInvocationIndex(cu.getStatements(), "application");

            if (existingIdx >= 0) {
                J.MethodInvocation existing = (J.MethodInvocation) cu.getStatements().get(existingIdx);
                J.MethodInvocation merged = mergeMainClassIntoClosure(existing, "mainClass =",
                        mainClassAssignment, parseGroovyClosureStatement(mainClassAssignment));
                // The identity check works because the merge returns the very same instance when
                // nothing needs to change. This leaves an already configured script unedited.
                if (merged == existing) {
                    return cu;
                }
                List<Statement> newStatements = new ArrayList<>(cu.getStatements());
                newStatements.set(existingIdx, merged);
                return cu.withStatements(newStatements);
            }

            // Parse the full application block from template
            G.CompilationUnit template = (G.CompilationUnit) GroovyParser.builder().build()
                    .parse("application {\n    " + mainClassAssignment + "\n}")
                    .findFirst()
                    .orElseThrow(IllegalStateException::new);
            // The parsed application call is appended as the last top-level statement, separated
            // from what precedes it by a blank line.
            Statement appStmt = template.getStatements().get(0).withPrefix(Space.format("\n\n"));

            List<Statement> newStatements = new ArrayList<>(cu.getStatements());
            newStatements.add(appStmt);
            return cu.withStatements(newStatements);
        }
    }

    private class KotlinHandler extends KotlinIsoVisitor<ExecutionContext> {
        @Override
        public K.CompilationUnit visitCompilationUnit(K.CompilationUnit cu, ExecutionContext ctx) {
            if (!cu.getMarkers().findFirst(GradleProject.class).isPresent()) {
                return cu;
            }

            // In Kotlin build scripts, top-level statements are wrapped in a J.Block
            if (cu.getStatements().isEmpty() || !(cu.getStatements().get(0) instanceof J.Block)) {
                return cu;
            }

            J.Block block = (J.Block) cu.getStatements().get(0);
            List<Statement> innerStatements = block.getStatements();
            // Kotlin form uses the property setter with double quotes, for example
            // mainClass.set("com.example.JettyServer").
            String mainClassSetter = "mainClass.set(\"" + mainClass + "\")";
            int existingIdx = findMethodInvocationIndex(innerStatements, "application");

            if (existingIdx >= 0) {
                J.MethodInvocation existing = (J.MethodInvocation) innerStatements.get(existingIdx);
                J.MethodInvocation merged = mergeMainClassIntoClosure(existing, "mainClass.set(",
                        mainClassSetter, parseKotlinClosureStatement(mainClassSetter, ctx));
                if (merged == existing) {
                    return cu;
                }
                List<Statement> newInner = new ArrayList<>(innerStatements);
                newInner.set(existingIdx, merged);
                J.Block newBlock = block.withStatements(newInner);
                List<Statement> newStatements = new ArrayList<>(cu.getStatements());
                // The top-level statements live inside the block at index 0, so the edited block
                // must be put back into that slot.
                newStatements.set(0, newBlock);
                return cu.withStatements(newStatements);
            }

            // Add application block — need to parse the full block via fromString
            String source = "application {\n    " + mainClassSetter + "\n}";
            // Parses the template as a Kotlin script and unwraps any leading block, so appStmt is
            // the application call itself rather than the block around it.
            Statement appStmt = GradleParser.builder().build()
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

            appStmt = appStmt.withPrefix(Space.format("\n\n"));
            List<Statement> newInner = new ArrayList<>(innerStatements);
            newInner.add(appStmt);
            J.Block newBlock = block.withStatements(newInner);
            List<Statement> newStatements = new ArrayList<>(cu.getStatements());
            newStatements.set(0, newBlock);
            return cu.withStatements(newStatements);
        }
    }
}
