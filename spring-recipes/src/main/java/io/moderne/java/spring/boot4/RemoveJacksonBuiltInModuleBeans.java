package io.moderne.java.spring.boot4;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.service.AnnotationService;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.marker.Markup;
import org.openrewrite.trait.Comments;

@Value
@EqualsAndHashCode(callSuper = false)
public class RemoveJacksonBuiltInModuleBeans extends Recipe {

    String displayName = "Remove `@Bean` methods for modules built-in to Jackson 3";

    String description = "In Jackson 3 `ParameterNamesModule`, `Jdk8Module` and `JavaTimeModule` are built into " +
        "`jackson-databind`, and the classes themselves are gone, so a `@Bean` method producing one fails to compile " +
        "after the Jackson 2 to 3 package migration. Removes `@Bean` methods that merely instantiate such a module, " +
        "and flags those that customize one. Run this before the Jackson 2 to 3 package migration, while the module " +
        "types still resolve.";

    private static final AnnotationMatcher BEAN = new AnnotationMatcher("@org.springframework.context.annotation.Bean");
    /**
     * These are compared with fully qualified names from resolved types, so the check depends on
     * Jackson 2 classes being on the type path.
     */
    private static final Set<String> BUILT_IN_MODULES = new HashSet<>(Arrays.asList(
        "com.fasterxml.jackson.datatype.jsr310.JavaTimeModule",
        "com.fasterxml.jackson.datatype.jdk8.Jdk8Module",
        "com.fasterxml.jackson.module.paramnames.ParameterNamesModule"
    ));

    private static final String TODO_MSG = " TODO: `JavaTimeModule`, `Jdk8Module` and `ParameterNamesModule` are built " +
        "into Jackson 3 and no longer exist as separate types; move any customization to a `SimpleModule` or " +
        "`JsonMapper` builder configuration.";

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The raw casts are needed to build a `TreeVisitor[]` for `Preconditions.or`, because Java
        // cannot create arrays of a generic type. The combined check passes when any one module
        // type is used.
        return Preconditions.check(
            Preconditions.or(BUILT_IN_MODULES.stream()
                .map(module -> (TreeVisitor) new UsesType<>(module, false))
                .toArray(TreeVisitor[]::new)),
            new JavaIsoVisitor<ExecutionContext>() {
                @Override
                public J.@Nullable MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method,
                                                                             ExecutionContext ctx) {
                    J.MethodDeclaration m = super.visitMethodDeclaration(method, ctx);

                    // The cursor still points at the method being visited, so the annotation
                    // service reads the annotations of this declaration.
                    boolean isBean = service(AnnotationService.class).getAllAnnotations(getCursor()).stream()
                        .anyMatch(BEAN::matches);
                    if (!isBean) {
                        return m;
                    }

                    // Every fully qualified type anywhere in the method counts, so a module named
                    // only in the body, in a parameter or in the return type is enough to
                    // continue.
                    Set<JavaType.FullyQualified> types = typesUsedIn(m);
                    if (types.stream().noneMatch(type -> BUILT_IN_MODULES.contains(type.getFullyQualifiedName()))) {
                        return m;
                    }

                    if (returnsOnlyNewBuiltInModule(m)) {
                        // Each collected type, not just the module, is offered for import removal.
                        // `maybeRemoveImport` keeps any import still referenced elsewhere in the
                        // file.
                        for (JavaType.FullyQualified type : types) {
                            maybeRemoveImport(type.getFullyQualifiedName());
                        }
                        // Returning null removes the whole method declaration from its class.
                        return null;
                    }

                    // A fresh cursor wraps `m` because `super` may have returned a different
                    // instance than the one the current cursor holds.
                    J.MethodDeclaration commented = (J.MethodDeclaration) Comments.of(new Cursor(getCursor().getParent(), m))
                        .comment(TODO_MSG);
                    // An unchanged instance from the comment trait means no comment was added, and
                    // then no warning is attached either.
                    if (commented == m) {
                        return m;
                    }
                    return Markup.warn(commented, new IllegalStateException(
                        "This `@Bean` method customizes a Jackson module that is built into Jackson 3; migrate it manually."));
                }

                // Uses a throwaway visitor whose accumulator is the result set, so one `reduce`
                // pass walks the method and collects each fully qualified type it meets.
                private Set<JavaType.FullyQualified> typesUsedIn(J.MethodDeclaration m) {
                    return new JavaIsoVisitor<Set<JavaType.FullyQualified>>() {
                        @Override
                        public @Nullable JavaType visitType(@Nullable JavaType javaType, Set<JavaType.FullyQualified> bucket) {
                            if (javaType instanceof JavaType.FullyQualified) {
                                bucket.add((JavaType.FullyQualified) javaType);
                            }
                            return super.visitType(javaType, bucket);
                        }
                    }.reduce(m, new HashSet<>());
                }

                // True only for a body of exactly one statement that returns a plain no-argument
                // constructor call of a listed module. For example, `return new JavaTimeModule();`
                // passes, but `return new JavaTimeModule().addSerializer(...);` returns a method
                // call and fails.
                private boolean returnsOnlyNewBuiltInModule(J.MethodDeclaration m) {
                    J.Block body = m.getBody();
                    if (body == null || body.getStatements().size() != 1 ||
                        !(body.getStatements().get(0) instanceof J.Return)) {
                        return false;
                    }
                    Expression returned = ((J.Return) body.getStatements().get(0)).getExpression();
                    if (!(returned instanceof J.NewClass)) {
                        return false;
                    }
                    J.NewClass newClass = (J.NewClass) returned;
                    // An anonymous subclass body or any constructor argument counts as
                    // customization, so such a method is flagged instead of deleted.
                    if (newClass.getBody() != null || !hasNoArguments(newClass)) {
                        return false;
                    }
                    JavaType.FullyQualified type = TypeUtils.asFullyQualified(newClass.getType());
                    return type != null && BUILT_IN_MODULES.contains(type.getFullyQualifiedName());
                }

                private boolean hasNoArguments(J.NewClass newClass) {
                    List<Expression> args = newClass.getArguments();
                    // An empty `new X()` argument list may be held as one `J.Empty` element, so
                    // both shapes count as no arguments.
                    return args.isEmpty() || (args.size() == 1 && args.get(0) instanceof J.Empty);
                }
            }
        );
    }
}
