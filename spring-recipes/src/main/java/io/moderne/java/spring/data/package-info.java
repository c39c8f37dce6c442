/**
 * Declares this package's types and fields non-null unless they are marked nullable.
 */
@NullMarked
@NonNullFields
package io.moderne.java.spring.data;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.internal.lang.NonNullFields;
