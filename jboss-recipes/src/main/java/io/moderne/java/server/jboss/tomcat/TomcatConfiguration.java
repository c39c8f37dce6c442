/*
 * Returns the text of Tomcat setup files as plain strings: an empty context.xml and the Java
 * source of an embedded server launcher. Neither method touches the file system, so callers write
 * the returned text wherever it belongs. The launcher source is built by concatenation, with the
 * package, context path and port spliced in as given. The package and context path must therefore
 * already be valid inside a package declaration and a Java string literal.
 */
package io.moderne.java.server.jboss.tomcat;

import lombok.experimental.UtilityClass;

/**
 * Utility class for generating Tomcat configuration file contents.
 */
@UtilityClass
public class TomcatConfiguration {

    /**
     * Generates the standard context.xml file content for Tomcat.
     *
     * @return the context.xml XML content
     */
    public static String tomcatContextXmlContent() {
        // Because the closing delimiter of the text block sits on its own line, the result ends
        // with a newline after the root element. The element carries no attributes or children.
        return """
                <?xml version="1.0" encoding="UTF-8"?>
                <Context>
                </Context>
                """;
    }

    /**
     * Generates a basic embedded Tomcat server launcher Java class.
     *
     * @param packageName the package name for the server class
     * @param contextPath the webapp context path (e.g., "/" or "/myapp")
     * @param port the HTTP port to listen on
     * @return the Java source code for the server class
     */
    public static String tomcatServerJavaContent(String packageName, String contextPath, int port) {
        // The generated main starts Tomcat on the given port with a base directory named after
        // that port under java.io.tmpdir, so port 8080 gives "tomcat-8080". It then serves the
        // classpath resource "webapp" as the web content. A directory on disk ("file" protocol) is
        // mounted at the root as is. For anything else, the path between the first ":" and the "!"
        // is taken as the jar file: for example, "file:/app/x.jar!/webapp" yields "/app/x.jar",
        // whose "/webapp" entry is mounted. The class is always named TomcatServer, and await
        // blocks main until the server stops.
        return "package " + packageName + ";\n" +
               "\n" +
               "import org.apache.catalina.Context;\n" +
               "import org.apache.catalina.WebResourceRoot;\n" +
               "import org.apache.catalina.startup.Tomcat;\n" +
               "import org.apache.catalina.webresources.DirResourceSet;\n" +
               "import org.apache.catalina.webresources.JarResourceSet;\n" +
               "import org.apache.catalina.webresources.StandardRoot;\n" +
               "\n" +
               "import java.io.File;\n" +
               "import java.net.URL;\n" +
               "\n" +
               "public class TomcatServer {\n" +
               "\n" +
               "    private static final int DEFAULT_PORT = " + port + ";\n" +
               "    private static final String CONTEXT_PATH = \"" + contextPath + "\";\n" +
               "\n" +
               "    public static void main(String[] args) throws Exception {\n" +
               "        Tomcat tomcat = new Tomcat();\n" +
               "        tomcat.setPort(DEFAULT_PORT);\n" +
               "        tomcat.getConnector();\n" +
               "\n" +
               "        File baseDir = new File(System.getProperty(\"java.io.tmpdir\"), \"tomcat-\" + DEFAULT_PORT);\n" +
               "        baseDir.mkdirs();\n" +
               "        tomcat.setBaseDir(baseDir.getAbsolutePath());\n" +
               "\n" +
               "        URL resource = TomcatServer.class.getClassLoader().getResource(\"webapp\");\n" +
               "        if (resource == null) {\n" +
               "            throw new IllegalStateException(\"webapp directory not found on classpath\");\n" +
               "        }\n" +
               "\n" +
               "        File docBase = new File(baseDir, \"docBase\");\n" +
               "        docBase.mkdirs();\n" +
               "        Context ctx = tomcat.addWebapp(CONTEXT_PATH, docBase.getAbsolutePath());\n" +
               "\n" +
               "        WebResourceRoot resources = new StandardRoot(ctx);\n" +
               "        if (\"file\".equals(resource.getProtocol())) {\n" +
               "            resources.addPreResources(new DirResourceSet(resources, \"/\",\n" +
               "                    new File(resource.toURI()).getAbsolutePath(), \"/\"));\n" +
               "        } else {\n" +
               "            String jarPath = resource.getPath();\n" +
               "            jarPath = jarPath.substring(jarPath.indexOf(\":\") + 1, jarPath.indexOf(\"!\"));\n" +
               "            resources.addPreResources(new JarResourceSet(resources, \"/\", jarPath, \"/webapp\"));\n" +
               "        }\n" +
               "        ctx.setResources(resources);\n" +
               "\n" +
               "        tomcat.start();\n" +
               "        tomcat.getServer().await();\n" +
               "    }\n" +
               "}\n";
    }
}
