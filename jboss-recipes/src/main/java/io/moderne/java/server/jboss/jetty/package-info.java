@NullMarked
package io.moderne.java.server.jboss.jetty;

import org.jspecify.annotations.NullMarked;
