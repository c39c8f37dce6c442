/*
 * Inserts an annotated field into each class that contains matching invocations and rewrites those
 * invocations to read the field. The class visit picks the field name and adds the field if
 * needed. It then stores the name as a cursor message before descending. During that descent,
 * `visitMethodInvocation` reads the nearest stored name and swaps each matching call for an
 * identifier. The message must be set before `super.visitClassDeclaration` runs, or no invocation
 * beneath it would see a name. All other fields are fixed configuration supplied by the recipes.
 */
package io.moderne.java.dropwizard.boot.test;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Tree;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.VariableNameUtils;
import org.openrewrite.java.trait.MethodAccess;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.marker.Markers;

/**
 * Rewrites invocations of a method matching {@link #matcher} in classes where some such invocation exists.
 * Introduces a new field of {@link #fieldType} annotated with {@link #annotationFqn},
 * then replaces each matching invocation with a reference to that field.
 * <p>
 * If a field with the same annotation and type already exists in the class, its existing name is reused instead of generating a new one.
 */
@AllArgsConstructor
class ReplaceInvocationsWithAnnotatedFieldVisitor extends JavaVisitor<ExecutionContext> {

    /**
     * `getNearestMessage` walks up the cursor. An inner class with its own matches stores its own
     * name, which shadows the outer class's name for calls inside it.
     */
    private static final String FIELD_NAME_KEY = "ReplaceInvocationsWithAnnotatedFieldVisitor.fieldName";

    private final MethodMatcher matcher;
    /**
     * Either a primitive or a class type; it also becomes the type of every replacement
     * identifier.
     */
    private final JavaType fieldType;
    private final String annotationFqn;
    private final String preferredFieldName;
    private final List<String> classpathResources;
    /**
     * When true, a stub class for the field type is given to the template parser so the type
     * resolves without being on the classpath.
     */
    private final boolean stubFieldType;

    @Override
    public J visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
        // Searches the whole class subtree, so a match only inside a nested class still makes this
        // class qualify.
        boolean hasMatch = new MethodAccess.Matcher(matcher)
                .lower(getCursor())
                .findFirst()
                .isPresent();
        if (!hasMatch) {
            return super.visitClassDeclaration(classDecl, ctx);
        }

        // Reuse an existing field with the same annotation+type if one is already present.
        Optional<String> existing = findExistingField(classDecl, annotationFqn, fieldType);
        // The generated name is checked against names visible at this cursor. On a clash an
        // increasing number is appended instead of shadowing an existing variable.
        String fieldName = existing.orElseGet(() ->
                VariableNameUtils.generateVariableName(
                        preferredFieldName,
                        getCursor(),
                        VariableNameUtils.GenerationStrategy.INCREMENT_NUMBER
                )
        );

        J.ClassDeclaration cd = classDecl;
        // Imports and the new field are added only when no suitable field exists; a reused field
        // already has them.
        if (!existing.isPresent()) {
            maybeAddImport(annotationFqn);
            if (fieldType instanceof JavaType.FullyQualified) {
                maybeAddImport(((JavaType.FullyQualified) fieldType).getFullyQualifiedName());
            }
            cd = addAnnotatedField(cd, ctx, fieldName);
        }

        getCursor().putMessage(FIELD_NAME_KEY, fieldName);
        return super.visitClassDeclaration(cd, ctx);
    }

    @Override
    public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
        // Visiting children first rewrites matching calls nested in arguments or the receiver
        // before the outer call is checked.
        J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);
        if (!matcher.matches(mi)) {
            return mi;
        }
        String name = getCursor().getNearestMessage(FIELD_NAME_KEY);
        // Null when the call is not inside a class that stored a field name.
        if (name == null) {
            return mi;
        }
        // The whole call, receiver included, becomes the bare field name, keeping the prefix
        // whitespace. For example, `APP.getConfiguration().getPort()` turns into
        // `configuration.getPort()`.
        return new J.Identifier(
                Tree.randomId(),
                mi.getPrefix(),
                Markers.EMPTY,
                Collections.emptyList(),
                name,
                fieldType,
                null);
    }

    /**
     * Builds the field from text and inserts it as the first statement of the class body. The
     * annotation is written by simple name, for example `Autowired` from its fully qualified name,
     * and resolved through the template import.
     */
    private J.ClassDeclaration addAnnotatedField(J.ClassDeclaration cd, ExecutionContext ctx, String fieldName) {
        String annotationType = annotationFqn.substring(annotationFqn.lastIndexOf('.') + 1);
        JavaParser.Builder<? extends JavaParser, ?> parser = JavaParser.fromJavaVersion()
                .classpathFromResources(ctx, classpathResources.toArray(new String[0]));

        if (fieldType instanceof JavaType.Primitive) {
            JavaType.Primitive primitive = (JavaType.Primitive) fieldType;
            // A primitive field uses the keyword, for example `int localPort;`, and needs no type
            // import.
            return JavaTemplate.builder(
                            "@" + annotationType + "\n" + primitive.getKeyword() + " " + fieldName + ";")
                    .contextSensitive()
                    .javaParser(parser)
                    .imports(annotationFqn)
                    .build()
                    .apply(getCursor(), cd.getBody().getCoordinates().firstStatement());
        }

        JavaType.FullyQualified fq = TypeUtils.asFullyQualified(fieldType);

        // The stub declares an empty public class in the type's package. For example,
        // `com.example.AppConfig` gives `package com.example; public class AppConfig {}`, and a
        // type in the default package omits the package clause.
        if (stubFieldType) {
            String packageName = fq.getPackageName();
            String stub = packageName.isEmpty()
                    ? "public class " + fq.getClassName() + " {}"
                    : "package " + packageName + "; public class " + fq.getClassName() + " {}";
            parser = parser.dependsOn(stub);
        }

        return JavaTemplate.builder(
                        "@" + annotationType + "\n" + fq.getClassName() + " " + fieldName + ";")
                .contextSensitive()
                .javaParser(parser)
                .imports(fq.getFullyQualifiedName(), annotationFqn)
                .build()
                .apply(getCursor(), cd.getBody().getCoordinates().firstStatement());
    }

    private static Optional<String> findExistingField(J.ClassDeclaration cd, String annotationFqn, JavaType fieldType) {
        return cd.getBody().getStatements().stream()
                .filter(J.VariableDeclarations.class::isInstance)
                .map(J.VariableDeclarations.class::cast)
                .filter(vd -> TypeUtils.isOfType(vd.getType(), fieldType))
                .filter(vd -> vd.getLeadingAnnotations().stream()
                        .anyMatch(a -> TypeUtils.isOfClassType(a.getType(), annotationFqn)))
                .flatMap(vd -> vd.getVariables().stream())
                .map(J.VariableDeclarations.NamedVariable::getSimpleName)
                .findFirst();
    }
}
