/**
 * Declares the package's types and fields non-null unless annotated otherwise.
 */
@NullMarked
@NonNullFields
package io.moderne.java.spring.hibernate;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.internal.lang.NonNullFields;
