package io.moderne.java.spring.framework;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.Comment;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TextComment;
import org.openrewrite.marker.Markers;
import org.openrewrite.staticanalysis.InlineVariable;

import static org.openrewrite.java.search.SemanticallyEqual.areEqual;

public class MigrateConverterSetObjectMapper extends Recipe {

    private static final String CONVERTER_FQN = "org.springframework.http.converter.json.MappingJackson2HttpMessageConverter";
    /**
     * The true flag also matches methods that override this one in subtypes.
     */
    private static final MethodMatcher SET_OBJECT_MAPPER = new MethodMatcher(
            "org.springframework.http.converter.json.AbstractJackson2HttpMessageConverter setObjectMapper(com.fasterxml.jackson.databind.ObjectMapper)", true);
    /**
     * Only the parameterless constructor of the concrete converter counts as a fold target.
     */
    private static final MethodMatcher NO_ARG_CONSTRUCTOR = new MethodMatcher(
            CONVERTER_FQN + " <constructor>()");
    private static final String FOLDS = "FOLDS";
    private static final String TODO_COMMENT_PREFIX = " TODO: setObjectMapper was removed in Spring Framework 7. Use constructor injection: new JacksonJsonHttpMessageConverter(";

    @Override
    public String getDisplayName() {
        return "Replace `setObjectMapper` with constructor injection";
    }

    @Override
    public String getDescription() {
        return "Folds `setObjectMapper` calls on `MappingJackson2HttpMessageConverter` into the constructor. " +
                "If the converter is instantiated in the same block with no other invocations, the setter call is replaced " +
                "with constructor injection. Otherwise, a TODO comment is added.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesMethod<>(SET_OBJECT_MAPPER), new JavaVisitor<ExecutionContext>() {

            @Override
            public J visitBlock(J.Block block, ExecutionContext ctx) {
                // Children go first so that every setter directly in this block has recorded
                // itself in the FOLDS message before the message is read.
                J.Block b = (J.Block) super.visitBlock(block, ctx);
                Map<String, J.MethodInvocation> folds = getCursor().getMessage(FOLDS);
                if (folds != null) {
                    doAfterVisit(new InlineVariable().getVisitor());
                    // Folds run in the order they were first recorded. A later foldable setter on
                    // the same variable overwrites the earlier map entry, so with
                    // c.setObjectMapper(a) then c.setObjectMapper(b) both calls are removed and
                    // the constructor receives b.
                    for (J.MethodInvocation setter : folds.values()) {
                        b = foldSetterIntoConstructor(b, (J.Identifier) setter.getSelect(), setter.getArguments().get(0));
                    }
                }
                return b;
            }

            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);
                if (!SET_OBJECT_MAPPER.matches(mi)) {
                    return mi;
                }
                if (mi.getSelect() instanceof J.Identifier) {
                    J.Identifier varIdent = (J.Identifier) mi.getSelect();
                    J.Block enclosingBlock = getCursor().firstEnclosingOrThrow(J.Block.class);
                    if (canFoldIntoConstructor(enclosingBlock, varIdent, mi)) {
                        // The map is stored on the nearest block's cursor, which is the cursor
                        // visitBlock reads once its children are done. The call is returned
                        // unchanged here because the block rewrite removes it.
                        getCursor().dropParentUntil(J.Block.class::isInstance)
                                .<Map<String, J.MethodInvocation>>computeMessageIfAbsent(FOLDS, k -> new LinkedHashMap<>()).put(varIdent.getSimpleName(), mi);
                        return mi;
                    }
                }
                // Also reached when the call is not a direct statement of its block.
                return addMigrationComment(mi);
            }

            // Drops every setObjectMapper statement on the variable, since ListUtils.map removes
            // the nulls returned for them. It also gives the variable's single-variable no-arg
            // declaration the setter's argument as its only constructor argument.
            private J.Block foldSetterIntoConstructor(J.Block block, J.Identifier varIdent, Expression setterArg) {
                return block.withStatements(ListUtils.map(block.getStatements(), stmt -> {
                    if (isSetObjectMapperOn(stmt, varIdent)) {
                        return null;
                    }
                    if (stmt instanceof J.VariableDeclarations) {
                        J.VariableDeclarations vd = (J.VariableDeclarations) stmt;
                        if (vd.getVariables().size() == 1 && areEqual(vd.getVariables().get(0).getName(), varIdent)) {
                            return vd.withVariables(ListUtils.mapFirst(vd.getVariables(), nv -> {
                                if (nv.getInitializer() instanceof J.NewClass && NO_ARG_CONSTRUCTOR.matches(nv.getInitializer())) {
                                    J.NewClass nc = (J.NewClass) nv.getInitializer();
                                    // The argument's prefix is cleared so that nothing prints
                                    // after the opening parenthesis, and the constructor type is
                                    // swapped for a one-parameter one.
                                    return nv.withInitializer(nc
                                            .withArguments(Collections.singletonList(setterArg.withPrefix(Space.EMPTY)))
                                            .withConstructorType(findOneArgConstructor(nc)));
                                }
                                return nv;
                            }));
                        }
                    }
                    return stmt;
                }));
            }

            // Takes the first one-parameter constructor on the class type, whatever its parameter
            // type. Failing that, it copies the no-arg constructor's type with one unknown
            // parameter, and it returns null when neither exists.
            private JavaType.@Nullable Method findOneArgConstructor(J.NewClass noArgNewClass) {
                JavaType type = noArgNewClass.getType();
                if (type instanceof JavaType.Class) {
                    for (JavaType.Method m : ((JavaType.Class) type).getMethods()) {
                        if (m.isConstructor() && m.getParameterTypes().size() == 1) {
                            return m;
                        }
                    }
                }
                // Fallback: create from existing no-arg constructor type by adding the parameter
                JavaType.Method noArgCtor = noArgNewClass.getConstructorType();
                if (noArgCtor != null) {
                    return noArgCtor.withParameterTypes(
                            Collections.singletonList(JavaType.Unknown.getInstance()));
                }
                return null;
            }

            private boolean isSetObjectMapperOn(Statement stmt, J.Identifier varIdent) {
                if (!(stmt instanceof J.MethodInvocation)) {
                    return false;
                }
                J.MethodInvocation mi = (J.MethodInvocation) stmt;
                return SET_OBJECT_MAPPER.matches(mi) && areEqual(mi.getSelect(), varIdent);
            }

            // Walks back from the setter to the variable's no-arg declaration. Calls on the
            // variable are passed over; any other statement naming it, or reaching the block
            // start, gives false. Names declared in between are collected because the argument
            // would move above them. For c = new converter, then ObjectMapper m = new
            // ObjectMapper(), then c.setObjectMapper(m), the walk collects m and returns false.
            private boolean canFoldIntoConstructor(J.Block block, J.Identifier varIdent, J.MethodInvocation setter) {
                List<Statement> statements = block.getStatements();
                // Matched by tree id because the visited invocation may be a new instance. A
                // result of -1 means the setter is not a direct statement of this block, for
                // example one inside an if body.
                int setterIndex = findStatementIndex(statements, setter);
                if (setterIndex < 0) {
                    return false;
                }

                // Walk backward to find the no-arg declaration, skipping other invocations on the variable
                Set<J.Identifier> intermediateVarNames = new HashSet<>();
                for (int i = setterIndex - 1; i >= 0; i--) {
                    Statement stmt = statements.get(i);

                    // Found the no-arg constructor declaration
                    if (isNoArgConstructorDeclaration(stmt, varIdent)) {
                        // Check if the setter argument references any intermediate variables
                        return intermediateVarNames.isEmpty() ||
                               !argumentReferencesAnyOf(setter, intermediateVarNames);
                    }

                    // Skip method invocations on this variable
                    if (isMethodInvocationOn(stmt, varIdent)) {
                        continue;
                    }

                    // Check if statement references the variable in another way
                    if (referencesIdentifier(stmt, varIdent)) {
                        return false;
                    }

                    // Track any variable declarations (potential dependencies for the setter)
                    if (stmt instanceof J.VariableDeclarations) {
                        for (J.VariableDeclarations.NamedVariable nv : ((J.VariableDeclarations) stmt).getVariables()) {
                            intermediateVarNames.add(nv.getName());
                        }
                    }
                }

                // No no-arg declaration precedes the setter in this block, as for a parameter, a
                // field or a variable from an outer block.
                return false;
            }

            private boolean isMethodInvocationOn(Statement stmt, J.Identifier varIdent) {
                if (!(stmt instanceof J.MethodInvocation)) {
                    return false;
                }
                J.MethodInvocation mi = (J.MethodInvocation) stmt;
                return areEqual(mi.getSelect(), varIdent);
            }

            private boolean argumentReferencesAnyOf(J.MethodInvocation setter, Set<J.Identifier> varNames) {
                return new JavaVisitor<AtomicBoolean>() {
                    @Override
                    public J visitMethodInvocation(J.MethodInvocation method, AtomicBoolean found) {
                        // Skip the name - only check the select and arguments
                        visit(method.getSelect(), found);
                        visit(method.getArguments(), found);
                        return method;
                    }

                    @Override
                    public J visitIdentifier(J.Identifier ident, AtomicBoolean found) {
                        // The flag only ever turns true, so the result is whether any argument
                        // identifier matched.
                        for (J.Identifier varName : varNames) {
                            if (areEqual(ident, varName)) {
                                found.set(true);
                                break;
                            }
                        }
                        return ident;
                    }
                }.reduce(setter.getArguments(), new AtomicBoolean(false)).get();
            }

            private int findStatementIndex(List<Statement> statements, J.MethodInvocation target) {
                for (int i = 0; i < statements.size(); i++) {
                    if (statements.get(i).getId().equals(target.getId())) {
                        return i;
                    }
                }
                return -1;
            }

            private boolean isNoArgConstructorDeclaration(Statement stmt, J.Identifier varIdent) {
                if (!(stmt instanceof J.VariableDeclarations)) {
                    return false;
                }
                J.VariableDeclarations vd = (J.VariableDeclarations) stmt;
                // A multi-variable declaration is never a fold target; the walk then finds the
                // name in it and gives up.
                if (vd.getVariables().size() != 1) {
                    return false;
                }
                J.VariableDeclarations.NamedVariable nv = vd.getVariables().get(0);
                return areEqual(nv.getName(), varIdent) &&
                        NO_ARG_CONSTRUCTOR.matches(nv.getInitializer());
            }

            // Any identifier in the statement counts, including declared names and method names.
            private boolean referencesIdentifier(Statement stmt, J.Identifier varIdent) {
                return new JavaVisitor<AtomicBoolean>() {
                    @Override
                    public J visitIdentifier(J.Identifier ident, AtomicBoolean f) {
                        if (areEqual(ident, varIdent)) {
                            f.set(true);
                        }
                        return ident;
                    }
                }.reduce(stmt, new AtomicBoolean(false)).get();
            }

            private J.MethodInvocation addMigrationComment(J.MethodInvocation mi) {
                // Don't add duplicate comments
                for (Comment comment : mi.getComments()) {
                    if (comment instanceof TextComment &&
                        ((TextComment) comment).getText().contains("setObjectMapper was removed")) {
                        return mi;
                    }
                }

                // Extract the argument expression and build a modern migration instruction
                String argText = mi.getArguments().get(0).print(getCursor());
                // For c.setObjectMapper(mapper) the comment ends with new
                // JacksonJsonHttpMessageConverter(mapper).
                String todoComment = TODO_COMMENT_PREFIX + argText + ")";

                // Existing comments stay first, and the suffix of a newline plus the call's indent
                // puts the call back on its own line under the comment.
                return mi.withComments(ListUtils.concat(mi.getComments(),
                        new TextComment(false, todoComment,
                                "\n" + mi.getPrefix().getIndent(), Markers.EMPTY)));
            }
        });
    }
}
