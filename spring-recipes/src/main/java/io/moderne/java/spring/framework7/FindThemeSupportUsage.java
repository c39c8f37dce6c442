/*
 * Marks uses of Spring theme classes with a search-result marker and a warning, without changing
 * code. An import is flagged when its type is in the set or its name starts with the theme package
 * prefix. A field access, the fully qualified form written in code, is flagged only by exact set
 * membership. Field accesses sitting directly under an import are skipped, because the import
 * itself is already marked.
 */
package io.moderne.java.spring.framework7;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.marker.Markup;
import org.openrewrite.marker.SearchResult;

public class FindThemeSupportUsage extends Recipe {

    /**
     * The five theme-package entries are also caught by the prefix test for imports, but field
     * accesses rely on this set alone. Entries outside that package are caught only through the
     * set.
     */
    private static final Set<String> THEME_TYPES = new HashSet<>(Arrays.asList(
            "org.springframework.ui.context.Theme",
            "org.springframework.ui.context.ThemeSource",
            "org.springframework.web.servlet.ThemeResolver",
            "org.springframework.web.servlet.theme.AbstractThemeResolver",
            "org.springframework.web.servlet.theme.CookieThemeResolver",
            "org.springframework.web.servlet.theme.FixedThemeResolver",
            "org.springframework.web.servlet.theme.SessionThemeResolver",
            "org.springframework.web.servlet.theme.ThemeChangeInterceptor"
    ));

    @Override
    public String getDisplayName() {
        return "Find Spring Theme support usage";
    }

    @Override
    public String getDescription() {
        return "Spring Framework 7.0 removes Theme support entirely. This recipe identifies usages of " +
                "Theme-related classes like `ThemeResolver`, `ThemeSource`, and `ThemeChangeInterceptor` " +
                "that need to be removed or replaced with CSS-based alternatives. The Spring team recommends " +
                "using CSS directly for theming functionality.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {

            @Override
            public J.Import visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import im = super.visitImport(importDecl, ctx);
                JavaType type = im.getQualid().getType();
                if (type instanceof JavaType.FullyQualified) {
                    String fqn = ((JavaType.FullyQualified) type).getFullyQualifiedName();
                    // Any import under the theme package matches even if it is missing from the
                    // set. `ThemeResolver` and the `ui.context` types need the set, because they
                    // are in other packages.
                    if (THEME_TYPES.contains(fqn) ||
                        fqn.startsWith("org.springframework.web.servlet.theme.")) {
                        return Markup.warn(
                                SearchResult.found(im, "Theme support removed in Spring Framework 7.0"),
                                new IllegalStateException(
                                        "Theme support was removed in Spring Framework 7.0. " +
                                        "Use CSS for theming instead."));
                    }
                }
                return im;
            }

            @Override
            public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess, ExecutionContext ctx) {
                J.FieldAccess fa = super.visitFieldAccess(fieldAccess, ctx);
                // Covers qualified references written in code, such as a declaration typed
                // `org.springframework.web.servlet.ThemeResolver`. Shorter prefixes such as
                // package segments are not fully qualified class types and are skipped.
                JavaType type = fa.getType();
                if (type instanceof JavaType.FullyQualified) {
                    String fqn = ((JavaType.FullyQualified) type).getFullyQualifiedName();
                    // An import's qualified name is itself a field access whose parent tree node
                    // is the `J.Import`. Excluding it here avoids a second marker, since
                    // `super.visitImport` visits that name before the import is marked.
                    if (THEME_TYPES.contains(fqn) && !(getCursor().getParentTreeCursor().getValue() instanceof J.Import)) {
                        return Markup.warn(
                                SearchResult.found(fa, "Theme support removed in Spring Framework 7.0"),
                                new IllegalStateException(
                                        "Theme support was removed in Spring Framework 7.0. " +
                                        "Use CSS for theming instead."));
                    }
                }
                return fa;
            }
        };
    }
}
