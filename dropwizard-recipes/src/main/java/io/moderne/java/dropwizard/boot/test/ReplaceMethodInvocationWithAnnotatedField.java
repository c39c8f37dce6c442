/*
 * Exposes `ReplaceInvocationsWithAnnotatedFieldVisitor` as a configurable recipe that replaces any
 * method call with an injected annotated field. The user's method pattern both gates which sources
 * are visited and builds the matcher. The type string becomes a `JavaType` for the new field.
 * Stubbing is off here, so `classpathResources` must provide the field type as well as the
 * annotation.
 */
package io.moderne.java.dropwizard.boot.test;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.JavaType;

@Value
@EqualsAndHashCode(callSuper = false)
public class ReplaceMethodInvocationWithAnnotatedField extends Recipe {

    /**
     * Used twice: for the `UsesMethod` precondition and for a matcher that also matches overriding
     * methods.
     */
    @Option(displayName = "Method pattern",
            description = "A method pattern matched against the invocation to replace. " +
                          "A [method pattern](https://docs.openrewrite.org/reference/method-patterns) is used to find matching method invocations. " +
                          "For example, to find all method invocations in the Guava library, use the pattern: " +
                          "`com.google.common..*#*(..)`.<br/><br/>The pattern format is `<PACKAGE>#<METHOD_NAME>(<ARGS>)`. " +
                          "<br/><br/>`..*` includes all subpackages of `com.google.common`. " +
                          "<br/>`*(..)` matches any method name with any number of arguments. " +
                          "<br/><br/>For more specific queries, like Guava's `ImmutableMap`, use `com.google.common.collect.ImmutableMap#*(..)` to narrow down the results.",
            example = "io.dropwizard.testing.junit5.DropwizardAppExtension getLocalPort()")
    String methodPattern;

    /**
     * `JavaType.buildType` turns a keyword like `int` into a primitive type, which takes the
     * keyword branch of the field template; any other name becomes a class type.
     */
    @Option(displayName = "Field type",
            description = "Either a primitive keyword (e.g. `int`) or a fully qualified class name for the field's type.",
            example = "int")
    String fieldType;

    /**
     * Only the text after the last dot appears in the generated field, and the full name is added
     * as an import.
     */
    @Option(displayName = "Annotation",
            description = "Fully qualified annotation type to place on the new field.",
            example = "org.springframework.boot.test.web.server.LocalServerPort")
    String annotationFqn;

    @Option(displayName = "Preferred field name",
            description = "Name to give the new field. If a same-named field already exists in the class, an " +
                          "incrementing suffix is appended to avoid collision.",
            example = "localPort")
    String preferredFieldName;

    /**
     * Because the field type is not stubbed here, these resources must resolve both the annotation
     * and a non-primitive field type.
     */
    @Option(displayName = "Classpath resources",
            description = "Resource patterns passed to the JavaParser used by the field-injection template.",
            example = "spring-boot-test-3.*")
    List<String> classpathResources;

    String displayName = "Replace a method invocation with a reference to an annotated field";

    String description = "For each class containing an invocation matching the configured method pattern, introduces an " +
               "annotated field of the requested type and rewrites every matching invocation in that class to " +
               "reference the new field. If a field with the same annotation and type already exists, its name is " +
               "reused.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Sources with no call matching `methodPattern` are skipped before the visitor runs.
        return Preconditions.check(
                new UsesMethod<>(methodPattern),
                new ReplaceInvocationsWithAnnotatedFieldVisitor(
                        new MethodMatcher(methodPattern, true),
                        JavaType.buildType(fieldType),
                        annotationFqn,
                        preferredFieldName,
                        classpathResources,
                        false));
    }
}
