/*
 * Runs the ListenableToCompletableFuture visitor from the OpenRewrite Spring library to move
 * ListenableFuture code and its callbacks to CompletableFuture. A UsesType precondition limits the
 * visitor to sources that reference ListenableFuture, and its `true` flag also counts implicit
 * references. The recipe itself does no tree edits of its own.
 */
package io.moderne.java.spring.framework7;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.spring.util.concurrent.ListenableToCompletableFuture;

public class MigrateListenableFuture extends Recipe {
    
    private static final String LISTENABLE_FUTURE = "org.springframework.util.concurrent.ListenableFuture";
    
    @Override
    public String getDisplayName() {
        return "Migrate `ListenableFuture` to `CompletableFuture`";
    }

    @Override
    public String getDescription() {
        return "Spring Framework 6.0 deprecated `ListenableFuture` in favor of `CompletableFuture`. " +
               "Spring Framework 7.0 removes `ListenableFuture` entirely. This recipe migrates usages " +
               "of `ListenableFuture` and its callbacks to use `CompletableFuture` and `BiConsumer` instead.";
    }
    
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // A new ListenableToCompletableFuture instance is created on each call, and only its
        // visitor is used here.
        return Preconditions.check(
                new UsesType<>(LISTENABLE_FUTURE, true),
                new ListenableToCompletableFuture().getVisitor()
        );
    }
    
}
