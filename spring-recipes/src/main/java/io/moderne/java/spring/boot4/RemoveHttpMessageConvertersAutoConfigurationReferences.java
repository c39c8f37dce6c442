package io.moderne.java.spring.boot4;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Comment;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TextComment;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.marker.Markers;
import org.openrewrite.marker.Markup;

@Value
@EqualsAndHashCode(callSuper = false)
public class RemoveHttpMessageConvertersAutoConfigurationReferences extends Recipe {

    String displayName = "Remove `HttpMessageConvertersAutoConfiguration` references";
    String description = "Removes references to the deprecated `HttpMessageConvertersAutoConfiguration` class " +
        "which was removed in Spring Boot 4.0. For `@AutoConfigureAfter` and `@AutoConfigureBefore` " +
        "annotations, the reference is removed. For `@Import` annotations, a TODO comment is added " +
        "since manual migration may be required.";

    /**
     * Compared for exact equality with the resolved type of a `.class` literal, so subclasses or
     * unresolved types never match.
     */
    private static final String DEPRECATED_TYPE = "org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration";

    private static final AnnotationMatcher AUTO_CONFIGURE_AFTER = new AnnotationMatcher("@org.springframework.boot.autoconfigure.AutoConfigureAfter");
    private static final AnnotationMatcher AUTO_CONFIGURE_BEFORE = new AnnotationMatcher("@org.springframework.boot.autoconfigure.AutoConfigureBefore");
    private static final AnnotationMatcher IMPORT_MATCHER = new AnnotationMatcher("@org.springframework.context.annotation.Import");

    private static final String TODO_MSG = " TODO: HttpMessageConvertersAutoConfiguration has been removed in Spring Boot 4.0. " +
        "Message converters are now managed by WebMvcAutoConfiguration. " +
        "Review if this import is still needed.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The `UsesType` precondition skips the visitor for any source that never references the
        // deprecated type, so sources without it are left untouched.
        return Preconditions.check(
            new UsesType<>(DEPRECATED_TYPE, false),
            new JavaIsoVisitor<ExecutionContext>() {
                @Override
                public J.@Nullable Annotation visitAnnotation(J.Annotation annotation, ExecutionContext ctx) {
                    // Children are visited first, and the returned instance is what gets matched
                    // and rewritten.
                    J.Annotation a = super.visitAnnotation(annotation, ctx);

                    if (AUTO_CONFIGURE_AFTER.matches(a) || AUTO_CONFIGURE_BEFORE.matches(a)) {
                        // A null result from this handler deletes the annotation from the tree.
                        return handleAutoConfigureAnnotation(a);
                    }

                    if (IMPORT_MATCHER.matches(a)) {
                        return handleImportAnnotation(a);
                    }

                    return a;
                }

                // Rewrites only the first argument and covers three forms: a bare class literal,
                // an array literal, or a `value = ...` assignment holding either. Any form it does
                // not change is returned as is.
                private J.@Nullable Annotation handleAutoConfigureAnnotation(J.Annotation annotation) {
                    List<Expression> args = annotation.getArguments();
                    // `@AutoConfigureAfter` with no arguments has nothing to remove.
                    if (args == null || args.isEmpty()) {
                        return annotation;
                    }

                    // Only the first argument is inspected; for example, a `name = "..."` argument
                    // in second position is never examined here.
                    Expression arg = args.get(0);

                    // Case 1: Single value - @AutoConfigureAfter(HttpMessageConvertersAutoConfiguration.class)
                    if (isDeprecatedTypeReference(arg)) {
                        // The annotation imports are offered for removal as well, because deleting
                        // the annotation may leave them unused.
                        maybeRemoveImports();
                        return null; // Remove annotation entirely
                    }

                    // Case 2: Array - @AutoConfigureAfter({OtherClass.class, HttpMessageConvertersAutoConfiguration.class})
                    if (arg instanceof J.NewArray) {
                        J.NewArray array = (J.NewArray) arg;
                        List<Expression> initializer = array.getInitializer();
                        // An array with no initializer list is left alone.
                        if (initializer == null) {
                            return annotation;
                        }

                        // Mapping an element to null drops it, so the new list holds every element
                        // except the deprecated class literals.
                        List<Expression> newInitializer = ListUtils.map(initializer, elem ->
                            isDeprecatedTypeReference(elem) ? null : elem
                        );

                        // For example, `{HttpMessageConvertersAutoConfiguration.class}` filters to
                        // an empty list, and an empty array would only leave an annotation that
                        // says nothing.
                        if (newInitializer.isEmpty()) {
                            maybeRemoveImports();
                            return null; // Remove annotation entirely if array becomes empty
                        }

                        // An unchanged size means nothing matched. Control then falls through to
                        // the assignment check, which does not apply to an array, and the
                        // annotation is returned unchanged.
                        if (newInitializer.size() != initializer.size()) {
                            maybeRemoveImport(DEPRECATED_TYPE);

                            // Remove leading space if first element starts with space
                            if (!newInitializer.isEmpty()) {
                                Expression first = newInitializer.get(0);
                                // When the removed element was first, the next one keeps its `" "`
                                // separator, so `{HttpMessageConvertersAutoConfiguration.class,
                                // Foo.class}` would print as `{ Foo.class}` without this strip.
                                if (first.getPrefix().getWhitespace().startsWith(" ")) {
                                    newInitializer = ListUtils.mapFirst(newInitializer, e -> e.withPrefix(
                                        e.getPrefix().withWhitespace("")
                                    ));
                                }
                            }

                            // The filtered array replaces the whole argument list; this is correct
                            // here because the array was the single unnamed argument.
                            return annotation.withArguments(Collections.singletonList(
                                array.withInitializer(newInitializer)
                            ));
                        }
                    }

                    // Case 3: Named argument - @AutoConfigureAfter(value = {HttpMessageConvertersAutoConfiguration.class})
                    if (arg instanceof J.Assignment) {
                        J.Assignment assignment = (J.Assignment) arg;
                        // The right-hand side of the `value = ...` pair is inspected with the same
                        // rules as an unnamed argument.
                        Expression assignmentValue = assignment.getAssignment();

                        if (isDeprecatedTypeReference(assignmentValue)) {
                            // `removeFirstArgument` drops the pair. When the pair was the only
                            // argument, it deletes the annotation.
                            return removeFirstArgument(annotation); // Remove annotation if no other argument is left
                        }

                        if (assignmentValue instanceof J.NewArray) {
                            J.NewArray array = (J.NewArray) assignmentValue;
                            List<Expression> initializer = array.getInitializer();
                            if (initializer == null) {
                                return annotation;
                            }

                            List<Expression> newInitializer = ListUtils.map(initializer, elem ->
                                isDeprecatedTypeReference(elem) ? null : elem
                            );

                            if (newInitializer.isEmpty()) {
                                // An array that filtered to empty is handled like a lone class
                                // literal: the pair goes, and so does the annotation if nothing
                                // else remains.
                                return removeFirstArgument(annotation); // Remove annotation if only deprecated class and no other argument
                            }

                            if (newInitializer.size() != initializer.size()) {
                                maybeRemoveImport(DEPRECATED_TYPE);

                                // Remove leading space if first element starts with space
                                Expression first = newInitializer.get(0);
                                // This is the same leading-space cleanup as for the unnamed array.
                                // The list is known to be non-empty here because the empty case
                                // returned above.
                                if (first.getPrefix().getWhitespace().startsWith(" ")) {
                                    newInitializer = ListUtils.mapFirst(newInitializer, e -> e.withPrefix(
                                        e.getPrefix().withWhitespace("")
                                    ));
                                }

                                J.Assignment newAssignment = assignment.withAssignment(array.withInitializer(newInitializer));
                                // Only the first argument is replaced, so any later named
                                // arguments keep their position and formatting.
                                return annotation.withArguments(ListUtils.mapFirst(args, a -> newAssignment));
                            }
                        }
                    }

                    // Reached when the first argument is some other expression or when no element
                    // matched.
                    return annotation;
                }

                // With several arguments, index 0 is dropped and the new first argument loses its
                // leading whitespace. For example, `(value =
                // HttpMessageConvertersAutoConfiguration.class, name = "x")` becomes `(name =
                // "x")`.
                private J.@Nullable Annotation removeFirstArgument(J.Annotation annotation) {
                    List<Expression> args = annotation.getArguments();
                    if (args.size() == 1) {
                        maybeRemoveImports();
                        return null;
                    }
                    maybeRemoveImport(DEPRECATED_TYPE);
                    return annotation.withArguments(ListUtils.map(args, (i, a) -> i == 0 ? null :
                        i == 1 ? a.withPrefix(a.getPrefix().withWhitespace("")) : a));
                }

                // `maybeRemoveImport` only removes an import that is no longer referenced once the
                // visit ends. Requesting all three is harmless when one annotation type is still
                // in use elsewhere.
                private void maybeRemoveImports() {
                    maybeRemoveImport(DEPRECATED_TYPE);
                    maybeRemoveImport("org.springframework.boot.autoconfigure.AutoConfigureBefore");
                    maybeRemoveImport("org.springframework.boot.autoconfigure.AutoConfigureAfter");
                }

                private J.Annotation handleImportAnnotation(J.Annotation annotation) {
                    // Any argument form may hold the reference here, unlike the auto-configure
                    // handler, which looks only at the first argument.
                    if (!containsDeprecatedType(annotation)) {
                        return annotation;
                    }

                    // Check if TODO comment already exists
                    for (Comment comment : annotation.getComments()) {
                        if (comment instanceof TextComment &&
                            ((TextComment) comment).getText().contains("HttpMessageConvertersAutoConfiguration has been removed")) {
                            return annotation;
                        }
                    }

                    // Add TODO comment
                    J.Annotation withComment = annotation.withComments(
                        ListUtils.concat(
                            annotation.getComments(),
                            new TextComment(
                                false,
                                TODO_MSG,
                                "\n",
                                Markers.EMPTY
                            )
                        )
                    );

                    // The warning marker carries the message into the recipe's results. The
                    // annotation's arguments are left untouched because the import may still need
                    // manual migration.
                    return Markup.warn(withComment, new IllegalStateException(
                        "HttpMessageConvertersAutoConfiguration has been removed in Spring Boot 4.0. " +
                            "Manual migration required."
                    ));
                }

                // Returns true as soon as any argument holds the class literal: directly, inside
                // an array, or as the value of a named pair, including an array value. A null or
                // empty argument list yields false.
                private boolean containsDeprecatedType(J.Annotation annotation) {
                    List<Expression> args = annotation.getArguments();
                    if (args == null || args.isEmpty()) {
                        return false;
                    }

                    for (Expression arg : args) {
                        if (isDeprecatedTypeReference(arg)) {
                            return true;
                        }
                        if (arg instanceof J.NewArray) {
                            J.NewArray array = (J.NewArray) arg;
                            if (array.getInitializer() != null) {
                                for (Expression elem : array.getInitializer()) {
                                    if (isDeprecatedTypeReference(elem)) {
                                        return true;
                                    }
                                }
                            }
                        }
                        if (arg instanceof J.Assignment) {
                            Expression value = ((J.Assignment) arg).getAssignment();
                            if (isDeprecatedTypeReference(value)) {
                                return true;
                            }
                            if (value instanceof J.NewArray) {
                                J.NewArray array = (J.NewArray) value;
                                if (array.getInitializer() != null) {
                                    for (Expression elem : array.getInitializer()) {
                                        if (isDeprecatedTypeReference(elem)) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return false;
                }

                // Only `X.class` field accesses count; an unresolved target type gives null from
                // `asFullyQualified` and therefore false.
                private boolean isDeprecatedTypeReference(Expression expr) {
                    if (expr instanceof J.FieldAccess) {
                        J.FieldAccess fa = (J.FieldAccess) expr;
                        if ("class".equals(fa.getSimpleName())) {
                            JavaType.FullyQualified type = TypeUtils.asFullyQualified(fa.getTarget().getType());
                            return type != null && DEPRECATED_TYPE.equals(type.getFullyQualifiedName());
                        }
                    }
                    return false;
                }
            }
        );
    }
}
