@NullMarked
package io.moderne.java.server.jboss;

import org.jspecify.annotations.NullMarked;
