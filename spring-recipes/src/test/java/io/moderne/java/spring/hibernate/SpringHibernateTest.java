/*
 * Checks two Hibernate 3 DAO migrations by running a recipe over source text and comparing the
 * result with the expected text. MigrateDaoSupportGetSession rewrites getSession() calls in
 * HibernateDaoSupport subclasses to this.getSessionFactory().getCurrentSession() and marks the
 * enclosing method @Transactional. MigrateSaveOrUpdateAll expands a collection-wide
 * saveOrUpdateAll call into a loop over the elements. Every test shares the parser set up in
 * defaults, which loads classpath resources so the Spring and Hibernate types resolve, and each
 * test installs its own recipe. A test with a single source string asserts that the recipe leaves
 * that source unchanged.
 */
package io.moderne.java.spring.hibernate;

import org.junit.jupiter.api.Test;
import org.openrewrite.DocumentExample;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

/**
 * RewriteTest supplies rewriteRun, which parses each "before" string, runs the chosen recipe and
 * fails when the output differs from the "after" string, or when a single-string source is changed
 * at all.
 */
class SpringHibernateTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The resources pair version-3 ORM, Hibernate and transaction artifacts with version-6
        // beans and core. The transaction artifact provides the Transactional type that the
        // migrated output imports.
        spec.parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(),
          "spring-orm-3", "hibernate-core-3", "spring-tx-3", "spring-beans-6", "spring-core-6"));
    }

    @DocumentExample
    @Test
    void getSessionBecomesCurrentSessionInTransactionalMethod() {
        rewriteRun(
          spec -> spec.recipe(new MigrateDaoSupportGetSession()),
          java(
            """
              import org.hibernate.Session;
              import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

              class Dao extends HibernateDaoSupport {
                  Session session() {
                      return getSession();
                  }
              }
              """,
            """
              import org.hibernate.Session;
              import org.springframework.orm.hibernate3.support.HibernateDaoSupport;
              import org.springframework.transaction.annotation.Transactional;

              class Dao extends HibernateDaoSupport {
                  @Transactional
                  Session session() {
                      return this.getSessionFactory().getCurrentSession();
                  }
              }
              """
          )
        );
    }

    /**
     * When getSession() is the receiver of another call, it is replaced in place. The trailing
     * .get(Object.class, id) stays attached to the new getCurrentSession() chain.
     */
    @Test
    void getSessionAsReceiverIsMigrated() {
        rewriteRun(
          spec -> spec.recipe(new MigrateDaoSupportGetSession()),
          java(
            """
              import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

              class Dao extends HibernateDaoSupport {
                  Object find(Long id) {
                      return getSession().get(Object.class, id);
                  }
              }
              """,
            """
              import org.springframework.orm.hibernate3.support.HibernateDaoSupport;
              import org.springframework.transaction.annotation.Transactional;

              class Dao extends HibernateDaoSupport {
                  @Transactional
                  Object find(Long id) {
                      return this.getSessionFactory().getCurrentSession().get(Object.class, id);
                  }
              }
              """
          )
        );
    }

    @Test
    void getSessionKeepsExistingTransactional() {
        rewriteRun(
          spec -> spec.recipe(new MigrateDaoSupportGetSession()),
          java(
            """
              import org.hibernate.Session;
              import org.springframework.orm.hibernate3.support.HibernateDaoSupport;
              import org.springframework.transaction.annotation.Transactional;

              class Dao extends HibernateDaoSupport {
                  @Transactional
                  Session session() {
                      return getSession();
                  }
              }
              """,
            """
              import org.hibernate.Session;
              import org.springframework.orm.hibernate3.support.HibernateDaoSupport;
              import org.springframework.transaction.annotation.Transactional;

              class Dao extends HibernateDaoSupport {
                  @Transactional
                  Session session() {
                      return this.getSessionFactory().getCurrentSession();
                  }
              }
              """
          )
        );
    }

    /**
     * This is the documentation example for MigrateSaveOrUpdateAll. The generated loop names its
     * variable o and declares it as Object, matching the List<Object> parameter. The template call
     * inside the loop gains an explicit this qualifier.
     */
    @DocumentExample
    @Test
    void saveOrUpdateAllBecomesLoop() {
        rewriteRun(
          spec -> spec.recipe(new MigrateSaveOrUpdateAll()),
          java(
            """
              import java.util.List;
              import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

              class Dao extends HibernateDaoSupport {
                  void saveAll(List<Object> items) {
                      getHibernateTemplate().saveOrUpdateAll(items);
                  }
              }
              """,
            """
              import java.util.List;
              import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

              class Dao extends HibernateDaoSupport {
                  void saveAll(List<Object> items) {
                      for (Object o : items) {
                          this.getHibernateTemplate().saveOrUpdate(o);
                      }
                  }
              }
              """
          )
        );
    }

    /**
     * In this negative case, saveOrUpdateAll is called on a HibernateTemplate field of a class
     * that does not extend HibernateDaoSupport, and the code must stay as it is. A
     * HibernateTemplate receiver on its own is therefore not enough to trigger the rewrite.
     */
    @Test
    void saveOrUpdateAllOnOtherTemplateUnchanged() {
        rewriteRun(
          spec -> spec.recipe(new MigrateSaveOrUpdateAll()),
          java(
            """
              import java.util.List;
              import org.springframework.orm.hibernate3.HibernateTemplate;

              class Dao {
                  HibernateTemplate template;

                  void saveAll(List<Object> items) {
                      template.saveOrUpdateAll(items);
                  }
              }
              """
          )
        );
    }
}
