/*
 * Rewrites each `rich:extendedDataTable` tag in `.xhtml` files so that its `height` and `width`
 * attributes become declarations in its `style` attribute. The visitor visits child tags first,
 * then reads the three attributes of a matching tag into `StyleInfo`. It strips `height` and
 * `width` from the tag and adds or replaces `style` with the merged text. Tags with neither
 * `height` nor `width` are returned unchanged.
 */
package io.moderne.java.jsf.richfaces;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.FindSourceFiles;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.xml.AddTagAttribute;
import org.openrewrite.xml.ChangeTagAttribute;
import org.openrewrite.xml.XPathMatcher;
import org.openrewrite.xml.XmlIsoVisitor;
import org.openrewrite.xml.tree.Xml;

/**
 * Convert height/width attributes to `extendedDataTable` style.
 */
@RequiredArgsConstructor
@Value
@EqualsAndHashCode(callSuper = false)
public class ConvertExtendedDataTableHeightToStyle extends Recipe {

    /**
     * The same path is used to select tags here and is also passed to the attribute recipes, which
     * match the tag again on their own.
     */
    private static final String RICH_EXTENDED_DATA_TABLE = "//rich:extendedDataTable";
    private static final XPathMatcher EXTENDED_DATA_TABLE_MATCHER = new XPathMatcher(RICH_EXTENDED_DATA_TABLE);

    String displayName = "Convert height/width attributes to `extendedDataTable` style";

    String description = "Converts height and width attributes to inline style attribute for RichFaces `extendedDataTable` components.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new FindSourceFiles("**/*.xhtml"), new XmlIsoVisitor<ExecutionContext>() {
            @Override
            public Xml.Tag visitTag(Xml.Tag tag, ExecutionContext ctx) {
                Xml.Tag t = super.visitTag(tag, ctx);
                if (!EXTENDED_DATA_TABLE_MATCHER.matches(getCursor())) {
                    return t;
                }
                // The values are read before `height` and `width` are filtered out below, so they
                // are still available for `combine()`.
                StyleInfo styleInfo = StyleInfo.from(t);
                if (styleInfo.nothingAdditional()) {
                    return t;
                }

                //First, remove the attributes that are being merged into `style`:
                t = t.withAttributes(ListUtils.filter(t.getAttributes(), attr -> {
                    // Only these two keys are dropped; `style` and every other attribute keep
                    // their original order.
                    String key = attr.getKeyAsString();
                    return !"height".equals(key) && !"width".equals(key);
                }));

                //Now, add or change style attribute
                if (styleInfo.existingStyle == null) {
                    // No `style` attribute was present, so a new one is added to the already
                    // filtered tag.
                    return (Xml.Tag) new AddTagAttribute(RICH_EXTENDED_DATA_TABLE, "style",
                            styleInfo.combine())
                            .getVisitor().visitNonNull(t, ctx);
                } else {
                    // The whole `style` value is replaced, which is safe because `combine()`
                    // already starts with the old style text.
                    return (Xml.Tag) new ChangeTagAttribute(RICH_EXTENDED_DATA_TABLE, "style",
                            styleInfo.combine(), null, false)
                            .getVisitor().visitNonNull(t, ctx);
                }
            }
        });
    }

    /**
     * Holds a snapshot of one tag's attributes; a null field means that attribute is absent.
     */
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    static class StyleInfo {
        final @Nullable String height;
        final @Nullable String width;
        final @Nullable String existingStyle;

        static StyleInfo from(Xml.Tag t) {
            String height = null;
            String width = null;
            String existingStyle = null;
            // If a key appears more than once, the last occurrence wins.
            for (Xml.Attribute attr : t.getAttributes()) {
                String key = attr.getKeyAsString();
                switch (key) {
                    case "height":
                        height = attr.getValueAsString();
                        break;
                    case "width":
                        width = attr.getValueAsString();
                        break;
                    case "style":
                        existingStyle = attr.getValueAsString();
                        break;
                }
            }
            return new StyleInfo(height, width, existingStyle);
        }

        boolean nothingAdditional() {
            return height == null && width == null;
        }

        /**
         * Example: a style of "color:red", a height of "200px" and a width of "50%" give
         * "color:red; height:200px; width:50%;". With an empty style and only a width of "50%" the
         * result is "width:50%;".
         */
        String combine() {
            //Keep the existing style first, then append height and width
            StringBuilder styleBuilder = new StringBuilder();
            if (StringUtils.isNotEmpty(existingStyle)) {
                styleBuilder.append(existingStyle);
                // Adds a separator only when the old style lacks one, so "a;" never becomes "a;;".
                if (!existingStyle.endsWith(";")) {
                    styleBuilder.append(";");
                }
                styleBuilder.append(" ");
            }
            if (height != null) {
                styleBuilder.append("height:").append(height).append(";");
            }
            if (width != null) {
                if (height != null) {
                    styleBuilder.append(" ");
                }
                styleBuilder.append("width:").append(width).append(";");
            }
            // `trim` drops any surrounding whitespace carried over from the old style value.
            return styleBuilder.toString().trim();
        }
    }

}
