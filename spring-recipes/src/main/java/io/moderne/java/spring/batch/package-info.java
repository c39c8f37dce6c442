@NullMarked
@NonNullFields
package io.moderne.java.spring.batch;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.internal.lang.NonNullFields;
