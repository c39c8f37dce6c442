/*
 * Rewrites each `ContainerProperties.setExplicitShareAcknowledgment(boolean)` call into
 * `setShareAckMode(...)`, choosing a `ShareAckMode` constant from the argument. The visitor runs
 * only on sources using the old method. It visits each invocation's children before the invocation
 * itself. It then builds a template string and a parameter array from the receiver and argument,
 * and applies them in place of the call, adding the enum import when it is used.
 */
package io.moderne.java.spring.kafka;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;

/**
 * Migrates the deprecated
 * {@code ContainerProperties.setExplicitShareAcknowledgment(boolean)} to the
 * replacement
 * {@code ContainerProperties.setShareAckMode(ShareAckMode)} introduced in
 * Spring Kafka 4.1.
 * <p>
 * Mirroring the deprecated method's own implementation, {@code true} is mapped to
 * {@code ShareAckMode.MANUAL} and {@code false} to {@code ShareAckMode.EXPLICIT}.
 * <p>
 * When the argument is not a boolean literal (a variable, field access,
 * conditional expression, etc.), the migrated code uses an explicit ternary
 * expression so that the original value is preserved exactly.
 */
public class MigrateShareAcknowledgmentMode extends Recipe {

	private static final MethodMatcher SET_EXPLICIT_SHARE_ACK =
		new MethodMatcher("org.springframework.kafka.listener.ContainerProperties setExplicitShareAcknowledgment(boolean)");

	/**
	 * Fully qualified name of the nested enum, used both for the import and for the template's
	 * imports.
	 */
	private static final String SHARE_ACK_MODE =
		"org.springframework.kafka.listener.ContainerProperties.ShareAckMode";

	@Override
	public String getDisplayName() {
		return "Migrate `setExplicitShareAcknowledgment` to `setShareAckMode`";
	}

	@Override
	public String getDescription() {
		return "`ContainerProperties.setExplicitShareAcknowledgment(boolean)` was deprecated in Spring " +
			"Kafka 4.1 in favor of `setShareAckMode(ShareAckMode)`. Mirroring the deprecated method's own " +
			"implementation, this recipe rewrites `setExplicitShareAcknowledgment(true)` to " +
			"`setShareAckMode(ShareAckMode.MANUAL)` and `setExplicitShareAcknowledgment(false)` to " +
			"`setShareAckMode(ShareAckMode.EXPLICIT)`; a non-literal argument is migrated using a ternary " +
			"expression.";
	}

	@Override
	public TreeVisitor<?, ExecutionContext> getVisitor() {
		return Preconditions.check(new UsesMethod<>(SET_EXPLICIT_SHARE_ACK), new JavaVisitor<ExecutionContext>() {
			@Override
			public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
				// Children are visited first, so a matching call inside the receiver or argument
				// is already rewritten when this one is matched.
				J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);
				if (!SET_EXPLICIT_SHARE_ACK.matches(mi)) {
					return mi;
				}
				Expression arg = mi.getArguments().get(0);

				String template;
				Object[] parameters;
				// An unqualified call, as inside a subclass, has no receiver, so no `#{any()}.`
				// slot is emitted and the parameter arrays below leave it out. When a receiver
				// exists, it always fills the first slot.
				boolean hasSelect = mi.getSelect() != null;
				String select = hasSelect ? "#{any()}." : "";
				// `Boolean.TRUE.equals` is false for a null or non-boolean literal value, and such
				// a value then falls through to the ternary branch.
				if (arg instanceof J.Literal && Boolean.TRUE.equals(((J.Literal) arg).getValue())) {
					template = select + "setShareAckMode(ShareAckMode.MANUAL)";
					parameters = hasSelect ? new Object[]{mi.getSelect()} : new Object[]{};
				} else if (arg instanceof J.Literal && Boolean.FALSE.equals(((J.Literal) arg).getValue())) {
					template = select + "setShareAckMode(ShareAckMode.EXPLICIT)";
					parameters = hasSelect ? new Object[]{mi.getSelect()} : new Object[]{};
				} else {
					// Example: `props.setExplicitShareAcknowledgment(flag)` becomes
					// `props.setShareAckMode(flag ? ShareAckMode.MANUAL : ShareAckMode.EXPLICIT)`,
					// with `props` and `flag` filling the two slots in that order.
					template = select + "setShareAckMode(#{any(boolean)} ? ShareAckMode.MANUAL : ShareAckMode.EXPLICIT)";
					parameters = hasSelect ? new Object[]{mi.getSelect(), arg} : new Object[]{arg};
				}

				maybeAddImport(SHARE_ACK_MODE);
				// The inline stub declares `ContainerProperties`, its nested enum and both
				// setters. This lets the context-sensitive template be parsed and type-attributed
				// without the Kafka library on the classpath.
				return JavaTemplate.builder(template)
					.contextSensitive()
					.imports(SHARE_ACK_MODE)
					.javaParser(JavaParser.fromJavaVersion()
						.dependsOn("""
							package org.springframework.kafka.listener;
							public class ContainerProperties {
							  public enum ShareAckMode { IMPLICIT, EXPLICIT, MANUAL }
							  public void setShareAckMode(ShareAckMode shareAckMode) {}
							  public void setExplicitShareAcknowledgment(boolean explicitShareAcknowledgment) {}
							}"""))
					.build()
					.apply(getCursor(), mi.getCoordinates().replace(), parameters);
			}
		});
	}
}
