/**
 * Makes types and fields in this package non-null by default.
 */
@NullMarked
@NonNullFields
package io.moderne.java.spring.security6;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.internal.lang.NonNullFields;
