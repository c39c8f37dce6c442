/*
 * Rewrites `getSession(..)` calls on Spring's `HibernateDaoSupport` into
 * `this.getSessionFactory().getCurrentSession()`, and adds `@Transactional` to each method
 * containing such a call that lacks it. The visitor runs only on sources using the matched method.
 * Each method declaration is checked for a matching call anywhere inside it. Methods without one
 * are returned unchanged and their bodies are not walked. Matching methods are annotated first,
 * and the call rewrite then happens as the visitor descends into the body.
 */
package io.moderne.java.spring.hibernate;

import java.util.Comparator;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.service.AnnotationService;
import org.openrewrite.java.trait.MethodAccess;
import org.openrewrite.java.tree.J;

public class MigrateDaoSupportGetSession extends Recipe {
	/**
	 * The wildcard package segment lets one matcher cover each
	 * `org.springframework.orm.<x>.support.HibernateDaoSupport` variant, and `(..)` accepts any
	 * argument list.
	 */
	private static final MethodMatcher GET_SESSION_MATCHER = new MethodMatcher("org.springframework.orm.*.support.HibernateDaoSupport getSession(..)");
	private static final String TRANSACTIONAL_FQN = "org.springframework.transaction.annotation.Transactional";
	private static final AnnotationMatcher TRANSACTIONAL_MATCHER = new AnnotationMatcher(TRANSACTIONAL_FQN);

    @Override
    public String getDisplayName() {
        return "Migrate `HibernateDaoSupport#getSession()` usage";
    }

    @Override
    public String getDescription() {
        return "Migrate `HibernateDaoSupport#getSession()` usage to `HibernateDaoSupport#getSessionFactory()#getCurrentSession()` and annotate the methods with `@Transactional`.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
    	return Preconditions.check(new UsesMethod(GET_SESSION_MATCHER), new JavaIsoVisitor<ExecutionContext>() {

			@Override
			public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
				// `lower` searches the whole subtree under the cursor, so a call nested in a
				// lambda or inner block of this method still counts.
				if (!new MethodAccess.Matcher(GET_SESSION_MATCHER).lower(getCursor()).findAny().isPresent()) {
					return method;
				}

				// The annotation service inspects the annotations on the declaration at the
				// cursor, so a method already carrying `@Transactional` is not annotated twice.
				if (!service(AnnotationService.class).matches(getCursor(), TRANSACTIONAL_MATCHER)) {
					maybeAddImport(TRANSACTIONAL_FQN);
					// The `dependsOn` stub gives the template parser the annotation type, and the
					// comparator places the new annotation among existing ones by simple name.
					method = JavaTemplate.builder("@Transactional")
							.imports(TRANSACTIONAL_FQN)
							.javaParser(JavaParser.fromJavaVersion()
									.dependsOn("package org.springframework.transaction.annotation; public @interface Transactional {}"))
							.build()
							.apply(getCursor(), method.getCoordinates().addAnnotation(Comparator.comparing(J.Annotation::getSimpleName)));
				}
				// Calling super after annotating lets `visitMethodInvocation` rewrite the calls
				// inside the updated declaration.
				return super.visitMethodDeclaration(method, ctx);
			}

			@Override
			public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
				if (GET_SESSION_MATCHER.matches(method)) {
					return JavaTemplate.builder("this.getSessionFactory().getCurrentSession()")
		            		.contextSensitive()
		            		.javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "spring-orm-3", "hibernate-core-3"))
		            		.build()
				            .apply(updateCursor(method), method.getCoordinates().replace());
				}
				return super.visitMethodInvocation(method, ctx);
			}
    	});
    }

}
