/*
 * Finds an XML tag's attribute by exact key name and returns the first match's value, or null when
 * none matches.
 */
package io.moderne.java.spring.framework.beansxml;

import org.jspecify.annotations.Nullable;
import org.openrewrite.xml.tree.Xml;

class XMLHelper {
    static @Nullable String getAttributeValue(Xml.Tag tag, String name) {
        for (Xml.Attribute attribute : tag.getAttributes()) {
            if (name.equals(attribute.getKeyAsString())) {
                return attribute.getValueAsString();
            }
        }
        return null;
    }
}
