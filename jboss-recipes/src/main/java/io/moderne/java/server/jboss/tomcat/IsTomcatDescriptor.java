/*
 * Recognizes Tomcat context descriptors by path, normalizing backslashes so Windows-style
 * separators match.
 */
package io.moderne.java.server.jboss.tomcat;

import java.nio.file.Path;

public class IsTomcatDescriptor {
    public static boolean matches(Path path) {
        return path.toString().replace('\\', '/').endsWith("META-INF/context.xml");
    }
}
