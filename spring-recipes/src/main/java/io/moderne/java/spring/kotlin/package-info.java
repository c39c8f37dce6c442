/**
 * Treats all types and fields in this package as non-null by default.
 */
@NullMarked
@NonNullFields
package io.moderne.java.spring.kotlin;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.internal.lang.NonNullFields;
