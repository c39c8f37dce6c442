/*
 * Checks the AddProjectedPayloadAnnotation recipe against small Spring MVC sources. In each test,
 * a java() call given before and after text must be rewritten to the after text, while a call
 * given one text must stay unchanged. The defaults method installs the recipe and a parser
 * classpath that every test shares. Together the tests expect @ProjectedPayload on an interface
 * used as a handler parameter in a @Controller class, except where the parameter is a @RequestBody
 * or the class is not a @Controller.
 */
package io.moderne.java.spring.data;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class SpringDataTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The parser loads these classpath resources so that the Spring annotations in the sources
        // resolve to types. spring-data-commons supplies ProjectedPayload, which the expected
        // output imports.
        spec.recipe(new AddProjectedPayloadAnnotation())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(),
            "spring-web-6", "spring-context-6", "spring-core-6", "spring-data-commons-3.5"));
    }

    /**
     * Marks this test as the documented example for the recipe.
     */
    @DocumentExample
    @Test
    void annotatesProjectionBoundByHandlerMethod() {
        // Form is annotated because it is the parameter type of a @GetMapping method in a
        // @Controller class. The controller source itself is expected to stay unchanged.
        rewriteRun(
          java(
            """
              package app;

              public interface Form {
                  String getName();
              }
              """,
            """
              package app;

              import org.springframework.data.web.ProjectedPayload;

              @ProjectedPayload
              public interface Form {
                  String getName();
              }
              """
          ),
          java(
            """
              package app;

              import org.springframework.stereotype.Controller;
              import org.springframework.web.bind.annotation.GetMapping;

              @Controller
              class FormController {
                  @GetMapping("/form")
                  String form(Form form) {
                      return form.getName();
                  }
              }
              """
          )
        );
    }

    @Test
    void modelAttributeCountsOtherSpringAnnotationsDoNot() {
        // A @ModelAttribute parameter counts, so Form gains the annotation. The @RequestBody
        // parameter does not count, so Body, given only one text, must stay untouched.
        rewriteRun(
          java(
            """
              package app;

              public interface Form {
              }
              """,
            """
              package app;

              import org.springframework.data.web.ProjectedPayload;

              @ProjectedPayload
              public interface Form {
              }
              """
          ),
          java(
            """
              package app;

              public interface Body {
              }
              """
          ),
          java(
            """
              package app;

              import org.springframework.stereotype.Controller;
              import org.springframework.web.bind.annotation.ModelAttribute;
              import org.springframework.web.bind.annotation.PostMapping;
              import org.springframework.web.bind.annotation.RequestBody;

              @Controller
              class FormController {
                  @PostMapping("/form")
                  void form(@ModelAttribute Form form, @RequestBody Body body) {
                  }
              }
              """
          )
        );
    }

    @Test
    void handlerOutsideControllerUnchanged() {
        // The handler has @GetMapping, but its class lacks @Controller, so Form is expected to
        // stay without the annotation.
        rewriteRun(
          java(
            """
              package app;

              public interface Form {
              }
              """
          ),
          java(
            """
              package app;

              import org.springframework.web.bind.annotation.GetMapping;

              class NotAController {
                  @GetMapping("/form")
                  void form(Form form) {
                  }
              }
              """
          )
        );
    }
}
