/*
 * Checks BeansXmlToConfiguration, which turns bean definitions in an XML file under
 * src/main/resources into @Bean methods of a @Configuration class in the same Maven project. The
 * mavenProject, srcMainJava and srcMainResources wrappers place the Java and XML sources in one
 * project so the recipe can see both. A java(null, after) source expects that file to be generated
 * at the given path. An xml source with after(s -> null) expects the file to be deleted. The
 * shared Greeter stub and small inline classes give the XML's class, property and constructor-arg
 * entries real Java members to resolve against.
 */
package io.moderne.java.spring.framework.beansxml;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.java.Assertions.mavenProject;
import static org.openrewrite.java.Assertions.srcMainJava;
import static org.openrewrite.java.Assertions.srcMainResources;
import static org.openrewrite.xml.Assertions.xml;

class BeansXmlTest implements RewriteTest {

    /**
     * Greeter offers a no-argument constructor, a single-String constructor and setName. This lets
     * the tests express both property injection and constructor injection against the same class.
     */
    private static final String GREETER = """
      package com.example;
      public class Greeter {
          public Greeter() {}
          public Greeter(String name) {}
          public void setName(String name) {}
      }
      """;

    @Override
    public void defaults(RecipeSpec spec) {
        // spring-context-6 supplies the Bean and Configuration types that the generated class
        // imports.
        spec.recipe(new BeansXmlToConfiguration())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "spring-context-6"));
    }

    /**
     * Marks the documented example for BeansXmlToConfiguration.
     */
    @DocumentExample
    @Test
    void beansXmlBecomesConfigurationAndIsDeleted() {
        // The property value "World" becomes bean.setName("World") on a local named bean. The ref
        // to greeter becomes a call to greeter(). The hyphenated id greeting-printer becomes
        // method greetingPrinter with @Bean("greeting-printer") to keep the original name, while
        // greeter needs no value because the method name matches the id. Every bean converts, so
        // beans.xml is expected to be deleted and BeansConfiguration created in com.example.
        rewriteRun(
          mavenProject("app",
            srcMainJava(
              java(GREETER),
              java("package com.example; public class Printer { public void setGreeter(Greeter g) {} }"),
              java(
                null,
                """
                  package com.example;

                  import org.springframework.context.annotation.Bean;
                  import org.springframework.context.annotation.Configuration;

                  @Configuration
                  class BeansConfiguration {
                      @Bean
                      Greeter greeter() {
                          Greeter bean = new Greeter();
                          bean.setName("World");
                          return bean;
                      }

                      @Bean("greeting-printer")
                      Printer greetingPrinter() {
                          Printer bean = new Printer();
                          bean.setGreeter(greeter());
                          return bean;
                      }
                  }
                  """,
                spec -> spec.path("com/example/BeansConfiguration.java")
              )
            ),
            srcMainResources(
              xml(
                """
                  <beans xmlns="http://www.springframework.org/schema/beans">
                      <bean id="greeter" class="com.example.Greeter">
                          <property name="name" value="World"/>
                      </bean>
                      <bean id="greeting-printer" class="com.example.Printer">
                          <property name="greeter" ref="greeter"/>
                      </bean>
                  </beans>
                  """,
                spec -> spec.path("META-INF/beans.xml").after(s -> null)
              )
            )
          )
        );
    }

    @Test
    void unsupportedBeanStaysInXml() {
        // The constructor-arg value becomes new Greeter("World"), returned directly with no local.
        // The prototype-scoped bean is not converted, so the XML is rewritten to hold only that
        // bean instead of being deleted.
        rewriteRun(
          mavenProject("app",
            srcMainJava(
              java(GREETER),
              java(
                null,
                """
                  package com.example;

                  import org.springframework.context.annotation.Bean;
                  import org.springframework.context.annotation.Configuration;

                  @Configuration
                  class BeansConfiguration {
                      @Bean
                      Greeter greeter() {
                          return new Greeter("World");
                      }
                  }
                  """,
                spec -> spec.path("com/example/BeansConfiguration.java")
              )
            ),
            srcMainResources(
              xml(
                """
                  <beans>
                      <bean id="greeter" class="com.example.Greeter">
                          <constructor-arg value="World"/>
                      </bean>
                      <bean id="prototype" class="com.example.Greeter" scope="prototype"/>
                  </beans>
                  """,
                """
                  <beans>
                      <bean id="prototype" class="com.example.Greeter" scope="prototype"/>
                  </beans>
                  """,
                spec -> spec.path("META-INF/beans.xml")
              )
            )
          )
        );
    }

    @Test
    void existingConfigurationGetsMissingBeans() {
        // BeansConfiguration already defines greeter(), so only an other() method is appended
        // after it. The XML source is given one text, so it must stay exactly as it is rather than
        // be deleted.
        rewriteRun(
          mavenProject("app",
            srcMainJava(
              java(GREETER),
              java(
                """
                  package com.example;

                  import org.springframework.context.annotation.Bean;
                  import org.springframework.context.annotation.Configuration;

                  @Configuration
                  class BeansConfiguration {
                      @Bean
                      Greeter greeter() {
                          return new Greeter();
                      }
                  }
                  """,
                """
                  package com.example;

                  import org.springframework.context.annotation.Bean;
                  import org.springframework.context.annotation.Configuration;

                  @Configuration
                  class BeansConfiguration {
                      @Bean
                      Greeter greeter() {
                          return new Greeter();
                      }

                      @Bean
                      Greeter other() {
                          return new Greeter();
                      }
                  }
                  """
              )
            ),
            srcMainResources(
              xml(
                """
                  <beans>
                      <bean id="greeter" class="com.example.Greeter"/>
                      <bean id="other" class="com.example.Greeter"/>
                  </beans>
                  """,
                spec -> spec.path("META-INF/beans.xml")
              )
            )
          )
        );
    }

    @Test
    void constructorRefAndPropertiesCallHyphenatedBeanMethod() {
        // Both the constructor-arg ref and the property ref to main-greeter become calls to
        // mainGreeter(). The printer bean is built with the constructor argument, receives its
        // setter call on the local bean, and is then returned. The XML is expected to be deleted.
        rewriteRun(
          mavenProject("app",
            srcMainJava(
              java(GREETER),
              java("package com.example; public class Printer { public Printer(Greeter g) {} public void setGreeter(Greeter g) {} }"),
              java(
                null,
                """
                  package com.example;

                  import org.springframework.context.annotation.Bean;
                  import org.springframework.context.annotation.Configuration;

                  @Configuration
                  class BeansConfiguration {
                      @Bean("main-greeter")
                      Greeter mainGreeter() {
                          return new Greeter();
                      }

                      @Bean
                      Printer printer() {
                          Printer bean = new Printer(mainGreeter());
                          bean.setGreeter(mainGreeter());
                          return bean;
                      }
                  }
                  """,
                spec -> spec.path("com/example/BeansConfiguration.java")
              )
            ),
            srcMainResources(
              xml(
                """
                  <beans>
                      <bean id="main-greeter" class="com.example.Greeter"/>
                      <bean id="printer" class="com.example.Printer">
                          <constructor-arg ref="main-greeter"/>
                          <property name="greeter" ref="main-greeter"/>
                      </bean>
                  </beans>
                  """,
                spec -> spec.path("META-INF/beans.xml").after(s -> null)
              )
            )
          )
        );
    }
}
