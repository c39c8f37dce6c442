@NullMarked
@NonNullFields
package io.moderne.java.jsf.richfaces;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.internal.lang.NonNullFields;
