/*
 * Changes method declarations whose body creates a TaskExecutorJobOperator with new and calls its
 * afterPropertiesSet() but never calls setJobRegistry(..), giving each a JobRegistry parameter and
 * a registry call. The visitor works in one depth-first pass. Visits of invocations and variable
 * declarations run before their enclosing method's post-order code, and they leave flags and the
 * operator's variable name as cursor messages on the nearest enclosing method declaration.
 * visitMethodDeclaration then reads those messages and, only when all conditions hold, reuses or
 * appends the parameter before a nested visitor inserts the call.
 */
package io.moderne.java.spring.batch;

import java.util.List;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Spring Batch 6 replaces {@code TaskExecutorJobLauncher} with {@code TaskExecutorJobOperator}, and the new class requires
 * that {@code setJobRepository(...)} AND {@code setJobRegistry(...)} are both called before {@code afterPropertiesSet()}. When a
 * {@code TaskExecutorJobOperator} is constructed and manually initialized (typically in a {@code @Bean} factory method) without calling
 * {@code setJobRegistry(...)}, this recipe adds a {@code JobRegistry} parameter to the enclosing method and inserts a
 * {@code setJobRegistry(JobRegistry)} call right after the operator's declaration.
 * <p>
 * Example input:
 * <pre>
 * &#64;Bean
 * TaskExecutorJobOperator createTaskExecutorJobOperator(JobRepository jobRepository) throws Exception {
 *     var taskExecutorJobLauncher = new TaskExecutorJobOperator();
 *     taskExecutorJobLauncher.setJobRepository(jobRepository);
 *     taskExecutorJobLauncher.afterPropertiesSet();
 *     return taskExecutorJobLauncher;
 * }
 * </pre>
 * <p>
 * Expected output:
 * <pre>
 * &#64;Bean
 * TaskExecutorJobOperator createTaskExecutorJobOperator(JobRepository jobRepository, JobRegistry jobRegistry) throws Exception {
 *     var taskExecutorJobLauncher = new TaskExecutorJobOperator();
 *     taskExecutorJobLauncher.setJobRegistry(jobRegistry);
 *     taskExecutorJobLauncher.setJobRepository(jobRepository);
 *     taskExecutorJobLauncher.afterPropertiesSet();
 *     return taskExecutorJobLauncher;
 * }
 * </pre>
 * <p>
 * If a {@code JobRegistry} parameter already exists on the enclosing method, it is reused.
 */
@Getter
public class AddJobRegistryToTaskExecutorJobOperator extends Recipe {

    /**
     * Fully qualified name shared by the type checks, both method matchers and the template
     * placeholder types.
     */
    private static final String TASK_EXECUTOR_JOB_OPERATOR = "org.springframework.batch.core.launch.support.TaskExecutorJobOperator";
    private static final String JOB_REGISTRY = "org.springframework.batch.core.configuration.JobRegistry";
    /**
     * Name given only to an added parameter; an existing JobRegistry parameter keeps its own name,
     * because its identifier is reused as the call argument.
     */
    private static final String JOB_REGISTRY_PARAM = "jobRegistry";
    /**
     * Classpath resources handed to both templates so the Spring Batch types in the generated
     * snippets can be attributed.
     */
    private static final String[] BATCH_6_CLASSPATH = {
            "spring-batch-core-6.0.+",
            "spring-batch-infrastructure-6.0.+",
            "spring-beans-6",
            "spring-core-5"
    };

    /**
     * Matches only the no-argument afterPropertiesSet() on the operator type, while the
     * setJobRegistry matcher below accepts any argument list.
     */
    private static final MethodMatcher AFTER_PROPERTIES_SET = new MethodMatcher(TASK_EXECUTOR_JOB_OPERATOR + " afterPropertiesSet()");
    private static final MethodMatcher SET_JOB_REGISTRY = new MethodMatcher(TASK_EXECUTOR_JOB_OPERATOR + " setJobRegistry(..)");

    /**
     * Keys for cursor messages stored on the enclosing method declaration; the two call flags hold
     * Boolean.TRUE and the operator key holds the variable's simple name.
     */
    private static final String CALLS_AFTER_PROPERTIES_SET = "callsAfterPropertiesSet";
    private static final String CALLS_SET_JOB_REGISTRY = "callsSetJobRegistry";
    private static final String OPERATOR_VARIABLE = "operatorVariable";

    final String displayName = "Add `setJobRegistry(..)` to manually configured `TaskExecutorJobOperator`";

    final String description = "Spring Batch 6 replaced `TaskExecutorJobLauncher` with `TaskExecutorJobOperator`, which requires " +
                         "both `setJobRepository(..)` and `setJobRegistry(..)` to be called before `afterPropertiesSet()`. " +
                         "When a `TaskExecutorJobOperator` is constructed and initialized manually (typically in a `@Bean` factory method) " +
                         "without a `setJobRegistry(..)` call, add a `JobRegistry` parameter to the enclosing method and " +
                         "call `setJobRegistry(..)` so the operator is fully configured.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // UsesType limits the visitor to source files that reference the operator type; other
        // files are returned untouched.
        return Preconditions.check(
                new UsesType<>(TASK_EXECUTOR_JOB_OPERATOR, false),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // Super runs first so invocations nested in the arguments are also
                        // recorded. A call inside a lambda counts for the surrounding method,
                        // while one inside an anonymous class's method counts only for that inner
                        // method.
                        J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);
                        // The flags only record that such a call exists somewhere in the method,
                        // not on which variable or in what order.
                        if (AFTER_PROPERTIES_SET.matches(mi)) {
                            getCursor().putMessageOnFirstEnclosing(J.MethodDeclaration.class, CALLS_AFTER_PROPERTIES_SET, Boolean.TRUE);
                        } else if (SET_JOB_REGISTRY.matches(mi)) {
                            getCursor().putMessageOnFirstEnclosing(J.MethodDeclaration.class, CALLS_SET_JOB_REGISTRY, Boolean.TRUE);
                        }
                        return mi;
                    }

                    @Override
                    public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                        J.VariableDeclarations vd = super.visitVariableDeclarations(multiVariable, ctx);
                        if (isTaskExecutorJobOperatorDeclaration(vd)) {
                            // Parameters never match here because they have no new initializer. If
                            // a method declares several matching operators, the later visit
                            // replaces the stored name.
                            getCursor().putMessageOnFirstEnclosing(J.MethodDeclaration.class, OPERATOR_VARIABLE,
                                    vd.getVariables().get(0).getSimpleName());
                        }
                        return vd;
                    }

                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        // Post-order: super has already visited the whole body, so the current
                        // cursor holds every message the body's visits left.
                        J.MethodDeclaration md = super.visitMethodDeclaration(method, ctx);
                        String operatorName = getCursor().getMessage(OPERATOR_VARIABLE);
                        // The method is left alone unless an operator was declared,
                        // afterPropertiesSet() was called and setJobRegistry(..) was not. A null
                        // method type is also skipped because addJobRegistryParameter rebuilds
                        // that type.
                        if (operatorName == null || getCursor().getMessage(CALLS_AFTER_PROPERTIES_SET) == null ||
                            getCursor().getMessage(CALLS_SET_JOB_REGISTRY) != null || md.getMethodType() == null) {
                            return md;
                        }

                        // Any parameter already typed JobRegistry is reused whatever its name.
                        // Otherwise one is appended and looked up again; that lookup yields null
                        // if the new parameter carries no JobRegistry type, and
                        // insertSetJobRegistryCall then changes nothing.
                        J.Identifier registry = jobRegistryParameter(md);
                        if (registry == null) {
                            md = addJobRegistryParameter(md, ctx);
                            registry = jobRegistryParameter(md);
                        }
                        return insertSetJobRegistryCall(md, operatorName, registry, ctx);
                    }

                    private J.MethodDeclaration addJobRegistryParameter(J.MethodDeclaration md, ExecutionContext ctx) {
                        // maybeAddImport handles the file's import, whereas the template's
                        // imports(...) only serve parsing of the snippet.
                        maybeAddImport(JOB_REGISTRY);
                        // replaceParameters produces a method whose parameter list is just the new
                        // declaration. Only that declaration is taken and the rest of the result
                        // is discarded, so the original parameters are kept and appended to.
                        J.VariableDeclarations param = (J.VariableDeclarations) ((J.MethodDeclaration) JavaTemplate.builder("JobRegistry " + JOB_REGISTRY_PARAM)
                                .contextSensitive()
                                .imports(JOB_REGISTRY)
                                .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, BATCH_6_CLASSPATH))
                                .build()
                                .apply(getCursor(), md.getCoordinates().replaceParameters())).getParameters().get(0);
                        // A no-argument method holds a single J.Empty parameter, which must be
                        // dropped rather than followed by a comma. Example: foo() becomes
                        // foo(JobRegistry jobRegistry), while foo(JobRepository r) becomes
                        // foo(JobRepository r, JobRegistry jobRegistry) with one space after the
                        // comma.
                        boolean noParameters = md.getParameters().get(0) instanceof J.Empty;
                        param = param.withPrefix(noParameters ? Space.EMPTY : Space.SINGLE_SPACE);
                        // The method type and the name identifier's type are both extended with
                        // the new parameter's type, so type-aware code sees the changed signature.
                        JavaType.Method methodType = md.getMethodType()
                                .withParameterTypes(ListUtils.concat(md.getMethodType().getParameterTypes(),
                                        param.getVariables().get(0).getType()));
                        return md.withParameters(noParameters ? List.of(param) : ListUtils.concat(md.getParameters(), param))
                                .withMethodType(methodType)
                                .withName(md.getName().withType(methodType));
                    }

                    // The registry identifier is nullable because the lookup after adding a
                    // parameter can fail; in that case the method is returned without an inserted
                    // call.
                    private J.MethodDeclaration insertSetJobRegistryCall(J.MethodDeclaration md, String operatorName, J.@Nullable Identifier registry,
                                                                         ExecutionContext ctx) {
                        if (registry == null) {
                            return md;
                        }
                        // Nested visitor over just this method, started from the parent cursor so
                        // the context-sensitive template sees the real enclosing code.
                        return (J.MethodDeclaration) new JavaIsoVisitor<ExecutionContext>() {
                            @Override
                            public J.Block visitBlock(J.Block block, ExecutionContext ctx) {
                                // Every block in the method, nested ones included, is scanned
                                // after its children. The first declaration of the recorded
                                // operator name gets the call inserted directly after it, and the
                                // changed block is returned at once.
                                J.Block b = super.visitBlock(block, ctx);
                                for (Statement statement : b.getStatements()) {
                                    if (isTaskExecutorJobOperatorDeclaration(statement) &&
                                        ((J.VariableDeclarations) statement).getVariables().get(0).getSimpleName().equals(operatorName)) {
                                        J.VariableDeclarations operator = (J.VariableDeclarations) statement;
                                        // The placeholders take the operator's name identifier and
                                        // the registry identifier with prefixes cleared, so no
                                        // stray whitespace lands inside the call. Example:
                                        // operator op and parameter jobRegistry yield
                                        // op.setJobRegistry(jobRegistry) right below the
                                        // declaration.
                                        return JavaTemplate.builder("#{any(" + TASK_EXECUTOR_JOB_OPERATOR + ")}.setJobRegistry(#{any(" + JOB_REGISTRY + ")})")
                                                .contextSensitive()
                                                .javaParser(JavaParser.fromJavaVersion()
                                                        .classpathFromResources(ctx, BATCH_6_CLASSPATH))
                                                .build()
                                                .apply(getCursor(), operator.getCoordinates().after(),
                                                        operator.getVariables().get(0).getName().withPrefix(Space.EMPTY),
                                                        registry.withPrefix(Space.EMPTY));
                                    }
                                }
                                // Blocks without that declaration are returned as visited.
                                return b;
                            }
                        }.visitNonNull(md, ctx, getCursor().getParentOrThrow());
                    }
                });
    }

    /**
     * True only for a declaration of the operator's type where some variable is initialized by a
     * new expression; an operator obtained from a factory call or assigned later does not count.
     */
    private static boolean isTaskExecutorJobOperatorDeclaration(Statement statement) {
        if (!(statement instanceof J.VariableDeclarations)) {
            return false;
        }
        J.VariableDeclarations vd = (J.VariableDeclarations) statement;
        return TypeUtils.isOfClassType(vd.getType(), TASK_EXECUTOR_JOB_OPERATOR) &&
               vd.getVariables().stream().anyMatch(v -> v.getInitializer() instanceof J.NewClass);
    }

    /**
     * Returns the name identifier of the first parameter declared as JobRegistry, or null; the
     * J.Empty placeholder of an empty list fails the instanceof check and is skipped.
     */
    private static J.@Nullable Identifier jobRegistryParameter(J.MethodDeclaration md) {
        for (Statement parameter : md.getParameters()) {
            if (parameter instanceof J.VariableDeclarations) {
                J.VariableDeclarations vd = (J.VariableDeclarations) parameter;
                if (TypeUtils.isOfClassType(vd.getType(), JOB_REGISTRY)) {
                    return vd.getVariables().get(0).getName();
                }
            }
        }
        return null;
    }
}
