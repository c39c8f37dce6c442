/*
 * Upgrades `@Bean` factory methods that call the six-argument `WebEndpointDiscoverer` constructor
 * to its eight-argument form. `visitMethodDeclaration` appends two `ObjectProvider` parameters,
 * `additionalPathsMappers` and `operationFilters`, to such a method. It then descends into the
 * body, where `visitNewClass` rewrites the constructor call to pass ordered lists from those
 * providers. The order matters: the rewritten call names the new parameters, so it only compiles
 * after the signature change. Files that never reference `WebEndpointDiscoverer` are skipped by
 * the precondition.
 */
package io.moderne.java.spring.boot3;

import java.util.List;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.service.AnnotationService;
import org.openrewrite.java.trait.MethodAccess;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.MethodCall;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.trait.Trait;

public class MigrateWebEndpointDiscovererConstructor extends Recipe {
    private static final String OBJECT_PROVIDER_FQN = "org.springframework.beans.factory.ObjectProvider";
    private static final String OPERATION_FILTER_FQN = "org.springframework.boot.actuate.endpoint.OperationFilter";
    private static final String WEB_OPERATION_FQN = "org.springframework.boot.actuate.endpoint.web.WebOperation";
    private static final String ADDITIONAL_PATHS_MAPPER_FQN = "org.springframework.boot.actuate.endpoint.web.AdditionalPathsMapper";
    /**
     * Artifact names placed on the template parser classpath so that `ObjectProvider`,
     * `OperationFilter`, `WebOperation` and `AdditionalPathsMapper` resolve in the generated code.
     */
    private static final String[] SPRING_DEPENDENCIES = new String[] {
            "spring-context",
            "spring-beans",
            "spring-boot-actuator-3"
    };
    
    @Getter
    final String displayName = "Migrate WebEndpointDiscoverer 6-parameter constructor to 8-parameter";

    @Getter
    final String description = "The 6-parameter constructor of `WebEndpointDiscoverer` has been deprecated in Spring Boot 3.3. " +
            "This recipe adds two new parameters (`AdditionalPathsMapper` and `OperationFilter<WebOperation>`) to the constructor " +
            "and updates the Bean method signature to inject them as `ObjectProvider` types.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Matches by the exact six declared parameter types, so calls to constructors with other
        // signatures are ignored. The matcher is built fresh on each `getVisitor` call and
        // captured by the anonymous visitor.
        MethodMatcher CONSTRUCTOR_MATCHER = new MethodMatcher(
                "org.springframework.boot.actuate.endpoint.web.annotation.WebEndpointDiscoverer <constructor>(" +
                        "org.springframework.context.ApplicationContext, " +
                        "org.springframework.boot.actuate.endpoint.invoke.ParameterValueMapper, " +
                        "org.springframework.boot.actuate.endpoint.web.EndpointMediaTypes, " +
                        "java.util.List, " +
                        "java.util.Collection, " +
                        "java.util.Collection)");
        AnnotationMatcher SPRING_BEAN_MATCHER = new AnnotationMatcher("org.springframework.context.annotation.Bean");

        return Preconditions.check(new UsesType<>("org.springframework.boot.actuate.endpoint.web.annotation.WebEndpointDiscoverer", false), new JavaIsoVisitor<>() {
            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Methods without `@Bean` are returned without visiting their bodies, so no
                // constructor inside them is rewritten.
                if (!service(AnnotationService.class).matches(getCursor(), SPRING_BEAN_MATCHER)) {
                    return method;
                }

                // check if we're actually using WebEndpointDiscoverer.
                boolean deprecatedConstructorCalled = new MethodAccess.Matcher(CONSTRUCTOR_MATCHER)
                        .lower(getCursor())
                        .map(Trait::getTree)
                        .map(MethodCall::getArguments)
                        .mapToInt(List::size)
                        .anyMatch(i -> i == 6);

                if (!deprecatedConstructorCalled) {
                    return method;
                }

                // These imports are only added if the finished file actually uses the types, which
                // the new parameters and call arguments do.
                maybeAddImport(OBJECT_PROVIDER_FQN);
                maybeAddImport(OPERATION_FILTER_FQN);
                maybeAddImport(WEB_OPERATION_FQN);
                maybeAddImport(ADDITIONAL_PATHS_MAPPER_FQN);

                // A method declared with no parameters holds a single `J.Empty` placeholder, which
                // is dropped first. For example, `discoverer(ApplicationContext c)` becomes
                // `discoverer(ApplicationContext c, ObjectProvider<AdditionalPathsMapper>
                // additionalPathsMappers, ObjectProvider<OperationFilter<WebOperation>>
                // operationFilters)`.
                J.MethodDeclaration m = method.withParameters(ListUtils.concat(ListUtils.concat(
                                ListUtils.filter(method.getParameters(), p -> !(p instanceof J.Empty)),
                                createNamedVariable("ObjectProvider<AdditionalPathsMapper> additionalPathsMappers", method, ctx)),
                        createNamedVariable("ObjectProvider<OperationFilter<WebOperation>> operationFilters", method, ctx)));

                // The cursor must point at the updated declaration so that child visits and the
                // context-sensitive template see the new parameters in scope.
                updateCursor(m);
                m = super.visitMethodDeclaration(m, ctx);
                // Formatting fixes the spacing of the appended parameters and of the rewritten
                // constructor call.
                return autoFormat(m, ctx);
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                // only the @Bean methods visited above declare the new parameters
                if (!CONSTRUCTOR_MATCHER.matches(newClass) || getCursor().firstEnclosing(J.MethodDeclaration.class) == null) {
                    return newClass;
                }

                // The matcher guarantees six arguments, so indexes 0 to 5 exist.
                List<Expression> args = newClass.getArguments();
                // The template fills its placeholders in order. Arguments 0 to 3 keep their place,
                // `additionalPathsMappers` goes fifth, the original arguments 4 and 5 move to
                // sixth and seventh, and `operationFilters` goes last. Context sensitivity lets
                // the two parameter names resolve against the enclosing method.
                newClass = JavaTemplate.builder("new WebEndpointDiscoverer(" +
                                "#{any(org.springframework.context.ApplicationContext)}, " +
                                "#{any(org.springframework.boot.actuate.endpoint.invoke.ParameterValueMapper)}, " +
                                "#{any(org.springframework.boot.actuate.endpoint.web.EndpointMediaTypes)}, " +
                                "#{any(java.util.List)}, " +
                                "additionalPathsMappers.orderedStream().toList(), " +
                                "#{any(java.util.Collection)}, " +
                                "#{any(java.util.Collection)}, " +
                                "operationFilters.orderedStream().toList())")
                        .contextSensitive()
                        .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, SPRING_DEPENDENCIES))
                        .imports(OBJECT_PROVIDER_FQN, OPERATION_FILTER_FQN, WEB_OPERATION_FQN, ADDITIONAL_PATHS_MAPPER_FQN)
                        .build()
                        .apply(updateCursor(newClass),
                                newClass.getCoordinates().replace(),
                                args.get(0), args.get(1), args.get(2), args.get(3), args.get(4), args.get(5));
                return newClass;
            }

            // Builds one parameter by applying the declaration as the method's entire parameter
            // list on a copy, then taking its first parameter. The copied method itself is
            // discarded, so the caller controls where the parameter is placed.
            private Statement createNamedVariable(String declaration, J.MethodDeclaration method, ExecutionContext ctx) {
                return ((J.MethodDeclaration) JavaTemplate.builder(declaration)
                        .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, SPRING_DEPENDENCIES))
                        .imports(OBJECT_PROVIDER_FQN, OPERATION_FILTER_FQN, WEB_OPERATION_FQN, ADDITIONAL_PATHS_MAPPER_FQN)
                        .build()
                        .apply(getCursor(), method.getCoordinates().replaceParameters()))
                        .getParameters().get(0);
            }
        });
    }
}
