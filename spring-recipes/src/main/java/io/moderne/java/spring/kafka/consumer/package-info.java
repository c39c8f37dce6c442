@NullMarked
@NonNullFields
package io.moderne.java.spring.kafka.consumer;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.internal.lang.NonNullFields;
