/*
 * Rewrites calls of the four-argument StandardMongoClientSettingsBuilderCustomizer constructor
 * from the old autoconfigure mongo package into its two-argument form, then moves the whole
 * package through a ChangePackage sub-recipe. The visitor runs only on sources that call the
 * matched constructor. It rebuilds each matching call from a template that keeps the connection
 * string and UUID representation and drops the SSL settings and bundles. The matcher and the
 * removed imports name the old package, while the template and the added import name the new one.
 */
package io.moderne.java.spring.boot4;

import java.util.Collections;
import java.util.List;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.ChangePackage;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.J;

/**
 * Replace deprecated {@code org.springframework.boot.autoconfigure.mongo} API
 * 1. Replace deprecated {@code StandardMongoClientSettingsBuilderCustomizer#StandardMongoClientSettingsBuilderCustomizer(ConnectionString connectionString,UuidRepresentation uuidRepresentation, Ssl ssl, SslBundles sslBundles)} with the constructor taking a {@code MongoConnectionDetails} and the {@code UuidRepresentation}
 * 2. Move the package to {@code org.springframework.boot.mongodb.autoconfigure}
 */
public class ReplaceDeprecatedAutoconfigureMongoApi extends Recipe {
    /**
     * Matches only this exact four-parameter signature, so other constructors of the same class
     * are left to the package move alone.
     */
    private static final MethodMatcher DEPRECATED_CONSTRUCTOR = new MethodMatcher("org.springframework.boot.autoconfigure.mongo.StandardMongoClientSettingsBuilderCustomizer <constructor>(com.mongodb.ConnectionString, org.bson.UuidRepresentation, org.springframework.boot.autoconfigure.mongo.MongoProperties.Ssl, org.springframework.boot.ssl.SslBundles)");

    @Override
    public String getDisplayName() {
        return "Replace deprecated `org.springframework.boot.autoconfigure.mongo` API";
    }

    @Override
    public String getDescription() {
        return "Replace deprecated `org.springframework.boot.autoconfigure.mongo` API.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesMethod<>(DEPRECATED_CONSTRUCTOR), new JavaVisitor<ExecutionContext>() {
            @Override
            public J visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                // Children are visited first, so a matching call nested in another call's
                // arguments is rewritten before the outer call is checked.
                J.NewClass nc = (J.NewClass) super.visitNewClass(newClass, ctx);
                if (DEPRECATED_CONSTRUCTOR.matches(nc)) {
                    // The Ssl and SslBundles imports are removed only if nothing else still
                    // references them, because their arguments are dropped below.
                    maybeRemoveImport("org.springframework.boot.autoconfigure.mongo.MongoProperties.Ssl");
                    maybeRemoveImport("org.springframework.boot.ssl.SslBundles");
                    maybeAddImport("org.springframework.boot.mongodb.autoconfigure.MongoConnectionDetails", false);
                    // The first original argument becomes the body of a lambda cast to
                    // MongoConnectionDetails, so new X(cs, uuid, ssl, bundles) becomes new
                    // X((MongoConnectionDetails) () -> cs, uuid).
                    String template = "new StandardMongoClientSettingsBuilderCustomizer((MongoConnectionDetails)() -> #{any()}, #{any()})";
                    // Arguments 0 and 1 fill the two placeholders in order, and arguments 2 and 3
                    // are not carried over. The parser classpath comes from bundled resource jars,
                    // so the template is typed against the new API.
                    return JavaTemplate.builder(template)
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "spring-boot-mongodb-4", "bson-5", "mongodb-driver-core-5"))
                            .imports("org.springframework.boot.mongodb.autoconfigure.StandardMongoClientSettingsBuilderCustomizer",
                                    "org.springframework.boot.mongodb.autoconfigure.MongoConnectionDetails",
                                    "com.mongodb.ConnectionString",
                                    "org.bson.UuidRepresentation"
                            )
                            .build()
                            .apply(updateCursor(nc), nc.getCoordinates().replace(), nc.getArguments().subList(0, 2).toArray());
                }
                return nc;
            }
        });
    }

    @Override
    public List<Recipe> getRecipeList() {
        // The false flag makes the move non-recursive, so subpackages of the old package are not
        // moved.
        return Collections.singletonList(new ChangePackage(
                "org.springframework.boot.autoconfigure.mongo",
                "org.springframework.boot.mongodb.autoconfigure",
                false
                )
        );
    }
}
