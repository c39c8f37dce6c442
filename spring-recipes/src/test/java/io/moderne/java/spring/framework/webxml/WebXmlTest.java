/*
 * Tests two recipes that move web.xml settings into Java code, using OpenRewrite's before/after
 * harness. WebXmlToWebApplicationInitializer is expected to turn servlets, filters, listeners and
 * the display name into calls in a generated WebApplicationInitializer class, then shrink or
 * delete web.xml. FindWelcomeFileConfiguration is expected to generate a landing page controller
 * from welcome files and a jboss-web.xml context root. Each test builds a Maven project named
 * "app" that holds an App class in com.example, and the generated classes are expected under that
 * same package. The Java parser classpath is shared by every test through defaults.
 */
package io.moderne.java.spring.framework.webxml;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.java.Assertions.mavenProject;
import static org.openrewrite.java.Assertions.srcMainJava;
import static org.openrewrite.maven.Assertions.pomXml;
import static org.openrewrite.xml.Assertions.xml;

/**
 * A java(null, after) source asserts that the recipe creates that file, and .after(s -> null)
 * asserts that it deletes one. A source given only one text must come through the run unchanged.
 */
class WebXmlTest implements RewriteTest {

    /**
     * Every web.xml in these tests is placed at this standard WEB-INF location, and each of them
     * is declared with this constant.
     */
    private static final String WEB_XML = "src/main/webapp/WEB-INF/web.xml";

    /**
     * Runs before each test's own spec lambda, so every test parses against the same Spring 6 and
     * Jakarta Servlet classpath unless it overrides the parser.
     */
    @Override
    public void defaults(RecipeSpec spec) {
        // Loads the named classpath jars from test resources so that WebApplicationInitializer,
        // ServletContext and the Spring annotations in the expected sources resolve to real types.
        spec.parser(JavaParser.fromJavaVersion()
          .classpathFromResources(new InMemoryExecutionContext(), "spring-web-6", "spring-context-6", "jakarta.servlet-api"));
    }

    /**
     * One of the two tests in this class marked as a documentation example; it shows a partial
     * conversion where web.xml is rewritten rather than deleted.
     */
    @DocumentExample
    @Test
    void webXmlBecomesWebApplicationInitializer() {
        // With the flag set to true, the generated class imports jakarta.servlet even though there
        // is no pom. The display name becomes a context attribute, and the servlet becomes
        // addServlet, setLoadOnStartup(1) and addMapping("/"). The ContextLoaderListener entry is
        // the only one left in web.xml, so the file is kept with just that listener.
        rewriteRun(
          spec -> spec.recipe(new WebXmlToWebApplicationInitializer(true)),
          mavenProject("app",
            srcMainJava(
              java("package com.example; class App {}"),
              java(
                null,
                """
                  package com.example;
                  import jakarta.servlet.ServletRegistration;
                  import org.springframework.web.WebApplicationInitializer;
                  import jakarta.servlet.ServletContext;
                  import jakarta.servlet.ServletException;

                  public class WebXmlWebAppInitializer implements WebApplicationInitializer {
                      @Override
                      public void onStartup(ServletContext servletContext) throws ServletException {
                          servletContext.setAttribute("jakarta.servlet.context.display-name", "Demo");
                          ServletRegistration.Dynamic dispatcher = servletContext.addServlet("dispatcher", org.springframework.web.servlet.DispatcherServlet.class);
                          dispatcher.setLoadOnStartup(1);
                          dispatcher.addMapping("/");
                      }
                  }
                  """,
                spec -> spec.path("com/example/WebXmlWebAppInitializer.java")
              )
            ),
            xml(
              """
                <web-app>
                    <display-name>Demo</display-name>
                    <servlet>
                        <servlet-name>dispatcher</servlet-name>
                        <servlet-class>org.springframework.web.servlet.DispatcherServlet</servlet-class>
                        <load-on-startup>1</load-on-startup>
                    </servlet>
                    <servlet-mapping>
                        <servlet-name>dispatcher</servlet-name>
                        <url-pattern>/</url-pattern>
                    </servlet-mapping>
                    <listener>
                        <listener-class>org.springframework.web.context.ContextLoaderListener</listener-class>
                    </listener>
                </web-app>
                """,
              """
                <web-app>
                    <listener>
                        <listener-class>org.springframework.web.context.ContextLoaderListener</listener-class>
                    </listener>
                </web-app>
                """,
              spec -> spec.path(WEB_XML)
            )
          )
        );
    }

    /**
     * The recipe flag is null here, so the namespace has to be worked out from the project; the
     * pom's spring-core 6.2.19 dependency leads to jakarta imports.
     */
    @Test
    void jakartaDetectedFromSpring6AndEmptyWebXmlDeleted() {
        // The custom listener class becomes
        // servletContext.addListener(com.example.AppListener.class). Because nothing stays behind
        // in web.xml, the file is expected to be removed, not left as an empty web-app. There are
        // no servlets, so no ServletRegistration import is expected.
        rewriteRun(
          spec -> spec.recipe(new WebXmlToWebApplicationInitializer(null)),
          mavenProject("app",
            pomXml(
              """
                <project>
                    <groupId>com.example</groupId>
                    <artifactId>app</artifactId>
                    <version>1.0</version>
                    <dependencies>
                        <dependency>
                            <groupId>org.springframework</groupId>
                            <artifactId>spring-core</artifactId>
                            <version>6.2.19</version>
                        </dependency>
                    </dependencies>
                </project>
                """
            ),
            srcMainJava(
              java("package com.example; class App {}"),
              java(
                null,
                """
                  package com.example;

                  import org.springframework.web.WebApplicationInitializer;
                  import jakarta.servlet.ServletContext;
                  import jakarta.servlet.ServletException;

                  public class WebXmlWebAppInitializer implements WebApplicationInitializer {
                      @Override
                      public void onStartup(ServletContext servletContext) throws ServletException {
                          servletContext.addListener(com.example.AppListener.class);
                      }
                  }
                  """,
                spec -> spec.path("com/example/WebXmlWebAppInitializer.java")
              )
            ),
            xml(
              """
                <web-app>
                    <listener>
                        <listener-class>com.example.AppListener</listener-class>
                    </listener>
                </web-app>
                """,
              spec -> spec.path(WEB_XML).after(s -> null)
            )
          )
        );
    }

    /**
     * Servlet and filter names are kept as the registration name strings. Hyphens become
     * underscores in the local variable names, so "spring-mvc" gives spring_mvc and
     * "encoding-filter" gives encoding_filter.
     */
    @Test
    void hyphenatedNamesGiveValidVariables() {
        rewriteRun(
          spec -> spec.recipe(new WebXmlToWebApplicationInitializer(true)),
          mavenProject("app",
            srcMainJava(
              java("package com.example; class App {}"),
              java(
                null,
                """
                  package com.example;
                  import jakarta.servlet.ServletRegistration;
                  import org.springframework.web.WebApplicationInitializer;
                  import jakarta.servlet.FilterRegistration;
                  import jakarta.servlet.ServletContext;
                  import jakarta.servlet.ServletException;

                  public class WebXmlWebAppInitializer implements WebApplicationInitializer {
                      @Override
                      public void onStartup(ServletContext servletContext) throws ServletException {
                          ServletRegistration.Dynamic spring_mvc = servletContext.addServlet("spring-mvc", org.springframework.web.servlet.DispatcherServlet.class);
                          spring_mvc.setLoadOnStartup(1);
                          spring_mvc.addMapping("/");
                          FilterRegistration.Dynamic encoding_filter = servletContext.addFilter("encoding-filter", org.springframework.web.filter.CharacterEncodingFilter.class);
                          encoding_filter.addMappingForUrlPatterns(null, false, "/*");
                      }
                  }
                  """,
                spec -> spec.path("com/example/WebXmlWebAppInitializer.java")
              )
            ),
            xml(
              """
                <web-app>
                    <servlet>
                        <servlet-name>spring-mvc</servlet-name>
                        <servlet-class>org.springframework.web.servlet.DispatcherServlet</servlet-class>
                        <load-on-startup>1</load-on-startup>
                    </servlet>
                    <servlet-mapping>
                        <servlet-name>spring-mvc</servlet-name>
                        <url-pattern>/</url-pattern>
                    </servlet-mapping>
                    <filter>
                        <filter-name>encoding-filter</filter-name>
                        <filter-class>org.springframework.web.filter.CharacterEncodingFilter</filter-class>
                    </filter>
                    <filter-mapping>
                        <filter-name>encoding-filter</filter-name>
                        <url-pattern>/*</url-pattern>
                    </filter-mapping>
                </web-app>
                """,
              spec -> spec.path(WEB_XML).after(s -> null)
            )
          )
        );
    }

    /**
     * A WebApplicationInitializer that is already in the sources stops the migration completely.
     * No class is generated, and the single-text xml() asserts that web.xml keeps its display-name
     * untouched.
     */
    @Test
    void existingInitializerSkipsMigration() {
        // The project has only the existing initializer, with no App class, and neither source has
        // an expected after text.
        rewriteRun(
          spec -> spec.recipe(new WebXmlToWebApplicationInitializer(true)),
          mavenProject("app",
            srcMainJava(
              java(
                """
                  package com.example;

                  import jakarta.servlet.ServletContext;
                  import org.springframework.web.WebApplicationInitializer;

                  class AppInitializer implements WebApplicationInitializer {
                      @Override
                      public void onStartup(ServletContext servletContext) {
                      }
                  }
                  """
              )
            ),
            xml("<web-app><display-name>Demo</display-name></web-app>", spec -> spec.path(WEB_XML))
          )
        );
    }

    /**
     * A single filter-mapping with two url-pattern elements must not lose the second pattern.
     */
    @Test
    void filterMappingKeepsAllUrlPatterns() {
        rewriteRun(
          spec -> spec.recipe(new WebXmlToWebApplicationInitializer(true)),
          mavenProject("app",
            srcMainJava(
              java("package com.example; class App {}"),
              java(
                null,
                """
                  package com.example;

                  import org.springframework.web.WebApplicationInitializer;
                  import jakarta.servlet.FilterRegistration;
                  import jakarta.servlet.ServletContext;
                  import jakarta.servlet.ServletException;

                  public class WebXmlWebAppInitializer implements WebApplicationInitializer {
                      @Override
                      public void onStartup(ServletContext servletContext) throws ServletException {
                          FilterRegistration.Dynamic enc = servletContext.addFilter("enc", org.springframework.web.filter.CharacterEncodingFilter.class);
                          enc.addMappingForUrlPatterns(null, false, "/a/*");
                          enc.addMappingForUrlPatterns(null, false, "/b/*");
                      }
                  }
                  """,
                spec -> spec.path("com/example/WebXmlWebAppInitializer.java")
              )
            ),
            xml(
              """
                <web-app>
                    <filter><filter-name>enc</filter-name><filter-class>org.springframework.web.filter.CharacterEncodingFilter</filter-class></filter>
                    <filter-mapping><filter-name>enc</filter-name><url-pattern>/a/*</url-pattern><url-pattern>/b/*</url-pattern></filter-mapping>
                </web-app>
                """,
              spec -> spec.path(WEB_XML).after(s -> null)
            )
          )
        );
    }

    /**
     * The second documentation example, covering the landing page generator rather than the
     * web.xml converter.
     */
    @DocumentExample
    @Test
    void welcomeFileAndContextRootGiveLandingPageController() {
        // The welcome file home.jsp yields the view name "home", with the .jsp suffix dropped. The
        // jboss-web.xml context root "shop" adds "/shop" next to "/" in the @RequestMapping. Both
        // XML files are given with one text each, so they must stay unchanged and only the
        // controller is added.
        rewriteRun(
          spec -> spec.recipe(new FindWelcomeFileConfiguration()),
          mavenProject("app",
            srcMainJava(
              java("package com.example; class App {}"),
              java(
                null,
                """
                  package com.example;

                  import org.springframework.stereotype.Controller;
                  import org.springframework.web.bind.annotation.RequestMapping;

                  /**
                   * Landing page controller generated to handle root URL mapping.
                   * <p>
                   * This controller was generated because a welcome-file-list was found in web.xml
                   * and/or a context-root was found in jboss-web.xml. With Spring MVC taking over
                   * URL handling, an explicit controller mapping is needed to serve the landing page.
                   */
                  @Controller
                  public class LandingPageController {

                      @RequestMapping({"/", "/shop"})
                      public String landingPage() {
                          return "home";
                      }
                  }
                  """,
                spec -> spec.path("com/example/LandingPageController.java")
              )
            ),
            xml(
              "<web-app><welcome-file-list><welcome-file>home.jsp</welcome-file></welcome-file-list></web-app>",
              spec -> spec.path(WEB_XML)
            ),
            xml("<jboss-web><context-root>shop</context-root></jboss-web>", spec -> spec.path("src/main/webapp/WEB-INF/jboss-web.xml"))
          )
        );
    }

    /**
     * An existing controller method already mapped to "/" means no LandingPageController is
     * generated.
     */
    @Test
    void existingRootMappingSkipsLandingPage() {
        // Only a @GetMapping("/") handler is present, and no file has an after text, so the run
        // must produce no changes at all.
        rewriteRun(
          spec -> spec.recipe(new FindWelcomeFileConfiguration()),
          mavenProject("app",
            srcMainJava(
              java(
                """
                  package com.example;

                  import org.springframework.stereotype.Controller;
                  import org.springframework.web.bind.annotation.GetMapping;

                  @Controller
                  class HomeController {
                      @GetMapping("/")
                      String home() {
                          return "home";
                      }
                  }
                  """
              )
            ),
            xml(
              "<web-app><welcome-file-list><welcome-file>index.jsp</welcome-file></welcome-file-list></web-app>",
              spec -> spec.path(WEB_XML)
            )
          )
        );
    }
}
