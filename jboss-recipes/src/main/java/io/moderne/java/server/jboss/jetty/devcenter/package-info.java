@NullMarked
package io.moderne.java.server.jboss.jetty.devcenter;

import org.jspecify.annotations.NullMarked;
