package io.moderne.java.spring.boot4;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.Comment;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JRightPadded;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TextComment;
import org.openrewrite.kotlin.tree.K;
import org.openrewrite.marker.Markers;

@Value
@EqualsAndHashCode(callSuper = false)
public class MigrateAwspringSqsMessageConverter extends Recipe {

    private static final String SQS_TEMPLATE_BUILDER = "io.awspring.cloud.sqs.operations.SqsTemplateBuilder";
    private static final String SQS_MESSAGE_CONVERTER = "io.awspring.cloud.sqs.support.converter.SqsMessagingMessageConverter";
    private static final MethodMatcher CONFIGURE_DEFAULT_CONVERTER = new MethodMatcher(SQS_TEMPLATE_BUILDER + " configureDefaultConverter(java.util.function.Consumer)");
    private static final MethodMatcher MESSAGE_CONVERTER = new MethodMatcher(SQS_TEMPLATE_BUILDER + " messageConverter(..)");
    /**
     * The `true` argument lets the matcher also accept calls to overrides of `setObjectMapper`,
     * such as calls made on a `SqsMessagingMessageConverter` receiver.
     */
    private static final MethodMatcher SET_OBJECT_MAPPER = new MethodMatcher("io.awspring.cloud.sqs.support.converter.AbstractMessagingMessageConverter setObjectMapper(..)", true);
    /**
     * The leading space separates the text from the comment marker. The phrase "setObjectMapper
     * was removed" is also what `addMigrationComment` searches for to avoid adding the comment
     * twice.
     */
    private static final String TODO_COMMENT = " TODO: setObjectMapper was removed from the default converter in spring-cloud-aws 4.0. " +
                                               "Supply the JsonMapper via the SqsMessagingMessageConverter constructor and pass it to .messageConverter(...) instead.";

    @Getter
    String displayName = "Migrate awspring SQS default converter `setObjectMapper` to constructor injection";

    @Getter
    String description = "In spring-cloud-aws 4.0 `AbstractMessagingMessageConverter.setObjectMapper(...)` was removed and the `JsonMapper` " +
                         "is supplied through the `SqsMessagingMessageConverter` constructor. Rewrites " +
                         "`SqsTemplate.builder().configureDefaultConverter(c -> c.setObjectMapper(mapper))` " +
                         "to `SqsTemplate.builder().messageConverter(new SqsMessagingMessageConverter(mapper))`, " +
                         "or adds a TODO comment when the configurer does more than set the object mapper.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new UsesMethod<>(CONFIGURE_DEFAULT_CONVERTER),
                new JavaVisitor<ExecutionContext>() {
                    @Override
                    public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);

                        // The matcher requires exactly one `Consumer` parameter, so `get(0)`
                        // exists. A method reference or variable passed instead of a lambda leaves
                        // the call unchanged.
                        if (!CONFIGURE_DEFAULT_CONVERTER.matches(mi) || !(mi.getArguments().get(0) instanceof J.Lambda)) {
                            return mi;
                        }

                        J.Lambda lambda = (J.Lambda) mi.getArguments().get(0);
                        if (!lambdaReferencesSetObjectMapper(lambda)) {
                            return mi;
                        }

                        @Nullable Expression mapperArg = extractObjectMapperInvocationArgument(lambda);
                        // A lambda that calls `setObjectMapper` next to other statements yields no
                        // argument here and falls back to the comment.
                        if (mapperArg == null || getCursor().firstEnclosing(K.CompilationUnit.class) != null) {
                            return addMigrationComment(mi);
                        }

                        maybeAddImport(SQS_MESSAGE_CONVERTER);
                        // Only the argument list is replaced, so the call is still named
                        // `configureDefaultConverter`. For example, `b.configureDefaultConverter(c
                        // -> c.setObjectMapper(mapper))` first becomes
                        // `b.configureDefaultConverter(new SqsMessagingMessageConverter(mapper))`
                        // and is then renamed below.
                        J.MethodInvocation withConverter = JavaTemplate.builder("new SqsMessagingMessageConverter(#{any()})")
                                .imports(SQS_MESSAGE_CONVERTER)
                                .javaParser(JavaParser.fromJavaVersion().dependsOn(stubs()))
                                .build()
                                .apply(updateCursor(mi), mi.getCoordinates().replaceArguments(), mapperArg);

                        // Rename the call to `messageConverter` and attach the declared method type.
                        JavaType.@Nullable Method messageConverter = findDeclaredMethod(withConverter.getMethodType());
                        // If no declared `messageConverter` method is found, both the name and the
                        // invocation end up with a null type.
                        J.Identifier newName = withConverter.getName()
                                .withSimpleName("messageConverter")
                                .withType(messageConverter);
                        return withConverter.withName(newName).withMethodType(messageConverter);
                    }

                    // Searches the declaring type of the original call, the builder, for the first
                    // method that `messageConverter(..)` matches. It returns null when the
                    // original call had no type.
                    private JavaType.@Nullable Method findDeclaredMethod(JavaType.@Nullable Method original) {
                        if (original == null) {
                            return null;
                        }
                        return original.getDeclaringType().getMethods().stream()
                                .filter(MESSAGE_CONVERTER::matches)
                                .findFirst()
                                .orElse(null);
                    }

                    // Looks at the expression body and at each top-level statement of a block
                    // body. A call nested deeper, for example inside an `if`, is not detected.
                    private boolean lambdaReferencesSetObjectMapper(J.Lambda lambda) {
                        J body = lambda.getBody();
                        if (isSetObjectMapper(body)) {
                            return true;
                        }
                        if (body instanceof J.Block) {
                            for (Statement statement : ((J.Block) body).getStatements()) {
                                if (isSetObjectMapper(statement)) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }

                    // Stricter than `lambdaReferencesSetObjectMapper`: it returns the mapper
                    // argument only when the body is nothing but the one call.
                    private @Nullable Expression extractObjectMapperInvocationArgument(J.Lambda lambda) {
                        J body = lambda.getBody();
                        if (isSetObjectMapper(body)) {
                            // The cast holds because `isSetObjectMapper` has just confirmed a
                            // method invocation.
                            return ((J.MethodInvocation) body).getArguments().get(0);
                        }
                        if (body instanceof J.Block) {
                            List<Statement> statements = ((J.Block) body).getStatements();
                            if (statements.size() == 1 && isSetObjectMapper(statements.get(0))) {
                                return ((J.MethodInvocation) statements.get(0)).getArguments().get(0);
                            }
                        }
                        return null;
                    }

                    // A null tree fails the `instanceof` check and returns false.
                    private boolean isSetObjectMapper(@Nullable J tree) {
                        if (!(tree instanceof J.MethodInvocation)) {
                            return false;
                        }
                        return SET_OBJECT_MAPPER.matches((J.MethodInvocation) tree);
                    }

                    private J.MethodInvocation addMigrationComment(J.MethodInvocation mi) {
                        // The comment goes into the space after the receiver, so it sits between
                        // the receiver and `.configureDefaultConverter(...)`.
                        JRightPadded<Expression> select = mi.getPadding().getSelect();
                        if (select == null) {
                            // Without a receiver there is no place to host the TODO comment.
                            return mi;
                        }
                        Space after = select.getAfter();
                        for (Comment comment : after.getComments()) {
                            if (comment instanceof TextComment && ((TextComment) comment).getText().contains("setObjectMapper was removed")) {
                                return mi;
                            }
                        }
                        String whitespace = after.getWhitespace();
                        // The indent is whatever follows the last newline. For example, whitespace
                        // `"\n        "` gives eight spaces, and whitespace without a newline
                        // gives `""`. Because the comment's suffix is a newline plus that indent,
                        // the `.configureDefaultConverter` line keeps its position.
                        String indent = whitespace.contains("\n") ? whitespace.substring(whitespace.lastIndexOf('\n') + 1) : "";
                        TextComment todo = new TextComment(
                                false,
                                TODO_COMMENT,
                                "\n" + indent,
                                Markers.EMPTY);
                        return mi.getPadding().withSelect(select.withAfter(after.withComments(ListUtils.concat(after.getComments(), todo))));
                    }
                }
        );
    }

    /**
     * Returns five minimal source declarations: `JsonMapper`, the converter interface, its
     * abstract and concrete classes, and the builder with its two methods. They give the template
     * just enough types to resolve the constructor and `messageConverter` without a real
     * classpath.
     */
    private static String[] stubs() {
        return new String[]{
                "package tools.jackson.databind.json; public class JsonMapper {}",
                "package io.awspring.cloud.sqs.support.converter; public interface MessagingMessageConverter<S> {}",
                "package io.awspring.cloud.sqs.support.converter; public abstract class AbstractMessagingMessageConverter<S> implements MessagingMessageConverter<S> {}",
                "package io.awspring.cloud.sqs.support.converter; import tools.jackson.databind.json.JsonMapper; public class SqsMessagingMessageConverter extends AbstractMessagingMessageConverter<Object> {" +
                "public SqsMessagingMessageConverter() {} public SqsMessagingMessageConverter(JsonMapper jsonMapper) {} }",
                "package io.awspring.cloud.sqs.operations; import java.util.function.Consumer; import io.awspring.cloud.sqs.support.converter.AbstractMessagingMessageConverter; " +
                "import io.awspring.cloud.sqs.support.converter.MessagingMessageConverter; public interface SqsTemplateBuilder {" +
                "SqsTemplateBuilder configureDefaultConverter(Consumer<AbstractMessagingMessageConverter> c); " +
                "SqsTemplateBuilder messageConverter(MessagingMessageConverter<Object> messageConverter); }"
        };
    }
}
