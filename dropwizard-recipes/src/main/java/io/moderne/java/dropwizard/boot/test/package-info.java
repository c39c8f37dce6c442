/**
 * Treats every type and field in this package as non-null unless annotated nullable.
 */
@NullMarked
@NonNullFields
package io.moderne.java.dropwizard.boot.test;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.internal.lang.NonNullFields;
