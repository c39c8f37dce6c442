package io.moderne.java.spring.boot3;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Comment;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaSourceFile;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TextComment;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.kotlin.KotlinParser;
import org.openrewrite.kotlin.KotlinTemplate;
import org.openrewrite.kotlin.tree.K;

@EqualsAndHashCode(callSuper = false)
public class ReplaceMockitoBeanWithBeanMethod extends Recipe {

    private static final String CONFIGURATION_FQN =
            "org.springframework.context.annotation.Configuration";
    private static final String TEST_CONFIGURATION_FQN =
            "org.springframework.boot.test.context.TestConfiguration";
    private static final String MOCKITO_BEAN_FQN =
            "org.springframework.test.context.bean.override.mockito.MockitoBean";
    private static final String MOCKITO_SPY_BEAN_FQN =
            "org.springframework.test.context.bean.override.mockito.MockitoSpyBean";
    private static final String BEAN_FQN =
            "org.springframework.context.annotation.Bean";
    private static final String MOCKITO_FQN = "org.mockito.Mockito";

    private static final String[] TEMPLATE_CLASSPATH = { "spring-context-6", "mockito-core-5" };
    /**
     * Matched by exact text equality, leading space included, when stripping comments from the
     * field and its annotations.
     */
    private static final String TODO_MSG =
            " TODO migrate into a test class, see https://docs.spring.io/spring-framework/reference/testing/annotations/integration-spring/annotation-mockitobean.html";

    private static final AnnotationMatcher CONFIGURATION_MATCHER =
            new AnnotationMatcher("@" + CONFIGURATION_FQN, true);
    private static final AnnotationMatcher MOCKITO_BEAN_MATCHER =
            new AnnotationMatcher("@" + MOCKITO_BEAN_FQN);
    private static final AnnotationMatcher MOCKITO_SPY_BEAN_MATCHER =
            new AnnotationMatcher("@" + MOCKITO_SPY_BEAN_FQN);

    /**
     * Lombok generates `getDisplayName` and `getDescription` from these fields, satisfying the
     * `Recipe` contract.
     */
    @Getter
    final String displayName = "Replace `@MockitoBean` and `@MockitoSpyBean` with `@Bean` methods in `@Configuration` classes";

    @Getter
    final String description = "`@MockitoBean` and `@MockitoSpyBean` only work in test classes, not in `@Configuration` classes. " +
               "This recipe converts annotated fields into `@Bean` methods using `Mockito.mock()` or `Mockito.spy()`.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Only files that reference a configuration annotation and at least one of the two Mockito
        // override annotations are visited at all.
        return Preconditions.check(
                Preconditions.and(
                        Preconditions.or(
                                new UsesType<>(CONFIGURATION_FQN, false),
                                new UsesType<>(TEST_CONFIGURATION_FQN, false)
                        ),
                        Preconditions.or(
                                new UsesType<>(MOCKITO_BEAN_FQN, false),
                                new UsesType<>(MOCKITO_SPY_BEAN_FQN, false)
                        )
                ),
                new JavaVisitor<ExecutionContext>() {
                    @Override
                    public J visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                        if (classDecl.getLeadingAnnotations().stream()
                                .noneMatch(CONFIGURATION_MATCHER::matches)) {
                            // Returning without calling super skips every member of this class, so
                            // fields in non-configuration classes and in classes nested inside
                            // them stay untouched.
                            return classDecl;
                        }
                        return super.visitClassDeclaration(classDecl, ctx);
                    }

                    @Override
                    public J visitVariableDeclarations(J.VariableDeclarations varDecl, ExecutionContext ctx) {
                        boolean isMock = varDecl.getLeadingAnnotations().stream()
                                .anyMatch(MOCKITO_BEAN_MATCHER::matches);
                        boolean isSpy = varDecl.getLeadingAnnotations().stream()
                                .anyMatch(MOCKITO_SPY_BEAN_MATCHER::matches);
                        if (!isMock && !isSpy) {
                            return varDecl;
                        }

                        // A multi-variable declaration such as `@MockitoBean Foo a, b;` is left as
                        // is, because one method is generated per declaration.
                        if (varDecl.getVariables().size() != 1) {
                            return varDecl;
                        }

                        // The enclosing compilation unit decides the output language and the
                        // fallback type name.
                        boolean kotlin = getCursor().firstEnclosing(JavaSourceFile.class) instanceof K.CompilationUnit;

                        // Nullable and annotated wrappers are peeled off so the printed type is
                        // the bare type, e.g. `Foo?` becomes `Foo`.
                        TypeTree typeTree = unwrapType(varDecl.getTypeExpression());
                        // Used only when the declaration has no type expression.
                        String typeName = kotlin ? "Any" : "Object";
                        if (typeTree != null) {
                            typeName = typeTree.printTrimmed(getCursor());
                        }
                        // For `List<String> items`, typeName is `List<String>` and rawTypeName is
                        // `List`, so generic becomes true; non-parameterized types leave both
                        // equal.
                        String rawTypeName = typeName;
                        if (typeTree instanceof J.ParameterizedType) {
                            rawTypeName = ((J.ParameterizedType) typeTree).getClazz().printTrimmed(getCursor());
                        }
                        boolean generic = !rawTypeName.equals(typeName);
                        String fieldName = varDecl.getVariables().get(0).getSimpleName();
                        // If both annotations are present, spy wins.
                        String mockOrSpy = isSpy ? "spy" : "mock";
                        JavaType fieldType = varDecl.getVariables().get(0).getType();

                        // The stripped declaration is the one passed to `updateCursor` and
                        // replaced below.
                        varDecl = stripTodoComment(varDecl);

                        // `maybeRemoveImport` drops an import only when nothing else in the file
                        // still uses the type.
                        maybeRemoveImport(MOCKITO_BEAN_FQN);
                        maybeRemoveImport(MOCKITO_SPY_BEAN_FQN);
                        maybeAddImport(BEAN_FQN);
                        maybeAddImport(MOCKITO_FQN);
                        // Annotations on an outer `J.AnnotatedType`, such as a type-use
                        // `@Nullable`, are lost by `unwrapType`, so their imports are offered for
                        // removal too.
                        for (J.Annotation annotation : discardedTypeAnnotations(varDecl.getTypeExpression())) {
                            maybeRemoveImport(TypeUtils.asFullyQualified(annotation.getType()));
                        }

                        if (kotlin) {
                            // For `@MockitoBean Foo foo` this yields `@Bean fun foo(): Foo =
                            // Mockito.mock(Foo::class.java)`.
                            String code = String.format(
                                    "@Bean\nfun %s(): %s = Mockito.%s(%s::class.java)",
                                    fieldName, typeName, mockOrSpy, rawTypeName);
                            if (generic) {
                                // `Mockito.mock(List::class.java)` returns the raw type, so the
                                // Kotlin expression is cast to `List<String>` and the
                                // unchecked-cast warning is suppressed.
                                code = String.format("@Suppress(\"UNCHECKED_CAST\")\n%s as %s", code, typeName);
                            }
                            return KotlinTemplate.builder(code)
                                    .parser(KotlinParser.builder()
                                            .classpathFromResources(ctx, TEMPLATE_CLASSPATH)
                                            .dependsOn(stub(fieldType, kotlin)))
                                    .imports(BEAN_FQN, MOCKITO_FQN)
                                    .build()
                                    .apply(updateCursor(varDecl), varDecl.getCoordinates().replace());
                        }

                        // For `@MockitoSpyBean Foo foo` this yields a public `foo()` method
                        // annotated `@Bean` whose body is `return Mockito.spy(Foo.class);`.
                        String code = String.format(
                                "@Bean\npublic %s %s() {\n    return Mockito.%s(%s.class);\n}",
                                typeName, fieldName, mockOrSpy, rawTypeName);
                        // `contextSensitive` parses the snippet within the surrounding class, so
                        // types visible there can be referenced.
                        return JavaTemplate.builder(code)
                                .contextSensitive()
                                .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, TEMPLATE_CLASSPATH)
                                        .dependsOn(stub(fieldType, kotlin)))
                                .imports(BEAN_FQN, MOCKITO_FQN)
                                .build()
                                .apply(updateCursor(varDecl), varDecl.getCoordinates().replace());
                    }

                    // Recurses so stacked wrappers are all removed; a null input returns null.
                    private @Nullable TypeTree unwrapType(@Nullable TypeTree typeTree) {
                        if (typeTree instanceof J.NullableType) {
                            return unwrapType(((J.NullableType) typeTree).getTypeTree());
                        } else if (typeTree instanceof J.AnnotatedType) {
                            return unwrapType(((J.AnnotatedType) typeTree).getTypeExpression());
                        }
                        return typeTree;
                    }

                    // Looks only at an outermost `J.AnnotatedType`; annotations under a
                    // `J.NullableType` are not collected here.
                    private List<J.Annotation> discardedTypeAnnotations(@Nullable TypeTree typeTree) {
                        return typeTree instanceof J.AnnotatedType ?
                                ((J.AnnotatedType) typeTree).getAnnotations() : Collections.emptyList();
                    }

                    /**
                     * Builds a stub declaration of the field's top-level class (with placeholder type parameters)
                     * so the template parser can resolve the field type.
                     */
                    private String[] stub(@Nullable JavaType fieldType, boolean kotlin) {
                        // Class names containing a dot are nested types, for which no stub is
                        // produced; null and non-class types such as primitives also get an empty
                        // array.
                        JavaType.FullyQualified fq = TypeUtils.asFullyQualified(fieldType);
                        if (fq != null && fq.getClassName().indexOf('.') < 0) {
                            StringBuilder stub = new StringBuilder();
                            if (!fq.getPackageName().isEmpty()) {
                                // Kotlin package lines take no semicolon; a type in the default
                                // package gets no package line.
                                stub.append("package ").append(fq.getPackageName()).append(kotlin ? "\n" : ";\n");
                            }
                            // For `a.b.Box<String>` in Java this builds `package a.b;` followed by
                            // `public class Box<T0> {}`; in Kotlin, `package a.b` then `class
                            // Box<T0>`.
                            stub.append(kotlin ? "class " : "public class ").append(fq.getClassName()).append(typeParameters(fieldType));
                            if (!kotlin) {
                                stub.append(" {}");
                            }
                            return new String[] { stub.toString() };
                        }
                        return new String[0];
                    }

                    // Produces placeholder parameters matching only the count of the field's type
                    // arguments, e.g. two arguments give `<T0, T1>`.
                    private String typeParameters(@Nullable JavaType fieldType) {
                        if (!(fieldType instanceof JavaType.Parameterized)) {
                            return "";
                        }
                        StringBuilder typeParameters = new StringBuilder();
                        int count = ((JavaType.Parameterized) fieldType).getTypeParameters().size();
                        for (int i = 0; i < count; i++) {
                            typeParameters.append(i == 0 ? "<T" : ", T").append(i);
                        }
                        // A parameterized type with zero arguments yields an empty string rather
                        // than a lone `>`.
                        return count == 0 ? "" : typeParameters.append(">").toString();
                    }

                    private J.VariableDeclarations stripTodoComment(J.VariableDeclarations varDecl) {
                        // Both the declaration's own prefix comments and each leading annotation's
                        // comments are filtered, since the message may sit before either.
                        varDecl = varDecl.withComments(filterTodoComments(varDecl.getComments()));

                        return varDecl.withLeadingAnnotations(
                                varDecl.getLeadingAnnotations().stream()
                                        .map(ann -> (J.Annotation) ann.withComments(filterTodoComments(ann.getComments())))
                                        .collect(Collectors.toList()));
                    }

                    private List<Comment> filterTodoComments(List<Comment> comments) {
                        return comments.stream()
                                .filter(c -> !(c instanceof TextComment) || !TODO_MSG.equals(((TextComment) c).getText()))
                                .collect(Collectors.toList());
                    }
                }
        );
    }
}
