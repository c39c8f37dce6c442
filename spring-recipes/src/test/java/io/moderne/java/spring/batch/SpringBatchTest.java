/*
 * Tests Spring Batch 6 migration recipes. One adds EnableJdbcJobRepository beside
 * EnableBatchProcessing and moves JDBC attributes onto it. Another adds a JobRegistry parameter
 * and setter around TaskExecutorJobOperator construction. A third folds StoredProcedureItemReader
 * setters into a constructor, for both Java and Kotlin. Most tests parse against the Spring Batch
 * 6 jars listed in CLASSPATH. The reader tests instead parse against a source stub that still has
 * the no-arg constructor.
 */
package io.moderne.java.spring.batch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.DocumentExample;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaParser;
import org.openrewrite.kotlin.KotlinParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.kotlin.Assertions.kotlin;

class SpringBatchTest implements RewriteTest {

    /**
     * These are the resource names the default parser loads. The annotations, operator, registry
     * and repository types in the test sources resolve from them.
     */
    private static final String[] CLASSPATH = {"spring-batch-core-6", "spring-batch-infrastructure-6",
      "spring-beans-6", "spring-core-6", "spring-tx-6", "spring-jdbc-6"};

    // Spring Batch 6 jars no longer have the no-arg constructor that the recipe migrates from
    private static final String READER_STUB = """
      package org.springframework.batch.infrastructure.item.database;
      public class StoredProcedureItemReader<T> {
          public StoredProcedureItemReader() {}
          public void setDataSource(javax.sql.DataSource dataSource) {}
          public void setProcedureName(String procedureName) {}
          public void setRowMapper(org.springframework.jdbc.core.RowMapper<T> rowMapper) {}
          public void setFunction(boolean function) {}
      }
      """;

    /**
     * Replaces the default parser, not adds to it. The reader tests then resolve
     * StoredProcedureItemReader only from the stub source, plus spring-jdbc for RowMapper. The
     * stub sits in the same package as the real class, so the test imports match those of migrated
     * code.
     */
    private static void readerStub(RecipeSpec spec) {
        spec.recipe(new MigrateStoredProcedureItemReaderConstructor())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "spring-jdbc-6")
            .dependsOn(READER_STUB));
    }

    @Override
    public void defaults(RecipeSpec spec) {
        // Used by every test that does not set its own parser, which means all but the reader
        // tests.
        spec.parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), CLASSPATH));
    }

    @DocumentExample
    @Test
    void addsJdbcJobRepositoryNextToBareEnableBatchProcessing() {
        // A bare EnableBatchProcessing gets EnableJdbcJobRepository placed directly after it, with
        // the matching import added.
        rewriteRun(
          spec -> spec.recipe(new AddEnableJdbcJobRepository()),
          java(
            """
              import org.springframework.batch.core.configuration.annotation.EnableBatchProcessing;

              @EnableBatchProcessing
              class BatchConfig {
              }
              """,
            """
              import org.springframework.batch.core.configuration.annotation.EnableBatchProcessing;
              import org.springframework.batch.core.configuration.annotation.EnableJdbcJobRepository;

              @EnableBatchProcessing
              @EnableJdbcJobRepository
              class BatchConfig {
              }
              """
          )
        );
    }

    @Test
    void movesJdbcAttributes() {
        // Type validation is switched off, so unresolved types in these sources do not fail the
        // run. The expected result moves dataSourceRef and isolationLevelForCreate to the new
        // annotation. transactionManagerRef is copied to both annotations, lobHandlerRef is
        // dropped, and modular stays where it is. The string "ISOLATION_SERIALIZABLE" becomes the
        // enum constant Isolation.SERIALIZABLE, which adds an import for Isolation.
        rewriteRun(
          spec -> spec.recipe(new AddEnableJdbcJobRepository())
            .typeValidationOptions(TypeValidation.none()),
          java(
            """
              import org.springframework.batch.core.configuration.annotation.EnableBatchProcessing;

              @EnableBatchProcessing(dataSourceRef = "ds", transactionManagerRef = "tm",
                      isolationLevelForCreate = "ISOLATION_SERIALIZABLE", lobHandlerRef = "lob", modular = true)
              class BatchConfig {
              }
              """,
            """
              import org.springframework.batch.core.configuration.annotation.EnableBatchProcessing;
              import org.springframework.batch.core.configuration.annotation.EnableJdbcJobRepository;
              import org.springframework.transaction.annotation.Isolation;

              @EnableBatchProcessing(transactionManagerRef = "tm", modular = true)
              @EnableJdbcJobRepository(dataSourceRef = "ds", transactionManagerRef = "tm", isolationLevelForCreate = Isolation.SERIALIZABLE)
              class BatchConfig {
              }
              """
          )
        );
    }

    @Test
    void nonLiteralIsolationStaysAndMongoConfigUnchanged() {
        // isolationLevelForCreate points to a constant rather than a literal, so it is left on
        // EnableBatchProcessing. The JDBC annotation is still added, but bare. MongoConfig already
        // declares EnableMongoJobRepository and gets nothing. The file still gains one
        // EnableJdbcJobRepository import.
        rewriteRun(
          spec -> spec.recipe(new AddEnableJdbcJobRepository())
            .typeValidationOptions(TypeValidation.none()),
          java(
            """
              import org.springframework.batch.core.configuration.annotation.EnableBatchProcessing;
              import org.springframework.batch.core.configuration.annotation.EnableMongoJobRepository;

              @EnableBatchProcessing(isolationLevelForCreate = BatchConfig.LEVEL)
              class BatchConfig {
                  static final String LEVEL = "ISOLATION_DEFAULT";
              }

              @EnableBatchProcessing
              @EnableMongoJobRepository
              class MongoConfig {
              }
              """,
            """
              import org.springframework.batch.core.configuration.annotation.EnableBatchProcessing;
              import org.springframework.batch.core.configuration.annotation.EnableJdbcJobRepository;
              import org.springframework.batch.core.configuration.annotation.EnableMongoJobRepository;

              @EnableBatchProcessing(isolationLevelForCreate = BatchConfig.LEVEL)
              @EnableJdbcJobRepository
              class BatchConfig {
                  static final String LEVEL = "ISOLATION_DEFAULT";
              }

              @EnableBatchProcessing
              @EnableMongoJobRepository
              class MongoConfig {
              }
              """
          )
        );
    }

    @DocumentExample
    @Test
    void addsJobRegistryParameterAndSetter() {
        // The factory method gains a JobRegistry parameter named jobRegistry, added after
        // jobRepository. setJobRegistry is inserted right after the constructor call and ahead of
        // the existing setters, and the JobRegistry import is added.
        rewriteRun(
          spec -> spec.recipe(new AddJobRegistryToTaskExecutorJobOperator()),
          java(
            """
              import org.springframework.batch.core.launch.support.TaskExecutorJobOperator;
              import org.springframework.batch.core.repository.JobRepository;

              class Config {
                  TaskExecutorJobOperator operator(JobRepository jobRepository) throws Exception {
                      var operator = new TaskExecutorJobOperator();
                      operator.setJobRepository(jobRepository);
                      operator.afterPropertiesSet();
                      return operator;
                  }
              }
              """,
            """
              import org.springframework.batch.core.configuration.JobRegistry;
              import org.springframework.batch.core.launch.support.TaskExecutorJobOperator;
              import org.springframework.batch.core.repository.JobRepository;

              class Config {
                  TaskExecutorJobOperator operator(JobRepository jobRepository, JobRegistry jobRegistry) throws Exception {
                      var operator = new TaskExecutorJobOperator();
                      operator.setJobRegistry(jobRegistry);
                      operator.setJobRepository(jobRepository);
                      operator.afterPropertiesSet();
                      return operator;
                  }
              }
              """
          )
        );
    }

    @Test
    void reusesJobRegistryParameterAndKeepsExistingSetter() {
        // In operator, the existing JobRegistry parameter named registry is reused, so no
        // parameter or import is added. An explicitly typed local is handled like var. In
        // configured, setJobRegistry is already called, so that method stays as it is.
        rewriteRun(
          spec -> spec.recipe(new AddJobRegistryToTaskExecutorJobOperator()),
          java(
            """
              import org.springframework.batch.core.configuration.JobRegistry;
              import org.springframework.batch.core.launch.support.TaskExecutorJobOperator;

              class Config {
                  TaskExecutorJobOperator operator(JobRegistry registry) throws Exception {
                      TaskExecutorJobOperator operator = new TaskExecutorJobOperator();
                      operator.afterPropertiesSet();
                      return operator;
                  }

                  void configured(JobRegistry registry) throws Exception {
                      var operator = new TaskExecutorJobOperator();
                      operator.setJobRegistry(registry);
                      operator.afterPropertiesSet();
                  }
              }
              """,
            """
              import org.springframework.batch.core.configuration.JobRegistry;
              import org.springframework.batch.core.launch.support.TaskExecutorJobOperator;

              class Config {
                  TaskExecutorJobOperator operator(JobRegistry registry) throws Exception {
                      TaskExecutorJobOperator operator = new TaskExecutorJobOperator();
                      operator.setJobRegistry(registry);
                      operator.afterPropertiesSet();
                      return operator;
                  }

                  void configured(JobRegistry registry) throws Exception {
                      var operator = new TaskExecutorJobOperator();
                      operator.setJobRegistry(registry);
                      operator.afterPropertiesSet();
                  }
              }
              """
          )
        );
    }

    @Test
    void addsJobRegistryParameterToMethodWithoutParameters() {
        // A method with no parameters gets JobRegistry jobRegistry as its only one.
        rewriteRun(
          spec -> spec.recipe(new AddJobRegistryToTaskExecutorJobOperator()),
          java(
            """
              import org.springframework.batch.core.launch.support.TaskExecutorJobOperator;

              class Config {
                  TaskExecutorJobOperator operator() throws Exception {
                      var operator = new TaskExecutorJobOperator();
                      operator.afterPropertiesSet();
                      return operator;
                  }
              }
              """,
            """
              import org.springframework.batch.core.configuration.JobRegistry;
              import org.springframework.batch.core.launch.support.TaskExecutorJobOperator;

              class Config {
                  TaskExecutorJobOperator operator(JobRegistry jobRegistry) throws Exception {
                      var operator = new TaskExecutorJobOperator();
                      operator.setJobRegistry(jobRegistry);
                      operator.afterPropertiesSet();
                      return operator;
                  }
              }
              """
          )
        );
    }

    @DocumentExample
    @Test
    void foldsSettersIntoConstructor() {
        // setDataSource, setProcedureName and setRowMapper are folded into the three-argument
        // constructor, in that order. setFunction is not a constructor argument and stays as a
        // separate call.
        rewriteRun(
          SpringBatchTest::readerStub,
          java(
            """
              import javax.sql.DataSource;
              import org.springframework.batch.infrastructure.item.database.StoredProcedureItemReader;
              import org.springframework.jdbc.core.RowMapper;

              class Config {
                  StoredProcedureItemReader<String> reader(DataSource dataSource, RowMapper<String> rowMapper) {
                      StoredProcedureItemReader<String> reader = new StoredProcedureItemReader<>();
                      reader.setDataSource(dataSource);
                      reader.setProcedureName("proc");
                      reader.setRowMapper(rowMapper);
                      reader.setFunction(true);
                      return reader;
                  }
              }
              """,
            """
              import javax.sql.DataSource;
              import org.springframework.batch.infrastructure.item.database.StoredProcedureItemReader;
              import org.springframework.jdbc.core.RowMapper;

              class Config {
                  StoredProcedureItemReader<String> reader(DataSource dataSource, RowMapper<String> rowMapper) {
                      StoredProcedureItemReader<String> reader = new StoredProcedureItemReader<>(dataSource, "proc", rowMapper);
                      reader.setFunction(true);
                      return reader;
                  }
              }
              """
          )
        );
    }

    @Test
    void missingSetterLeavesReader() {
        // setRowMapper is missing, so the three constructor arguments are incomplete. The reader
        // is expected to stay exactly as written.
        rewriteRun(
          SpringBatchTest::readerStub,
          java(
            """
              import javax.sql.DataSource;
              import org.springframework.batch.infrastructure.item.database.StoredProcedureItemReader;

              class Config {
                  StoredProcedureItemReader<String> reader(DataSource dataSource) {
                      StoredProcedureItemReader<String> reader = new StoredProcedureItemReader<>();
                      reader.setDataSource(dataSource);
                      reader.setProcedureName("proc");
                      return reader;
                  }
              }
              """
          )
        );
    }

    @Test
    void foldsSettersIntoKotlinConstructor(@TempDir Path stubs) throws IOException {
        // compiled, so that Kotlin sees Java parameter types (java.lang.String)
        List<Path> jdbc = JavaParser.dependenciesFromResources(new InMemoryExecutionContext(), "spring-jdbc-6");
        // The stub source is written into the JUnit temporary directory so javac can compile it
        // there.
        Path source = Files.writeString(stubs.resolve("StoredProcedureItemReader.java"), READER_STUB);
        // The system Java compiler writes the class into the same directory, and null streams mean
        // its default input and output. Only the first path of the spring-jdbc list goes on its
        // classpath, so that resource must resolve to at least one jar.
        ToolProvider.getSystemJavaCompiler().run(null, null, null,
          "-d", stubs.toString(), "-cp", jdbc.get(0).toString(), source.toString());
        // The Kotlin parser sees the spring-jdbc jars plus the directory holding the compiled stub
        // class. The expected output keeps the explicit type argument <String> on the constructor
        // call.
        rewriteRun(
          spec -> spec.recipe(new MigrateStoredProcedureItemReaderConstructor())
            .parser(KotlinParser.builder().classpath(ListUtils.concat(jdbc, stubs))),
          kotlin(
            """
              import javax.sql.DataSource
              import org.springframework.batch.infrastructure.item.database.StoredProcedureItemReader
              import org.springframework.jdbc.core.RowMapper

              fun reader(dataSource: DataSource, rowMapper: RowMapper<String>): StoredProcedureItemReader<String> {
                  val reader = StoredProcedureItemReader<String>()
                  reader.setDataSource(dataSource)
                  reader.setProcedureName("proc")
                  reader.setRowMapper(rowMapper)
                  return reader
              }
              """,
            """
              import javax.sql.DataSource
              import org.springframework.batch.infrastructure.item.database.StoredProcedureItemReader
              import org.springframework.jdbc.core.RowMapper

              fun reader(dataSource: DataSource, rowMapper: RowMapper<String>): StoredProcedureItemReader<String> {
                  val reader = StoredProcedureItemReader<String>(dataSource, "proc", rowMapper)
                  return reader
              }
              """
          )
        );
    }
}
