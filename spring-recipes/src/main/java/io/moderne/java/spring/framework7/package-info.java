/**
 * Types in this package are non-null unless annotated otherwise.
 */
@NullMarked
package io.moderne.java.spring.framework7;

import org.jspecify.annotations.NullMarked;
