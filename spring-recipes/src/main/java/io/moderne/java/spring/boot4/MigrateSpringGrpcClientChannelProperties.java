/*
 * Renames Spring gRPC client channel keys in properties and YAML sources, picking the path by tree
 * type. Properties files go through a chain of regex key renames. YAML documents first have their
 * channel names collected, then the whole parent map renamed, then each channel's leaf keys
 * renamed one by one. Both paths share the ordered suffix map. In each path the step order
 * matters, because the later patterns only match keys that earlier steps left in place.
 */
package io.moderne.java.spring.boot4;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.properties.ChangePropertyKey;
import org.openrewrite.properties.tree.Properties;
import org.openrewrite.yaml.YamlIsoVisitor;
import org.openrewrite.yaml.tree.Yaml;

/**
 * Migrates the per-channel client properties renamed in Spring gRPC 1.1, from the
 * {@code spring.grpc.client.channels} map to the singular {@code spring.grpc.client.channel}
 * map, across both {@code application.properties} and {@code application.yml}. Several leaf keys
 * are also restructured (for example {@code address -> target}).
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class MigrateSpringGrpcClientChannelProperties extends Recipe {

    private static final String OLD_CHANNELS = "spring.grpc.client.channels";
    private static final String NEW_CHANNEL = "spring.grpc.client.channel";
    private static final String OLD_CHANNELS_REGEX = "spring\\.grpc\\.client\\.channels";

    /**
     * Captures the segment after the old prefix: "spring.grpc.client.channels.local.address"
     * yields "local", and the optional tail lets the bare "spring.grpc.client.channels.local"
     * entry match too.
     */
    private static final Pattern CHANNEL_NAME =
            Pattern.compile(Pattern.quote(OLD_CHANNELS + ".") + "([^.]+)(?:\\..*)?");

    /** Leaf suffix renames (<em>old</em> suffix to <em>new</em> suffix), applied under each channel name. */
    private static final Map<String, String> SUFFIX_RENAMES = new LinkedHashMap<>();

    String displayName = "Migrate Spring gRPC client channel properties to 1.1";

    String description = "Migrate the per-channel client properties renamed in Spring gRPC 1.1, in `application.properties` and `application.yml`. " +
               "The `spring.grpc.client.channels` map became `spring.grpc.client.channel`, and several leaf keys were restructured (for example " +
               "`address` to `target`, `default-deadline` to `default.deadline`, `keep-alive-time` to `keepalive.time`, and " +
               "`max-inbound-message-size` to `inbound.message.max-size`). Keys that only changed parent keep their suffix. " +
               "In `.properties` files only kebab-case keys are matched.";

    static {
        // LinkedHashMap keeps insertion order, so renames are always applied in the order listed
        // here.
        SUFFIX_RENAMES.put("address", "target");
        SUFFIX_RENAMES.put("default-deadline", "default.deadline");
        SUFFIX_RENAMES.put("default-load-balancing-policy", "default.load-balancing-policy");
        SUFFIX_RENAMES.put("idle-timeout", "idle.timeout");
        SUFFIX_RENAMES.put("keep-alive-time", "keepalive.time");
        SUFFIX_RENAMES.put("keep-alive-timeout", "keepalive.timeout");
        SUFFIX_RENAMES.put("keep-alive-without-calls", "keepalive.without-calls");
        SUFFIX_RENAMES.put("max-inbound-message-size", "inbound.message.max-size");
        SUFFIX_RENAMES.put("max-inbound-metadata-size", "inbound.metadata.max-size");
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (tree instanceof Properties.File) {
                    return migrateProperties(tree, ctx);
                } else if (tree instanceof Yaml.Documents) {
                    return migrateYaml(tree, ctx);
                }
                return tree;
            }
        };
    }

    private static @Nullable Tree migrateProperties(@Nullable Tree tree, ExecutionContext ctx) {
        Tree t = tree;
        for (Map.Entry<String, String> rename : SUFFIX_RENAMES.entrySet()) {
            // Built against the old prefix, so this must run before the catch-all below; e.g.
            // "spring.grpc.client.channels.local.keep-alive-time" captures "local" and becomes
            // "spring.grpc.client.channel.local.keepalive.time". "[^.]+" limits the channel name
            // to one segment.
            t = propertiesRegex(t, OLD_CHANNELS_REGEX + "\\.([^.]+)\\." + rename.getKey(),
                    NEW_CHANNEL + ".$1." + rename.getValue(), ctx);
        }
        // Fall back to the plain key mapping for any leaf suffix not covered above.
        return propertiesRegex(t, OLD_CHANNELS_REGEX + "\\.(.*)", NEW_CHANNEL + ".$1", ctx);
    }

    private static @Nullable Tree migrateYaml(@Nullable Tree tree, ExecutionContext ctx) {
        // Collected before the parent rename, because CHANNEL_NAME matches only the old prefix.
        Set<String> names = channelNames(tree);
        // Moving the parent key carries the whole subtree, so the leaf renames below address keys
        // under the new prefix.
        Tree t = yamlRename(tree, OLD_CHANNELS, NEW_CHANNEL, ctx);
        for (String name : names) {
            for (Map.Entry<String, String> rename : SUFFIX_RENAMES.entrySet()) {
                // For channel "local" and "address" this renames
                // "spring.grpc.client.channel.local.address" to
                // "spring.grpc.client.channel.local.target"; channels with no matching leaf are
                // left unchanged.
                t = yamlRename(t, NEW_CHANNEL + "." + name + "." + rename.getKey(),
                        NEW_CHANNEL + "." + name + "." + rename.getValue(), ctx);
            }
        }
        return t;
    }

    private static @Nullable Tree propertiesRegex(@Nullable Tree tree, String oldRegex, String replacement, ExecutionContext ctx) {
        // The last two arguments turn relaxed binding off and regex matching on, which is why only
        // exact kebab-case keys in properties files are matched.
        return new ChangePropertyKey(oldRegex, replacement, false, true).getVisitor().visit(tree, ctx);
    }

    private static @Nullable Tree yamlRename(@Nullable Tree tree, String oldKey, String newKey, ExecutionContext ctx) {
        // Unlike the properties path, the third argument is true here and the other options are
        // left null.
        return new org.openrewrite.yaml.ChangePropertyKey(oldKey, newKey, true, null, null).getVisitor().visit(tree, ctx);
    }

    private static Set<String> channelNames(Tree tree) {
        return new YamlIsoVisitor<Set<String>>() {
            @Override
            public Yaml.Mapping.Entry visitMappingEntry(Yaml.Mapping.Entry entry, Set<String> acc) {
                // Children are visited first, but a name is added to the set only for entries
                // whose own full key path matches.
                Yaml.Mapping.Entry e = super.visitMappingEntry(entry, acc);
                // The cursor path runs from the innermost entry outward, so the keys are reversed
                // to get root-first order. Nested "spring"→"grpc"→"client"→"channels"→"local"
                // joins to "spring.grpc.client.channels.local", and so does a flattened
                // "spring.grpc.client.channels" key holding "local".
                List<String> keys = getCursor().getPathAsStream()
                        .filter(Yaml.Mapping.Entry.class::isInstance)
                        .map(it -> ((Yaml.Mapping.Entry) it).getKey().getValue())
                        .collect(Collectors.toList());
                Collections.reverse(keys);
                Matcher m = CHANNEL_NAME.matcher(String.join(".", keys));
                if (m.matches()) {
                    // The LinkedHashSet drops repeated names and keeps the order in which they
                    // were first seen.
                    acc.add(m.group(1));
                }
                return e;
            }
        }.reduce(tree, new LinkedHashSet<>());
    }

}
