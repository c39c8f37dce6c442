/*
 * Tells whether a path names a Jetty WEB-INF/jetty-env.xml descriptor file.
 */
package io.moderne.java.server.jboss.jetty;

import java.nio.file.Path;

public class IsJettyDescriptor {
    public static boolean matches(Path path) {
        return path.toString().replace('\\', '/').endsWith("WEB-INF/jetty-env.xml");
    }
}
