package io.moderne.java.spring.boot4;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.marker.Markup;
import org.openrewrite.trait.Comments;

/**
 * Spring gRPC 1.0 automatically scanned generated proto stubs and registered
 * them as gRPC client beans. Spring gRPC 1.1 does not: each stub you inject
 * must be imported explicitly with {@code @ImportGrpcClients}, either by
 * listing the stub types or by naming a base package to scan.
 * <p>
 * The correct stub list and the right {@code @Configuration} class to host the
 * annotation depend on the application, so there is no general rewrite this
 * recipe can apply safely. Instead it flags each class that injects a gRPC
 * client stub (a field or constructor/method parameter whose type extends
 * {@code io.grpc.stub.AbstractStub}) with a TODO comment, so the
 * {@code @ImportGrpcClients} declaration can be added by hand.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FlagGrpcClientStubsForImportGrpcClients extends Recipe {

    /**
     * Superclass of gRPC client stubs.
     */
    private static final String GRPC_STUB = "io.grpc.stub.AbstractStub";

    String displayName = "Flag gRPC client stub injections that need `@ImportGrpcClients`";

    String description = "Spring gRPC 1.0 auto-scanned generated proto stubs and registered them as client beans; " +
            "Spring gRPC 1.1 no longer does, so each stub must be imported explicitly with `@ImportGrpcClients`. " +
            "The correct stub list and annotation location are application-specific, so rather than editing code " +
            "this recipe adds a TODO comment to classes that inject a gRPC client stub (a field or constructor/method " +
            "parameter whose type extends `io.grpc.stub.AbstractStub`) so the annotation can be added by hand.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The `true` flag lets files that reach the stub type only indirectly, through a subclass
        // such as a generated stub, still pass the check.
        return Preconditions.check(new UsesType<>(GRPC_STUB, true), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Nested classes are visited first, and each class is then judged only by its own
                // direct members.
                J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);
                if (!injectsGrpcStub(cd)) {
                    return cd;
                }

                // The cursor pairs the visited parent with the updated declaration so the comment
                // is attached to the current tree, not the original.
                J.ClassDeclaration commented = Comments.of(new Cursor(getCursor().getParent(), cd))
                        .comment(" TODO: Spring gRPC 1.1 no longer auto-registers generated client stubs. " +
                                "Add `@ImportGrpcClients` (listing the stub types, or a base package) to a `@Configuration` " +
                                "class so the gRPC client stubs injected here are registered as beans. " +
                                "See https://github.com/spring-projects/spring-grpc/wiki/Spring-gRPC-1.1-Migration-Guide");
                // The same instance means no comment was added, so the warning marker is skipped
                // too.
                if (commented == cd) {
                    return cd;
                }
                return Markup.warn(commented, new IllegalStateException(
                        "Spring gRPC 1.1 requires `@ImportGrpcClients` to register client stubs that were previously auto-scanned."));
            }

            private boolean injectsGrpcStub(J.ClassDeclaration cd) {
                // Only direct members count; local variables, initializer blocks and members of
                // nested classes are ignored here.
                for (Statement statement : cd.getBody().getStatements()) {
                    if (statement instanceof J.VariableDeclarations && isGrpcStub((J.VariableDeclarations) statement)) {
                        return true;
                    }
                    if (statement instanceof J.MethodDeclaration) {
                        // Constructors are method declarations too, so constructor injection is
                        // covered. A parameter list can hold non-variable entries, hence the type
                        // check.
                        for (Statement parameter : ((J.MethodDeclaration) statement).getParameters()) {
                            if (parameter instanceof J.VariableDeclarations && isGrpcStub((J.VariableDeclarations) parameter)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }

            private boolean isGrpcStub(J.VariableDeclarations variable) {
                // Without a type expression there is nothing to test, so the variable counts as no
                // stub.
                return variable.getTypeExpression() != null &&
                        TypeUtils.isAssignableTo(GRPC_STUB, variable.getTypeExpression().getType());
            }
        });
    }
}
