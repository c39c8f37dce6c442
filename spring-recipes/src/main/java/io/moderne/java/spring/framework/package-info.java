/**
 * Makes JSpecify null-marking and non-null fields the default throughout this package.
 */
@NullMarked
@NonNullFields
package io.moderne.java.spring.framework;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.internal.lang.NonNullFields;
