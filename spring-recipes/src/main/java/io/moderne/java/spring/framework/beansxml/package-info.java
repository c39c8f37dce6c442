/**
 * Marks types in this package non-null by default, fields included.
 */
@NullMarked
@NonNullFields
package io.moderne.java.spring.framework.beansxml;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.internal.lang.NonNullFields;
