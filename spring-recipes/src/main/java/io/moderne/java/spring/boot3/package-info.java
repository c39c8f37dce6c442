/**
 * Types in this package are non-null unless marked nullable.
 */
@NullMarked
@NonNullFields
package io.moderne.java.spring.boot3;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.internal.lang.NonNullFields;
