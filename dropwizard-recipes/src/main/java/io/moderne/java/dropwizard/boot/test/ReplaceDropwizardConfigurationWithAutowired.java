/*
 * Rewrites Dropwizard test code that reads configuration through
 * `DropwizardAppExtension.getConfiguration()` so it uses an injected Spring field. Only sources
 * that call that method reach the visitor. For each class it takes the generic argument from the
 * first matching call whose receiver type is usable. It then hands the whole class to
 * `ReplaceInvocationsWithAnnotatedFieldVisitor`, which adds or reuses an `@Autowired` field and
 * swaps every matching call for that field. Classes with no resolvable type are visited normally,
 * so nested classes still get their own chance.
 */
package io.moderne.java.dropwizard.boot.test;

import java.util.Collections;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.trait.MethodAccess;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.trait.Trait;

@Value
@EqualsAndHashCode(callSuper = false)
public class ReplaceDropwizardConfigurationWithAutowired extends Recipe {

    private static final String DROPWIZARD_APP_EXTENSION =
            "io.dropwizard.testing.junit5.DropwizardAppExtension";

    private static final String AUTOWIRED =
            "org.springframework.beans.factory.annotation.Autowired";

    /**
     * The `true` flag also matches calls made through subtypes that override `getConfiguration()`.
     */
    private static final MethodMatcher GET_CONFIGURATION =
            new MethodMatcher(DROPWIZARD_APP_EXTENSION + " getConfiguration()", true);

    /**
     * This is only the preferred name; the delegate visitor reuses an existing field's name or
     * numbers this one if it is taken.
     */
    private static final String DEFAULT_FIELD_NAME = "configuration";

    String displayName = "Replace `DropwizardAppExtension.getConfiguration()` with `@Autowired` configuration field";

    String description = "Replaces calls to `DropwizardAppExtension.getConfiguration()` with a reference to a new " +
               "`@Autowired <ConfigType> configuration` field on the enclosing class. The configuration type is " +
               "extracted from `DropwizardAppExtension<ConfigType>` generic parameter; skips the rewrite if the " +
               "type is raw, wildcard, or otherwise unresolvable. The configuration class must be a top-level class.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new UsesMethod<>(GET_CONFIGURATION),
                new JavaVisitor<ExecutionContext>() {
                    @Override
                    public J visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                        // `lower` searches the whole subtree of this class, nested classes
                        // included, and the first call with a resolvable type wins. For example, a
                        // receiver typed `DropwizardAppExtension<AppConfig>` yields `AppConfig`.
                        JavaType.FullyQualified configType = new MethodAccess.Matcher(GET_CONFIGURATION)
                                .lower(getCursor())
                                .map(Trait::getTree)
                                .filter(J.MethodInvocation.class::isInstance)
                                .map(J.MethodInvocation.class::cast)
                                .map(ReplaceDropwizardConfigurationWithAutowired::extractConfigType)
                                .filter(Objects::nonNull)
                                .findFirst()
                                .orElse(null);
                        if (configType == null) {
                            // Keep descending so inner classes with their own typed extensions are
                            // handled when they are visited.
                            return super.visitClassDeclaration(classDecl, ctx);
                        }
                        maybeAddImport(AUTOWIRED);
                        maybeAddImport(configType.getFullyQualifiedName());
                        // The config type is stubbed (`true`) for the template parser because it
                        // is user code and not on the classpath; `spring-beans-6.*` supplies
                        // `@Autowired`.
                        return new ReplaceInvocationsWithAnnotatedFieldVisitor(
                                GET_CONFIGURATION,
                                configType,
                                AUTOWIRED,
                                DEFAULT_FIELD_NAME,
                                Collections.singletonList("spring-beans-6.*"),
                                true)
                                .visitNonNull(classDecl, ctx, getCursor().getParentOrThrow());
                    }
                });
    }

    /**
     * Returns null, which makes the caller skip the call, in three cases. The first is when there
     * is no explicit receiver. The second is when the receiver type is not parameterized or has no
     * type arguments. The third is when the first argument is not a fully qualified type.
     */
    private static JavaType.@Nullable FullyQualified extractConfigType(J.MethodInvocation mi) {
        Expression receiver = mi.getSelect();
        if (receiver == null) {
            return null;
        }
        JavaType.Parameterized parameterized = TypeUtils.asParameterized(receiver.getType());
        if (parameterized == null || parameterized.getTypeParameters().isEmpty()) {
            return null;
        }
        return TypeUtils.asFullyQualified(parameterized.getTypeParameters().get(0));
    }
}
