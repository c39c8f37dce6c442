/*
 * Recognises JBoss descriptors by exact file name only, ignoring the directory they sit in.
 */
package io.moderne.java.server.jboss;

import java.nio.file.Path;

public class IsJBossDescriptor {
    private static final String JBOSS_WEB_XML = "jboss-web.xml";
    private static final String JBOSS_DEPLOYMENT_STRUCTURE_XML = "jboss-deployment-structure.xml";

    public static boolean matches(Path path) {
        Path fileName = path.getFileName();
        // A path with no name elements, such as a root, has no file name and never matches.
        if (fileName == null) {
            return false;
        }

        String name = fileName.toString();
        return JBOSS_WEB_XML.equals(name) || JBOSS_DEPLOYMENT_STRUCTURE_XML.equals(name);
    }
}
