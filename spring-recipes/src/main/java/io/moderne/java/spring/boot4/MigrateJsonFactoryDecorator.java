package io.moderne.java.spring.boot4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.TypeMatcher;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Comment;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.NameTree;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TextComment;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.marker.Markers;

/**
 * Migrates classes implementing the removed {@code net.logstash.logback.decorate.JsonFactoryDecorator}
 * interface (from {@code logstash-logback-encoder} versions before 9.0) to
 * {@code net.logstash.logback.decorate.TokenStreamFactoryBuilderDecorator}.
 *
 * <p>The body of {@code decorate(JsonFactory)} is folded into a builder chain only when it consists
 * of zero or more calls on the parameter, whose arguments don't read the parameter, followed by
 * {@code return <param>;}. Otherwise the parameter
 * and return types are still switched to {@code JsonFactoryBuilder}, the body is kept as is, and a
 * TODO comment before the final {@code return} flags it for manual review.
 *
 * <p>Mutator calls that map to a known {@code JsonFactoryBuilder} method are folded into the
 * builder chain in order; calls with no known mapping are kept by name with a TODO comment for
 * manual review.
 */
public class MigrateJsonFactoryDecorator extends Recipe {

    private static final String OLD_INTERFACE = "net.logstash.logback.decorate.JsonFactoryDecorator";
    private static final String NEW_INTERFACE = "net.logstash.logback.decorate.TokenStreamFactoryBuilderDecorator";
    /**
     * Everything after the last dot, giving the bare interface name that
     * enclosingImplementsDecorator compares against unqualified identifiers.
     */
    private static final String NEW_INTERFACE_SIMPLE_NAME =
            NEW_INTERFACE.substring(NEW_INTERFACE.lastIndexOf('.') + 1);
    private static final String JSON_FACTORY = "com.fasterxml.jackson.core.JsonFactory";
    private static final String JSON_FACTORY_BUILDER = "com.fasterxml.jackson.core.JsonFactoryBuilder";
    /**
     * TypeMatchers compare against the fully qualified type attributed to a tree, not the written
     * text.
     */
    private static final TypeMatcher OLD_INTERFACE_MATCHER = new TypeMatcher(OLD_INTERFACE);
    private static final TypeMatcher JSON_FACTORY_MATCHER = new TypeMatcher(JSON_FACTORY);

    private static final String V9_RELEASE_NOTES =
            "https://github.com/logfellow/logstash-logback-encoder/releases/tag/logstash-logback-encoder-9.0";

    /**
     * Source stubs handed to the template parser so that the decorator types resolve when
     * templates are type-attributed; the parser's classpath supplies only Jackson 2.
     */
    private static final String DECORATOR_STUB =
            "package net.logstash.logback.decorate;\n" +
            "public interface Decorator<T> { T decorate(T decoratable); }\n";

    private static final String JSON_FACTORY_DECORATOR_STUB =
            "package net.logstash.logback.decorate;\n" +
            "import com.fasterxml.jackson.core.JsonFactory;\n" +
            "public interface JsonFactoryDecorator { default JsonFactory decorate(JsonFactory factory) { return factory; } }\n";

    /**
     * The generic bounds let the template's type arguments JsonFactory and JsonFactoryBuilder
     * type-check, since JsonFactoryBuilder is a TSFBuilder in Jackson 2.
     */
    private static final String TSF_BUILDER_DECORATOR_STUB =
            "package net.logstash.logback.decorate;\n" +
            "import com.fasterxml.jackson.core.TokenStreamFactory;\n" +
            "import com.fasterxml.jackson.core.TSFBuilder;\n" +
            "public interface TokenStreamFactoryBuilderDecorator<F extends TokenStreamFactory, B extends TSFBuilder<F, B>>\n" +
            "        extends Decorator<B> {}\n";

    @Override
    public String getDisplayName() {
        return "Migrate `JsonFactoryDecorator` to `TokenStreamFactoryBuilderDecorator`";
    }

    @Override
    public String getDescription() {
        return "Migrates classes that implement `net.logstash.logback.decorate.JsonFactoryDecorator` " +
               "(removed in logstash-logback-encoder 9.0) to implement " +
               "`TokenStreamFactoryBuilderDecorator<JsonFactory, JsonFactoryBuilder>`. The `decorate(JsonFactory)` method " +
               "is rewritten to take and return a `JsonFactoryBuilder`, and mutator calls inside the body " +
               "(e.g. `setCharacterEscapes`) are folded into the equivalent builder calls (e.g. `characterEscapes`) " +
               "where a mapping is known. Unmapped mutators are kept by name with a `TODO` comment for manual review.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // UsesType gates the visitor, so source files that never reference the old interface are
        // left untouched.
        return Preconditions.check(
                new UsesType<>(OLD_INTERFACE, false),
                new JavaIsoVisitor<ExecutionContext>() {

                    @Override
                    public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                        // Children are visited first, so the decorate methods inside are handled
                        // while the cursor still shows this class implementing the old interface.
                        J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);
                        if (!implementsJsonFactoryDecorator(cd)) {
                            return cd;
                        }
                        List<TypeTree> interfaces = cd.getImplements();
                        // replaceImplementsClause replaces the whole implements list with the
                        // single templated type, so the original list is captured beforehand.
                        cd = JavaTemplate.builder(
                                              "TokenStreamFactoryBuilderDecorator<JsonFactory, JsonFactoryBuilder>")
                                      .imports(NEW_INTERFACE, JSON_FACTORY, JSON_FACTORY_BUILDER)
                                      .javaParser(parser(ctx))
                                      .build()
                                      .apply(updateCursor(cd), cd.getCoordinates().replaceImplementsClause());
                        // Right after the template is applied, the implements list holds exactly
                        // the new parameterized type.
                        TypeTree decorator = cd.getImplements().get(0);
                        // Restores the original list and swaps only the entries that match the old
                        // interface, keeping each one's prefix. Any other implemented interfaces
                        // survive in their original order.
                        cd = cd.withImplements(ListUtils.map(interfaces, impl -> OLD_INTERFACE_MATCHER.matches(impl) ? decorator.withPrefix(impl.getPrefix()) : impl));
                        // The maybe* calls only queue import edits; removal of the old import
                        // happens only if nothing else still uses it.
                        updateDecoratorImports();
                        return cd;
                    }

                    @Override
                    public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                        J.NewClass nc = super.visitNewClass(newClass, ctx);
                        // Only anonymous class bodies are rewritten here; a plain instantiation
                        // has no body and is left alone.
                        if (nc.getBody() == null || nc.getClazz() == null) {
                            return nc;
                        }
                        if (!OLD_INTERFACE_MATCHER.matches(nc.getClazz())) {
                            return nc;
                        }
                        J.NewClass replaced = JavaTemplate.builder(
                                                                  "new TokenStreamFactoryBuilderDecorator<JsonFactory, JsonFactoryBuilder>() {}")
                                                          .imports(NEW_INTERFACE, JSON_FACTORY, JSON_FACTORY_BUILDER)
                                                          .javaParser(parser(ctx))
                                                          .build()
                                                          .apply(updateCursor(nc), nc.getCoordinates().replace());
                        // The template yields an empty body. The original body, whose methods were
                        // already visited by super, is put back.
                        replaced = replaced.withBody(nc.getBody());
                        updateDecoratorImports();
                        return replaced;
                    }

                    private void updateDecoratorImports() {
                        maybeRemoveImport(OLD_INTERFACE);
                        maybeAddImport(NEW_INTERFACE);
                        maybeAddImport(JSON_FACTORY);
                        maybeAddImport(JSON_FACTORY_BUILDER);
                    }

                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        J.MethodDeclaration md = super.visitMethodDeclaration(method, ctx);

                        if (!"decorate".equals(md.getSimpleName()) || md.getParameters().size() != 1) {
                            return md;
                        }

                        J.ClassDeclaration enclosing = getCursor().firstEnclosing(J.ClassDeclaration.class);
                        // For a method declared directly in an anonymous class, the tree path is
                        // method, then body block, then the NewClass. The grandparent is therefore
                        // the instantiation, whose clazz still names the old interface at this
                        // point.
                        Object owner = getCursor().getParentTreeCursor().getParentTreeCursor().getValue();
                        boolean anonymous = owner instanceof J.NewClass && OLD_INTERFACE_MATCHER.matches(((J.NewClass) owner).getClazz());
                        // Methods in anonymous classes are accepted without looking at the outer
                        // class. Methods in named classes need the enclosing class to implement
                        // either interface.
                        if (!anonymous && (enclosing == null || !enclosingImplementsDecorator(enclosing))) {
                            return md;
                        }

                        Statement firstParam = md.getParameters().get(0);
                        if (!(firstParam instanceof J.VariableDeclarations)) {
                            return md;
                        }
                        J.VariableDeclarations vd = (J.VariableDeclarations) firstParam;
                        // Only a single declared variable typed exactly as JsonFactory qualifies;
                        // varargs-like or multi-variable forms are skipped.
                        if (vd.getVariables().size() != 1 || !JSON_FACTORY_MATCHER.matches(vd.getTypeExpression())) {
                            return md;
                        }

                        String origParamName = vd.getVariables().get(0).getName().getSimpleName();
                        // The plan is computed from the original body, where calls are still made
                        // on the original parameter name.
                        BodyRewrite rewrite = tryRewriteBody(md.getBody(), origParamName);
                        // The parameter is renamed only when the body is regenerated; a kept body
                        // still refers to the old name, so it keeps it.
                        String newParamName = rewrite != null ? "builder" : origParamName;

                        // replaceParameters swaps the whole parameter list, which the earlier size
                        // check guarantees has exactly one entry.
                        md = JavaTemplate.builder("JsonFactoryBuilder " + newParamName)
                                      .imports(JSON_FACTORY_BUILDER)
                                      .javaParser(parser(ctx))
                                      .build()
                                      .apply(updateCursor(md), md.getCoordinates().replaceParameters());

                        TypeTree origReturn = md.getReturnTypeExpression();
                        // A return type other than JsonFactory, such as Object, is left as
                        // written.
                        if (origReturn != null && JSON_FACTORY_MATCHER.matches(origReturn)) {
                            // A hand-built identifier with a shallow JsonFactoryBuilder type is
                            // used instead of a template. It keeps the old return type's prefix so
                            // the spacing after modifiers is unchanged.
                            J.Identifier builderRef = new J.Identifier(
                                    Tree.randomId(),
                                    origReturn.getPrefix(),
                                    Markers.EMPTY,
                                    Collections.emptyList(),
                                    "JsonFactoryBuilder",
                                    JavaType.ShallowClass.build(JSON_FACTORY_BUILDER),
                                    null);
                            md = md.withReturnTypeExpression(builderRef);
                        }

                        if (rewrite == null) {
                            // Non-foldable body: the comment lands only when the last statement is
                            // a return; a body ending otherwise gets no comment.
                            return addTodoCommentsBeforeReturn(md, Collections.singletonList(
                                    " TODO logstash-logback-encoder 9: this body uses statements that could not be " +
                                    "folded into the JsonFactoryBuilder chain automatically. Adapt manually; see " +
                                    V9_RELEASE_NOTES));
                        }

                        // Builds the chain text, for example for the body
                        // f.setCharacterEscapes(e); f.enable(X); return f; the plan gives "return
                        // builder .characterEscapes(#{any()}) .configure(#{any()}, #{any()});"
                        // with each call on its own line, and the template arguments e, X, true.
                        StringBuilder bodyTmpl = new StringBuilder("return ").append(newParamName);
                        for (CallSpec call : rewrite.calls) {
                            bodyTmpl.append("\n        .").append(call.methodName).append("(");
                            for (int i = 0; i < call.argCount; i++) {
                                if (i > 0) {
                                    bodyTmpl.append(", ");
                                }
                                bodyTmpl.append("#{any()}");
                            }
                            bodyTmpl.append(")");
                        }
                        bodyTmpl.append(";");
                        // The template is attributed within the surrounding method. The stub adds
                        // every method name that the chain may call, and the template arguments
                        // fill the placeholders in order.
                        md = JavaTemplate.builder(bodyTmpl.toString())
                                      .contextSensitive()
                                      .imports(JSON_FACTORY_BUILDER)
                                      .javaParser(parser(ctx).dependsOn(jsonFactoryBuilderStub(rewrite)))
                                      .build()
                                      .apply(updateCursor(md), md.getCoordinates().replaceBody(),
                                              rewrite.templateArgs.toArray());

                        if (!rewrite.unmappedCallNames.isEmpty()) {
                            List<String> texts = new ArrayList<>();
                            for (String unmapped : rewrite.unmappedCallNames) {
                                texts.add(" TODO logstash-logback-encoder 9: " + unmapped +
                                          "() has no known JsonFactoryBuilder equivalent; adapt manually. See " +
                                          V9_RELEASE_NOTES);
                            }
                            md = addTodoCommentsBeforeReturn(md, texts);
                        }
                        return md;
                    }

                    /**
                     * Attaches each text in {@code commentTexts} as a {@link TextComment} to the last
                     * statement of the method body when that statement is a {@code return}, skipping any
                     * text already present as a direct {@code TextComment}.
                     */
                    private J.MethodDeclaration addTodoCommentsBeforeReturn(J.MethodDeclaration md, List<String> commentTexts) {
                        // A missing body, such as an abstract method, or an empty list of texts
                        // leaves the method unchanged.
                        if (md.getBody() == null || commentTexts.isEmpty()) {
                            return md;
                        }
                        // Only the final statement is examined; returns earlier in the body never
                        // receive comments.
                        return md.withBody(md.getBody().withStatements(ListUtils.mapLast(
                                md.getBody().getStatements(), stmt -> {
                                    if (!(stmt instanceof J.Return)) {
                                        return stmt;
                                    }
                                    List<Comment> existing = stmt.getPrefix().getComments();
                                    // Each new comment's suffix is a newline plus the return's
                                    // indent, so the return stays on its own line at the same
                                    // column.
                                    String indent = "\n" + stmt.getPrefix().getIndent();
                                    List<Comment> toAdd = new ArrayList<>();
                                    for (String text : commentTexts) {
                                        // Texts already present are skipped, so applying the
                                        // recipe to code that already carries these comments does
                                        // not stack duplicates.
                                        if (!hasTextComment(existing, text)) {
                                            toAdd.add(new TextComment(false, text, indent, Markers.EMPTY));
                                        }
                                    }
                                    if (toAdd.isEmpty()) {
                                        return stmt;
                                    }
                                    // New comments are appended after any existing ones, placing
                                    // them closest to the return.
                                    return stmt.withPrefix(stmt.getPrefix().withComments(
                                            ListUtils.concatAll(existing, toAdd)));
                                })));
                    }

                    // Exact match on the text of line comments only; block and Javadoc comments of
                    // other kinds are ignored.
                    private boolean hasTextComment(List<Comment> comments, String text) {
                        for (Comment c : comments) {
                            if (c instanceof TextComment && ((TextComment) c).getText().equals(text)) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
    }

    /**
     * Returns a fresh builder on each call, so the body rewrite can add its generated
     * JsonFactoryBuilder stub without affecting other templates.
     */
    private static JavaParser.Builder<?, ?> parser(ExecutionContext ctx) {
        // Jackson 2 on the classpath plus stubs for the logstash-logback-encoder decorator interfaces.
        return JavaParser.fromJavaVersion()
                .classpathFromResources(ctx, "jackson-core-2")
                .dependsOn(
                        DECORATOR_STUB,
                        JSON_FACTORY_DECORATOR_STUB,
                        TSF_BUILDER_DECORATOR_STUB);
    }

    /**
     * Matches by attributed type, so an implements entry whose type is missing or unresolved does
     * not count.
     */
    private static boolean implementsJsonFactoryDecorator(J.ClassDeclaration cd) {
        if (cd.getImplements() == null) {
            return false;
        }
        for (TypeTree impl : cd.getImplements()) {
            if (OLD_INTERFACE_MATCHER.matches(impl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts the old interface by type, or an implements entry written as a parameterized type
     * whose bare name equals the new interface's simple name. A qualified or raw mention of the
     * new interface does not match.
     */
    private static boolean enclosingImplementsDecorator(J.ClassDeclaration enclosing) {
        if (implementsJsonFactoryDecorator(enclosing)) {
            return true;
        }
        if (enclosing.getImplements() == null) {
            return false;
        }
        for (TypeTree impl : enclosing.getImplements()) {
            if (impl instanceof J.ParameterizedType) {
                NameTree clazz = ((J.ParameterizedType) impl).getClazz();
                if (clazz instanceof J.Identifier &&
                    NEW_INTERFACE_SIMPLE_NAME.equals(((J.Identifier) clazz).getSimpleName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Parses the {@code decorate} body. Returns a rewrite plan when the body matches
     * {@code call-on-param*;  return param;}, with each mapped mutator translated onto the corresponding
     * {@code JsonFactoryBuilder} call. Returns {@code null} when the body doesn't match this shape
     * (e.g. {@code return null}, or statements other than calls on the parameter); the body is then
     * kept for manual review.
     */
    private static @Nullable BodyRewrite tryRewriteBody(J.@Nullable Block body, String paramName) {
        if (body == null) {
            return null;
        }
        List<Statement> stmts = body.getStatements();
        // An empty body takes the rewrite path with no builder calls: the parameter is returned unchanged.
        // Non-empty bodies must end with `return <param>;` to be foldable; anything else is a
        // custom transformation we can't migrate and is left for manual review.
        if (stmts.isEmpty()) {
            // Empty, mutable collections; the resulting chain is just "return builder;".
            return new BodyRewrite(new ArrayList<>(), new ArrayList<>(), new LinkedHashSet<>());
        }
        Statement last = stmts.get(stmts.size() - 1);
        // The return must be the bare parameter identifier, so "return null", "return other" or
        // "return f.copy()" all reject the body.
        if (!(last instanceof J.Return) || !isIdentifier(((J.Return) last).getExpression(), paramName)) {
            return null;
        }

        List<CallSpec> calls = new ArrayList<>();
        List<Expression> templateArgs = new ArrayList<>();
        Set<String> unmappedNames = new LinkedHashSet<>();

        // Walks every statement except the final return; each must be a standalone call.
        for (int i = 0; i < stmts.size() - 1; i++) {
            Statement stmt = stmts.get(i);
            // Local variables, conditionals, loops and other statements end the attempt, keeping
            // the body for manual review.
            if (!(stmt instanceof J.MethodInvocation)) {
                return null;
            }
            J.MethodInvocation mi = (J.MethodInvocation) stmt;
            // The receiver must be exactly the parameter. Unqualified calls (null select) and
            // chained calls such as f.a().b() are rejected, and so are calls whose arguments
            // mention the parameter.
            if (!isIdentifier(mi.getSelect(), paramName) || readsParameter(mi.getArguments(), paramName)) {
                return null;
            }
            MutatorToBuilderMapping mapping = MutatorToBuilderMapping.fromName(mi.getSimpleName());
            // Unmapped calls keep their original name as the builder method name.
            String targetName = mapping != null ? mapping.builderName : mi.getSimpleName();
            if (mapping == null) {
                // Unknown mutator: keep the call by its original name and arguments on the builder
                // as a best-effort fallback. A TODO comment flags the call for manual review.
                unmappedNames.add(mi.getSimpleName());
            }
            // A call with no arguments carries a single J.Empty placeholder in the tree. Filtering
            // it out keeps the count at zero, so the template emits an empty argument list.
            List<Expression> realArgs = ListUtils.filter(mi.getArguments(), arg -> !(arg instanceof J.Empty));
            // enable(X) and disable(X) become configure(X, true) and configure(X, false): the
            // argument count grows by one, and a boolean literal is appended after the call's own
            // arguments.
            if (mapping != null && mapping.appendBoolean != null) {
                calls.add(new CallSpec(targetName, realArgs.size() + 1));
                templateArgs.addAll(realArgs);
                // A synthetic boolean literal whose source text is "true" or "false", injected
                // through its own #{any()} placeholder.
                templateArgs.add(new J.Literal(Tree.randomId(),
                        Space.EMPTY, Markers.EMPTY, mapping.appendBoolean,
                        mapping.appendBoolean.toString(), null, JavaType.Primitive.Boolean));
            } else {
                calls.add(new CallSpec(targetName, realArgs.size()));
                templateArgs.addAll(realArgs);
            }
        }
        // The argCount values across calls add up to templateArgs.size(), which keeps the
        // placeholders and arguments aligned.
        return new BodyRewrite(calls, templateArgs, unmappedNames);
    }

    private static boolean isIdentifier(@Nullable J expr, String name) {
        // Any non-identifier, including null, yields false.
        return expr instanceof J.Identifier && name.equals(((J.Identifier) expr).getSimpleName());
    }

    /**
     * Whether an argument reads the parameter itself: such a call can't be folded into the builder chain,
     * where the renamed parameter is a builder and no longer the factory.
     */
    private static boolean readsParameter(List<Expression> args, String paramName) {
        // Scans every identifier inside the arguments. Any identifier with the parameter's simple
        // name counts, whatever it resolves to.
        return new JavaIsoVisitor<AtomicBoolean>() {
            @Override
            public J.Identifier visitIdentifier(J.Identifier identifier, AtomicBoolean found) {
                // compareAndSet from false latches the flag: once a match is found, later
                // identifiers cannot reset it.
                found.compareAndSet(false, isIdentifier(identifier, paramName));
                return identifier;
            }
        }.reduce(args, new AtomicBoolean()).get();
    }

    /**
     * Hand-rolled {@code JsonFactoryBuilder} stub exposing every mapped builder method name plus any
     * unmapped name encountered in the body. Used as a {@code dependsOn} source for the body
     * template parser so the compiler accepts the resolved call chain.
     */
    private static String jsonFactoryBuilderStub(BodyRewrite rewrite) {
        // Every stub method takes Object... and returns this, so any argument list type-checks and
        // calls can be chained.
        StringBuilder sb = new StringBuilder();
        sb.append("package com.fasterxml.jackson.core;\n");
        sb.append("public class JsonFactoryBuilder {\n");
        Set<String> methods = new LinkedHashSet<>();
        // Mapped builder names go in first. The set holds each name once, so configure, shared by
        // three mappings, yields one method.
        for (MutatorToBuilderMapping m : MutatorToBuilderMapping.values()) {
            methods.add(m.builderName);
        }
        // Unmapped names from the plan are added too, so calls kept under their original names
        // still compile in the template.
        for (CallSpec c : rewrite.calls) {
            methods.add(c.methodName);
        }
        for (String name : methods) {
            sb.append("    public JsonFactoryBuilder ").append(name)
                    .append("(Object... args) { return this; }\n");
        }
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * Mutator call rewrite plan. {@code calls} holds the new {@code builder.<target>(args)} chain
     * in source order. {@code templateArgs} carries the argument expressions to inject via
     * {@code #{any()}} substitutions, in the same order as the chain's calls. {@code unmappedCallNames}
     * lists original mutator names that couldn't be mapped (each gets a TODO comment).
     */
    @AllArgsConstructor
    private static class BodyRewrite {
        /**
         * Holds one entry per non-return statement of the body, each a mapped or kept builder
         * call.
         */
        final List<CallSpec> calls;
        final List<Expression> templateArgs;
        final Set<String> unmappedCallNames;
    }

    /**
     * A single link in the generated chain: the builder method to call and how many #{any()}
     * placeholders it takes, including an appended boolean.
     */
    @AllArgsConstructor
    private static class CallSpec {
        final String methodName;
        final int argCount;
    }

    /**
     * Maps a JsonFactory mutator name to its JsonFactoryBuilder method. A non-null appendBoolean
     * is passed as an extra final argument, which turns enable and disable into configure.
     */
    @AllArgsConstructor
    enum MutatorToBuilderMapping {
        SET_CHARACTER_ESCAPES("setCharacterEscapes", "characterEscapes", null),
        SET_INPUT_DECORATOR("setInputDecorator", "inputDecorator", null),
        SET_OUTPUT_DECORATOR("setOutputDecorator", "outputDecorator", null),
        SET_ROOT_VALUE_SEPARATOR("setRootValueSeparator", "rootValueSeparator", null),
        CONFIGURE("configure", "configure", null),
        ENABLE("enable", "configure", Boolean.TRUE),
        DISABLE("disable", "configure", Boolean.FALSE);

        final String mutatorName;
        final String builderName;
        final @Nullable Boolean appendBoolean;

        /**
         * Keyed by mutatorName; every constant has a distinct mutator name, so no entry is
         * overwritten while the map is filled.
         */
        private static final Map<String, MutatorToBuilderMapping> BY_NAME;

        static {
            BY_NAME = new HashMap<>();
            for (MutatorToBuilderMapping m : values()) {
                BY_NAME.put(m.mutatorName, m);
            }
        }

        /**
         * Exact, case-sensitive lookup; any name not in the table returns null, which marks the
         * call as unmapped.
         */
        static @Nullable MutatorToBuilderMapping fromName(String name) {
            return BY_NAME.get(name);
        }
    }
}
