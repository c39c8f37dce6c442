/*
 * Tests MigrateAntPathRequestMatcher, which replaces AntPathRequestMatcher factories, constructors
 * and method references with PathPatternRequestMatcher.withDefaults().matcher(...) in both Java
 * and Kotlin. defaults installs the recipe and a Java parser whose classpath resources come from
 * the shared CP array; the Kotlin test swaps in a Kotlin parser built from the same array. Imports
 * are rewritten along with the calls: the old import is dropped, the new one is added, and
 * HttpMethod is imported when the output first needs it.
 */
package io.moderne.java.spring.security6;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.kotlin.KotlinParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.kotlin.Assertions.kotlin;

class Security6Test implements RewriteTest {

    /**
     * These resource names are shared by both parsers, so the Java and Kotlin runs see the same
     * library types.
     */
    private static final String[] CP = {"spring-security-web-6.5", "spring-web-6.2", "spring-core-6.2", "jakarta.servlet-api"};

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new MigrateAntPathRequestMatcher())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), CP));
    }

    /**
     * Static antMatcher calls map one to one. An HttpMethod argument keeps its place ahead of the
     * pattern.
     */
    @DocumentExample
    @Test
    void staticFactories() {
        rewriteRun(
          java(
            """
              import org.springframework.http.HttpMethod;
              import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
              import org.springframework.security.web.util.matcher.RequestMatcher;

              class A {
                  RequestMatcher a = AntPathRequestMatcher.antMatcher("/a/**");
                  RequestMatcher b = AntPathRequestMatcher.antMatcher(HttpMethod.POST, "/b");
              }
              """,
            """
              import org.springframework.http.HttpMethod;
              import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
              import org.springframework.security.web.util.matcher.RequestMatcher;

              class A {
                  RequestMatcher a = PathPatternRequestMatcher.withDefaults().matcher("/a/**");
                  RequestMatcher b = PathPatternRequestMatcher.withDefaults().matcher(HttpMethod.POST, "/b");
              }
              """
          )
        );
    }

    /**
     * A String method argument to the constructor is converted with HttpMethod.valueOf and moved
     * ahead of the pattern, which is why HttpMethod becomes a new import here. The method
     * reference becomes a lambda whose parameter is named path, and the new imports form their own
     * group after a blank line.
     */
    @Test
    void constructorsAndMethodReference() {
        rewriteRun(
          java(
            """
              import java.util.function.Function;
              import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
              import org.springframework.security.web.util.matcher.RequestMatcher;

              class A {
                  RequestMatcher a = new AntPathRequestMatcher("/a");
                  RequestMatcher b = new AntPathRequestMatcher("/b", "GET");
                  Function<String, RequestMatcher> f = AntPathRequestMatcher::antMatcher;
              }
              """,
            """
              import java.util.function.Function;

              import org.springframework.http.HttpMethod;
              import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
              import org.springframework.security.web.util.matcher.RequestMatcher;

              class A {
                  RequestMatcher a = PathPatternRequestMatcher.withDefaults().matcher("/a");
                  RequestMatcher b = PathPatternRequestMatcher.withDefaults().matcher(HttpMethod.valueOf("GET"), "/b");
                  Function<String, RequestMatcher> f = path -> PathPatternRequestMatcher.withDefaults().matcher(path);
              }
              """
          )
        );
    }

    /**
     * The Kotlin output mirrors the Java cases. The constructor calls lose the new keyword, and
     * the method reference becomes a braced Kotlin lambda.
     */
    @Test
    void kotlinSource() {
        // Only the variableDeclarations check is switched off, so every other type check still
        // applies to the rewritten Kotlin.
        rewriteRun(
          // the template's untyped lambda parameter `path` has no type
          spec -> spec.parser(KotlinParser.builder().classpathFromResources(new InMemoryExecutionContext(), CP))
            .afterTypeValidationOptions(TypeValidation.all().variableDeclarations(false)),
          kotlin(
            """
              import org.springframework.http.HttpMethod
              import org.springframework.security.web.util.matcher.AntPathRequestMatcher
              import org.springframework.security.web.util.matcher.RequestMatcher

              val a: RequestMatcher = AntPathRequestMatcher.antMatcher("/a/**")
              val b: RequestMatcher = AntPathRequestMatcher("/b")
              val c: RequestMatcher = AntPathRequestMatcher.antMatcher(HttpMethod.POST, "/c")
              val d: RequestMatcher = AntPathRequestMatcher("/d", "GET")
              val f: (String) -> RequestMatcher = AntPathRequestMatcher::antMatcher
              """,
            """
              import org.springframework.http.HttpMethod
              import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher
              import org.springframework.security.web.util.matcher.RequestMatcher

              val a: RequestMatcher = PathPatternRequestMatcher.withDefaults().matcher("/a/**")
              val b: RequestMatcher = PathPatternRequestMatcher.withDefaults().matcher("/b")
              val c: RequestMatcher = PathPatternRequestMatcher.withDefaults().matcher(HttpMethod.POST, "/c")
              val d: RequestMatcher = PathPatternRequestMatcher.withDefaults().matcher(HttpMethod.valueOf("GET"), "/d")
              val f: (String) -> RequestMatcher = { path -> PathPatternRequestMatcher.withDefaults().matcher(path) }
              """
          )
        );
    }
}
