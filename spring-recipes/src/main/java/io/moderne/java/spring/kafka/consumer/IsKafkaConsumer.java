/*
 * Finds modules that look like Kafka consumers and marks every source file in them, using two
 * passes over shared state. The scanning pass adds to the accumulator's set the JavaProject marker
 * of each source file that uses any of several consumer-side Kafka types or methods. The editing
 * pass then marks each file whose JavaProject is in that set. One matching file is therefore
 * enough to mark every file of its project, including files that use no Kafka API themselves.
 * Files without a JavaProject marker are neither recorded nor marked.
 */
package io.moderne.java.spring.kafka.consumer;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.marker.JavaProject;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.marker.SearchResult;

/**
 * Marks projects that appear to be Kafka consumer modules.
 */
public class IsKafkaConsumer extends ScanningRecipe<IsKafkaConsumer.Accumulator> {
    /**
     * Lombok generates getDisplayName and getDescription from these fields, and those getters
     * override the Recipe methods.
     */
    @Getter
    final String displayName = "Is likely a Kafka consumer module";
    @Getter
    final String description = "Marks the project if it's likely a Kafka consumer module.";

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        return new Accumulator();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        // Preconditions.or admits a source file when any one of the listed checks matches, and
        // only admitted files reach the recording visitor below.
        return Preconditions.check(
                Preconditions.or(
                        // Check for @KafkaListener
                        new UsesType<>("org.springframework.kafka.annotation.KafkaListener", true),
                        // Check for KafkaTemplate#receive
                        new UsesMethod<>("org.springframework.kafka.core.KafkaTemplate#receive(..)", true),
                        // Check for KafkaTemplate setConsumerFactory
                        new UsesMethod<>("org.springframework.kafka.core.KafkaTemplate#setConsumerFactory(..)", true),
                        // Check for Kafka Streams KafkaStreams class (type-level)
                        new UsesType<>("org.apache.kafka.streams.KafkaStreams", true),
                        // Check for Kafka Streams StreamsBuilder class (type-level)
                        new UsesType<>("org.apache.kafka.streams.StreamsBuilder", true),
                        // Check for Spring Kafka StreamsBuilderFactoryBean class
                        new UsesType<>("org.springframework.kafka.config.StreamsBuilderFactoryBean", true),
                        // Check for manual Kafka consumer implementation
                        new UsesType<>("org.apache.kafka.clients.consumer.KafkaConsumer", true),
                        // Check for generic consumer interface (for custom consumers)
                        new UsesType<>("org.apache.kafka.clients.consumer.Consumer", true)
                ),
                new TreeVisitor<Tree, ExecutionContext>() {
                    @Override
                    public Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                        assert tree != null;
                        // Adds the file's project to the shared set when the file has a
                        // JavaProject marker, and returns the tree unchanged, so scanning never
                        // edits code.
                        tree.getMarkers().findFirst(JavaProject.class).ifPresent(acc.getConsumerProjects()::add);
                        return tree;
                    }
                }
        );
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                assert tree != null;
                // When the file's project was recorded during scanning, the whole source file is
                // marked rather than a single element; otherwise the tree is returned unchanged.
                return tree.getMarkers()
                        .findFirst(JavaProject.class)
                        .filter(acc.getConsumerProjects()::contains)
                        .map(jp -> SearchResult.found(tree, "Module is likely a Kafka consumer"))
                        .orElse(tree);
            }
        };
    }

    @Value
    public static class Accumulator {
        Set<JavaProject> consumerProjects = new HashSet<>();
    }
}
