/*
 * Replaces `getHibernateTemplate().saveOrUpdateAll(collection)` from Spring's Hibernate 3 support
 * with a for-each loop that calls `saveOrUpdate` on each element. Only sources using
 * `saveOrUpdateAll` are visited. Only invocations whose own subtree contains a
 * `getHibernateTemplate()` call are rewritten.
 */
package io.moderne.java.spring.hibernate;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.trait.MethodAccess;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Space;

public class MigrateSaveOrUpdateAll extends Recipe {
	private static final MethodMatcher SAVE_OR_UPDATE_ALL = new MethodMatcher("org.springframework.orm.hibernate3.HibernateTemplate saveOrUpdateAll(java.util.Collection)");
	private static final MethodMatcher GET_HIBERNATE_TEMPLATE =
		new MethodMatcher("org.springframework.orm.hibernate3.support.HibernateDaoSupport getHibernateTemplate()");
	@Override
	public String getDisplayName() {
		return "Migrate `HibernateDaoSupport#getHibernateTemplate#saveOrUpdateAll`";
	}

	@Override
	public String getDescription() {
		return "Migrate removed `HibernateDaoSupport#getHibernateTemplate#.saveOrUpdateAll` to " +
			"an iterative `HibernateDaoSupport#getHibernateTemplate#.saveOrUpdate`.";
	}

	@Override
	public TreeVisitor<?, ExecutionContext> getVisitor() {
		return Preconditions.check(
			new UsesMethod<>(SAVE_OR_UPDATE_ALL),
			new JavaVisitor<ExecutionContext>() {
				@Override
				public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
					if (!SAVE_OR_UPDATE_ALL.matches(method)) {
						return super.visitMethodInvocation(method, ctx);
					}
					// The cursor is at the `saveOrUpdateAll` call, so this searches that call's
					// subtree, such as its receiver, for `getHibernateTemplate()`. A
					// `saveOrUpdateAll` on any other template reference is left alone.
					if (!new MethodAccess.Matcher(GET_HIBERNATE_TEMPLATE).lower(getCursor()).findAny().isPresent()) {
						return super.visitMethodInvocation(method, ctx);
					}
					String template =
						"for(Object o : #{any(java.util.Collection)}) { this.getHibernateTemplate().saveOrUpdate(o); }";
					// The first argument fills the collection slot, so
					// `getHibernateTemplate().saveOrUpdateAll(items)` becomes `for(Object o :
					// items) { this.getHibernateTemplate().saveOrUpdate(o); }`. Children of a
					// rewritten call are not visited further.
					J.ForEachLoop loop = JavaTemplate.builder(template)
						.imports(
							"org.springframework.orm.hibernate3.support.HibernateDaoSupport",
							"org.springframework.orm.hibernate3.HibernateTemplate",
							"org.springframework.dao.DataAccessException")
						.contextSensitive()
						.javaParser(
							JavaParser.fromJavaVersion()
								.classpathFromResources(ctx, "spring-orm-3", "hibernate-core-3", "spring-tx-3", "spring-beans-6", "spring-core-6"))
						.build()
						.apply(
							updateCursor(method),
							method.getCoordinates().replace(),
							method.getArguments().get(0));
					// The substituted argument keeps its own prefix, so the iterable's prefix is
					// reset to exactly one space after the colon.
					return loop.withControl(loop.getControl()
						       .withIterable(loop.getControl().getIterable()
						       .withPrefix(Space.SINGLE_SPACE)));
				}
			}
		);
	}
}
