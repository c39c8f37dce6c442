/**
 * Makes JSpecify non-null the default for every type use in this package.
 */
@NullMarked
package io.moderne.java.server.jboss.tomcat.devcenter;

import org.jspecify.annotations.NullMarked;
