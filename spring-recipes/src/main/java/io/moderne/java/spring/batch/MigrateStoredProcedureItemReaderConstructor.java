package io.moderne.java.spring.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.kotlin.tree.K;

/**
 * Looks at a local variable that was created via the no-arg {@code StoredProcedureItemReader()}
 * constructor and has {@code dataSource}, {@code procedureName} and {@code rowMapper} set via
 * setters in the same block. When those three are present, they are folded into the constructor,
 * replacing the no-arg {@code new StoredProcedureItemReader<>()} with
 * {@code new StoredProcedureItemReader<>(dataSource, procedureName, rowMapper)} and removing the
 * folded setters.
 */
public class MigrateStoredProcedureItemReaderConstructor extends Recipe {

    /**
     * The same matcher also gates the whole visitor through UsesMethod, so files that never call
     * the no-arg constructor are not visited at all.
     */
    static final MethodMatcher NO_ARG_CONSTRUCTOR = new MethodMatcher(
            "org.springframework.batch.infrastructure.item.database.StoredProcedureItemReader <constructor>()"
    );

    /**
     * setDataSource is declared on AbstractCursorItemReader, and the second argument lets
     * overriding declarations match too. Every place that recognises setters accepts either this
     * matcher or the one below.
     */
    static final MethodMatcher SET_DATA_SOURCE = new MethodMatcher(
            "org.springframework.batch.infrastructure.item.database.AbstractCursorItemReader setDataSource(javax.sql.DataSource)",
            true
    );

    /**
     * This covers setDataSource when it is attributed directly to StoredProcedureItemReader as the
     * declaring type.
     */
    static final MethodMatcher SET_DATA_SOURCE_ON_RECEIVER = new MethodMatcher(
            "org.springframework.batch.infrastructure.item.database.StoredProcedureItemReader setDataSource(javax.sql.DataSource)",
            true
    );

    static final MethodMatcher SET_PROCEDURE_NAME = new MethodMatcher(
            "org.springframework.batch.infrastructure.item.database.StoredProcedureItemReader setProcedureName(java.lang.String)"
    );

    static final MethodMatcher SET_ROW_MAPPER = new MethodMatcher(
            "org.springframework.batch.infrastructure.item.database.StoredProcedureItemReader setRowMapper(org.springframework.jdbc.core.RowMapper)"
    );

    // Cursor message key, set on the enclosing block, holding the readers whose setters have been
    // folded into the constructor, so that the setter visitor can remove those setters.
    private static final String FOLDED_READERS = "FOLDED_READERS";

    @Getter
    final String displayName = "Use constructor injection for `StoredProcedureItemReader`";

    @Getter
    final String description = "Spring Batch 6.0 removed the no-arg `StoredProcedureItemReader()` constructor " +
            "and made the `DataSource`, procedure name and `RowMapper` required constructor arguments. " +
            "This recipe folds `setDataSource(..)`, `setProcedureName(..)` and `setRowMapper(..)` into the " +
            "constructor (`new StoredProcedureItemReader<>(dataSource, procedureName, rowMapper)`) and removes " +
            "those setters when the reader is created with the no-arg constructor in the same block, for both " +
            "Java and Kotlin sources. Other configuration (`setParameters`, `setPreparedStatementSetter`, ...) " +
            "is preserved. When the three setters cannot be safely folded, the reader is left unchanged for " +
            "manual migration.";

    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesMethod<>(NO_ARG_CONSTRUCTOR), new JavaVisitor<>() {

            @Override
            public J visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                // Children are visited first, so every check below runs on the already-visited
                // constructor call.
                J.NewClass nc = (J.NewClass) super.visitNewClass(newClass, ctx);
                // Only a no-arg `new StoredProcedureItemReader<>()` that initializes a variable whose
                // three constructor arguments are set via setters in the same block is changed.
                if (!NO_ARG_CONSTRUCTOR.matches(nc)) {
                    return nc;
                }

                // Only a constructor that is directly a variable's initializer qualifies. One
                // passed as an argument, returned or assigned to an existing variable is left as
                // is.
                Cursor parent = getCursor().getParentTreeCursor().getValue() instanceof J.VariableDeclarations.NamedVariable ?
                        getCursor().getParentTreeCursor() : null;
                if (parent == null) {
                    return nc;
                }

                J.VariableDeclarations vd = getCursor().firstEnclosing(J.VariableDeclarations.class);
                J.Block block = getCursor().firstEnclosing(J.Block.class);
                // Declarations with several variables are skipped, because the reader is taken as
                // the single variable and the scan works per declaration statement.
                if (vd == null || block == null || vd.getVariables().size() != 1) {
                    return nc;
                }

                J.VariableDeclarations.NamedVariable reader = vd.getVariables().get(0);
                Arguments arguments = findFoldableSetters(block, vd, reader);

                if (arguments == null) {
                    return nc;
                }

                // Register the reader on the enclosing block so that the setter visitor removes its
                // folded setters.
                ((Set<J.VariableDeclarations.NamedVariable>) (Set<?>) getCursor()
                        .dropParentUntil(J.Block.class::isInstance)
                        .computeMessageIfAbsent(FOLDED_READERS, k -> Collections.newSetFromMap(new IdentityHashMap<>())))
                        .add(reader);

                // For Kotlin no template is used. The three values are spliced in directly: the
                // first with no prefix and the others with one space, giving "(ds, name, mapper)".
                // Only names are given for the new parameter types, which keeps the constructor
                // type consistent with three arguments.
                if (getCursor().firstEnclosing(K.CompilationUnit.class) != null) {
                    return nc.withArguments(Arrays.asList(
                                            arguments.dataSource.withPrefix(Space.EMPTY),
                                            arguments.procedureName.withPrefix(Space.SINGLE_SPACE),
                                            arguments.rowMapper.withPrefix(Space.SINGLE_SPACE)))
                            // also update the constructor type's parameter types to match the new arguments
                            .withConstructorType(nc.getConstructorType() == null ? null :
                                    nc.getConstructorType().withParameterTypes(Arrays.asList(
                                            JavaType.ShallowClass.build("javax.sql.DataSource"),
                                            JavaType.ShallowClass.build("java.lang.String"),
                                            JavaType.ShallowClass.build("org.springframework.jdbc.core.RowMapper")
                                    )));
                }

                // For Java, a context-sensitive template is parsed against Spring Batch 6 and
                // spring-jdbc. updateCursor makes the template see the visited constructor rather
                // than the original one.
                return JavaTemplate.builder("new StoredProcedureItemReader<>(#{any(javax.sql.DataSource)}, #{any(java.lang.String)}, #{any(org.springframework.jdbc.core.RowMapper)})")
                        .contextSensitive()
                        .imports("org.springframework.batch.infrastructure.item.database.StoredProcedureItemReader")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "spring-batch-infrastructure-6.0.+", "spring-jdbc-6.2.+"))
                        .build()
                        .apply(updateCursor(nc),
                                nc.getCoordinates().replace(),
                                arguments.dataSource, arguments.procedureName, arguments.rowMapper);
            }

            @Override
            public @Nullable J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);
                if (!(SET_DATA_SOURCE.matches(mi) || SET_DATA_SOURCE_ON_RECEIVER.matches(mi) ||
                      SET_PROCEDURE_NAME.matches(mi) || SET_ROW_MAPPER.matches(mi))) {
                    return mi;
                }

                // If this setter is on a reader that the no-arg visitor has already folded, drop the
                // statement: its value now goes through the constructor argument.
                Set<J.VariableDeclarations.NamedVariable> folded = getCursor().getNearestMessage(FOLDED_READERS);
                // folded is null when no reader in an enclosing block was folded. Only plain
                // "reader.setX(..)" calls with an identifier receiver are removed.
                if (folded == null || !(mi.getSelect() instanceof J.Identifier)) {
                    return mi;
                }
                for (J.VariableDeclarations.NamedVariable reader : folded) {
                    if (refersTo((J.Identifier) mi.getSelect(), reader)) {
                        // Returning null drops the whole statement. hasExtraFoldedSetter already
                        // rejected readers with any other matching setter in the block, so only
                        // the three folded calls match here.
                        return null;
                    }
                }
                return mi;
            }

            /**
             * Finds the {@code dataSource}, {@code procedureName} and {@code rowMapper} setters for the
             * reader declared with the no-arg constructor in {@code vd}. Returns null when the three
             * setters are not all present, when a single setter is duplicated, when an argument is not a
             * simple expression or references a variable declared between the reader and the setters,
             * or when the block contains further matching setters on the reader.
             */
            private @Nullable Arguments findFoldableSetters(J.Block block, J.VariableDeclarations vd,
                                                            J.VariableDeclarations.NamedVariable reader) {
                List<Statement> statements = block.getStatements();
                // The result is -1 when the declaration is not a direct statement of the block,
                // and then nothing is folded.
                int declIndex = indexOf(statements, vd);
                if (declIndex < 0) {
                    return null;
                }

                J.MethodInvocation dataSource = null;
                J.MethodInvocation procedureName = null;
                J.MethodInvocation rowMapper = null;
                List<J.VariableDeclarations.NamedVariable> intermediates = new ArrayList<>();

                // Only statements after the declaration are scanned, in source order.
                for (Statement statement : statements.subList(declIndex + 1, statements.size())) {
                    if (isInvocationOn(statement, reader)) {
                        J.MethodInvocation mi = (J.MethodInvocation) statement;
                        if (SET_DATA_SOURCE.matches(mi) || SET_DATA_SOURCE_ON_RECEIVER.matches(mi)) {
                            // A second call to the same setter cannot fit into the single
                            // constructor argument, so the reader is left for manual migration.
                            if (dataSource != null) {
                                return null;
                            }
                            dataSource = mi;
                        } else if (SET_PROCEDURE_NAME.matches(mi)) {
                            if (procedureName != null) {
                                return null;
                            }
                            procedureName = mi;
                        } else if (SET_ROW_MAPPER.matches(mi)) {
                            if (rowMapper != null) {
                                return null;
                            }
                            rowMapper = mi;
                        }
                        // any other invocation on the reader is left in place.
                        continue;
                    }

                    // For example, after "use(reader);" any later setter must stay after that use,
                    // so the scan ends there.
                    if (referencesAny(statement, Collections.singletonList(reader))) {
                        // Variable is used in a non-setter manner. Stop looking for setters.
                        break;
                    }
                    // track variables declared between the constructor and the setter. The
                    // setter may use them, but then we will have to give up.
                    if (statement instanceof J.VariableDeclarations) {
                        // Moving an argument that names one of these variables up into the
                        // constructor would reference it before its declaration.
                        intermediates.addAll(((J.VariableDeclarations) statement).getVariables());
                    }
                }

                if (dataSource == null || procedureName == null || rowMapper == null) {
                    return null;
                }

                // Each setter matcher takes exactly one parameter, so index 0 always exists.
                Expression dataSourceArg = unwrapNamedArgument(dataSource.getArguments().get(0));
                Expression procedureNameArg = unwrapNamedArgument(procedureName.getArguments().get(0));
                Expression rowMapperArg = unwrapNamedArgument(rowMapper.getArguments().get(0));

                // skip when any value is not a simple expression or uses a variable declared between
                // the constructor and the setter.
                if (isNotFoldable(dataSourceArg, intermediates) ||
                    isNotFoldable(procedureNameArg, intermediates) ||
                    isNotFoldable(rowMapperArg, intermediates)) {
                    return null;
                }

                // bail on any further matching setter on the reader elsewhere in the block
                if (hasExtraFoldedSetter(block, reader, dataSource, procedureName, rowMapper)) {
                    return null;
                }

                return new Arguments(dataSourceArg, procedureNameArg, rowMapperArg);
            }

            /**
             * Returns true when the block contains a {@code setDataSource}/{@code setProcedureName}/{@code setRowMapper}
             * call on the reader besides the given ones, so that the recipe leaves the reader alone.
             */
            private boolean hasExtraFoldedSetter(J.Block block, J.VariableDeclarations.NamedVariable reader,
                                                 J.MethodInvocation... folded) {
                // Identity rather than equality is used, so that only these exact invocation
                // instances count as folded.
                Set<J.MethodInvocation> foldedSetters = Collections.newSetFromMap(new IdentityHashMap<>());
                foldedSetters.addAll(Arrays.asList(folded));
                AtomicBoolean extraFoldedSetter = new JavaVisitor<AtomicBoolean>() {
                    @Override
                    public J visitMethodInvocation(J.MethodInvocation method, AtomicBoolean found) {
                        if (!foldedSetters.contains(method) &&
                            (SET_DATA_SOURCE.matches(method) || SET_DATA_SOURCE_ON_RECEIVER.matches(method) ||
                             SET_PROCEDURE_NAME.matches(method) || SET_ROW_MAPPER.matches(method)) &&
                            method.getSelect() instanceof J.Identifier &&
                            refersTo((J.Identifier) method.getSelect(), reader)) {
                            found.set(true);
                            // Children are not visited once a match is found; the flag stays true.
                            return method;
                        }
                        return super.visitMethodInvocation(method, found);
                    }
                }.reduce(block, new AtomicBoolean(false));
                return extraFoldedSetter.get();
            }

            /**
             * Returns the 0-based index of {@code target} in {@code statements}, or -1 if it is not
             * present. Uses reference equality.
             */
            private int indexOf(List<Statement> statements, Statement target) {
                for (int i = 0; i < statements.size(); i++) {
                    if (statements.get(i) == target) {
                        return i;
                    }
                }
                return -1;
            }

            private boolean isInvocationOn(Statement statement, J.VariableDeclarations.NamedVariable reader) {
                if (!(statement instanceof J.MethodInvocation)) {
                    return false;
                }
                Expression select = ((J.MethodInvocation) statement).getSelect();
                return select instanceof J.Identifier && refersTo((J.Identifier) select, reader);
            }

            /**
             * Returns true when the setter argument is not a literal/identifier/field access/method call/
             * {@code new}/lambda, or when it references a variable declared between the constructor and
             * the setter.
             */
            private boolean isNotFoldable(Expression arg, List<J.VariableDeclarations.NamedVariable> intermediates) {
                // Anything else returns true, for example binary or ternary expressions and casts.
                return (!(arg instanceof J.Literal)
                                && !(arg instanceof J.Identifier)
                                && !(arg instanceof J.FieldAccess)
                                && !(arg instanceof J.MethodInvocation)
                                && !(arg instanceof J.NewClass)
                                && !(arg instanceof J.Lambda)
                ) || referencesAny(arg, intermediates);
            }

            /**
             * Kotlin's named-argument syntax wraps the argument as {@code name = expr} in a J.Assignment.
             * Strip the name when copying the value into the constructor call.
             */
            private Expression unwrapNamedArgument(Expression arg) {
                return arg instanceof J.Assignment ?
                        ((J.Assignment) arg).getAssignment() :
                        arg;
            }

            private boolean referencesAny(J tree, List<J.VariableDeclarations.NamedVariable> variables) {
                // With nothing to look for, the visitor is not run.
                if (variables.isEmpty()) {
                    return false;
                }
                AtomicBoolean found = new JavaVisitor<AtomicBoolean>() {
                    @Override
                    public J visitIdentifier(J.Identifier ident, AtomicBoolean found) {
                        for (J.VariableDeclarations.NamedVariable variable : variables) {
                            if (refersTo(ident, variable)) {
                                found.set(true);
                                break;
                            }
                        }
                        return ident;
                    }
                }.reduce(tree, new AtomicBoolean(false));
                return found.get();
            }

            private boolean refersTo(J.Identifier ident, J.VariableDeclarations.NamedVariable variable) {
                JavaType.Variable declared = variable.getVariableType();
                JavaType.Variable referenced = ident.getFieldType();
                // When either type is missing or they differ, an identifier with the same simple
                // name still counts as a reference, including one that shadows the reader.
                if (declared != null && referenced != null && declared.equals(referenced)) {
                    return true;
                }
                // otherwise fall back to comparing names
                return ident.getSimpleName().equals(variable.getSimpleName());
            }
        });
    }

    /**
     * Captured setter arguments driving the constructor fold.
     */
    static class Arguments {
        /**
         * These hold the already unwrapped values, with Kotlin named-argument wrappers removed.
         */
        final Expression dataSource;
        final Expression procedureName;
        final Expression rowMapper;

        Arguments(Expression dataSource, Expression procedureName, Expression rowMapper) {
            this.dataSource = dataSource;
            this.procedureName = procedureName;
            this.rowMapper = rowMapper;
        }
    }
}
