/*
 * Builds the text of the two generated files from text-block templates filled by String.formatted.
 * The XML template sets a WebAppContext's context path. The Java template is a main class that
 * serves the web app from the classpath directory webapp. If webapp/WEB-INF/jetty-env.xml is on
 * the classpath, that class applies it to the context before starting; CreateJettyEnvXml places
 * that file under src/main/resources.
 */
package io.moderne.java.server.jboss.jetty;

import lombok.experimental.UtilityClass;

/**
 * Utility class for generating Jetty configuration files compatible with
 * Jetty 12's {@code XmlConfiguration}-based configuration approach.
 */
@UtilityClass
public class JettyConfiguration {

    /**
     * The context path is inserted verbatim into the Set element, with no XML escaping.
     */
    public static String jettyEnvXmlContent(String contextPath) {
        return """
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE Configure PUBLIC "-//Jetty//Configure//EN" "https://jetty.org/configure_10_0.dtd">
                <Configure class="org.eclipse.jetty.ee10.webapp.WebAppContext">
                    <Set name="contextPath">%s</Set>
                </Configure>
                """.formatted(contextPath);
    }

    /**
     * Arguments fill the three %s slots in order: the package declaration, DEFAULT_PORT (the int
     * prints as decimal, e.g. 8080) and the CONTEXT_PATH string literal, which is also inserted
     * without escaping.
     */
    public static String jettyServerJavaContent(String packageName, String contextPath, int port) {
        return """
               package %s;

               import org.eclipse.jetty.ee10.webapp.WebAppContext;
               import org.eclipse.jetty.server.Server;
               import org.eclipse.jetty.util.resource.Resource;
               import org.eclipse.jetty.util.resource.ResourceFactory;
               import org.eclipse.jetty.xml.XmlConfiguration;

               import java.net.URL;

               public class JettyServer {

                   private static final int DEFAULT_PORT = %s;
                   private static final String CONTEXT_PATH = "%s";

                   public static void main(String[] args) throws Exception {
                       Server server = new Server(DEFAULT_PORT);
                       WebAppContext webapp = new WebAppContext();

                       webapp.setContextPath(CONTEXT_PATH);
                       Resource webappResource = ResourceFactory.of(server).newClassLoaderResource("webapp");
                       webapp.setBaseResource(webappResource);
                       webapp.setParentLoaderPriority(true);

                       URL jettyEnvUrl = JettyServer.class.getClassLoader().getResource("webapp/WEB-INF/jetty-env.xml");
                       if (jettyEnvUrl != null) {
                           XmlConfiguration config = new XmlConfiguration(ResourceFactory.root().newResource(jettyEnvUrl.toURI()));
                           config.configure(webapp);
                       }

                       server.setHandler(webapp);
                       server.start();
                       server.join();
                   }
               }
               """.formatted(packageName, port, contextPath);
    }
}
