/*
 * Marks each source file of a Java project as a likely Kafka producer module once any file in that
 * project uses one of the listed Kafka sending APIs or types. The scanner records the JavaProject
 * marker of each file that passes the precondition into a shared accumulator set. The visitor then
 * runs on every file and tags those whose JavaProject is in that set. The ScanningRecipe lifecycle
 * finishes the scan over all files before the visitor runs, so the set is complete when it is
 * read.
 */
package io.moderne.java.spring.kafka.producer;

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

public class IsKafkaProducer extends ScanningRecipe<IsKafkaProducer.Accumulator> {
    @Getter
    final String displayName = "Is likely a Kafka producer module";

    @Getter
    final String description = "Marks the project if it's likely a Kafka producer module.";

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        return new Accumulator();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        // The scanner body runs only on files that call a KafkaTemplate send, execute or doSend
        // method, or that reference @SendTo, the Kafka Streams types or the native producer types;
        // a single match is enough.
        return Preconditions.check(
                Preconditions.or(
                        new UsesMethod<>("org.springframework.kafka.core.KafkaTemplate#doSend(..)", true),
                        new UsesMethod<>("org.springframework.kafka.core.KafkaTemplate#execute*(..)", true),
                        new UsesMethod<>("org.springframework.kafka.core.KafkaTemplate#send*(..)", true),
                        new UsesType<>("org.springframework.messaging.handler.annotation.SendTo", true),
                        // Kafka Streams
                        new UsesType<>("org.apache.kafka.streams.KafkaStreams", true),
                        new UsesType<>("org.apache.kafka.streams.StreamsBuilder", true),
                        new UsesType<>("org.springframework.kafka.config.StreamsBuilderFactoryBean", true),
                        // Native Kafka producer API
                        new UsesType<>("org.apache.kafka.clients.producer.KafkaProducer", true),
                        new UsesType<>("org.apache.kafka.clients.producer.Producer", true)),
                new TreeVisitor<>() {
                    @Override
                    public Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                        assert tree != null;
                        // Files without a JavaProject marker add nothing, and a project found in
                        // several files is stored once because the set removes duplicates by
                        // equality.
                        tree.getMarkers().findFirst(JavaProject.class).ifPresent(acc.getProducerProjects()::add);
                        return tree;
                    }
                });
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        return new TreeVisitor<>() {
            @Override
            public Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                assert tree != null;
                // Files of projects the scan never recorded, or files lacking a JavaProject
                // marker, come back unchanged.
                return tree.getMarkers().findFirst(JavaProject.class)
                        .filter(acc.getProducerProjects()::contains)
                        .map(jp -> SearchResult.<Tree>found(tree, "Module is likely a Kafka producer"))
                        .orElse(tree);
            }
        };
    }

    @Value
    public static class Accumulator {
        /**
         * The scanner only adds to this set and the visitor only reads it, so one instance carries
         * results between the two passes.
         */
        Set<JavaProject> producerProjects = new HashSet<>();
    }
}
