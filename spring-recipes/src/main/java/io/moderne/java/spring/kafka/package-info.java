/**
 * Declares the Kafka recipe package's types and fields non-null by default.
 */
@NullMarked
@NonNullFields
package io.moderne.java.spring.kafka;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.internal.lang.NonNullFields;
