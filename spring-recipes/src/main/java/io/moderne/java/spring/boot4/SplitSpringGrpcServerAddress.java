/*
 * Rewrites Spring configuration so that a combined host:port value under the gRPC server address
 * key becomes an address-only value plus a separate port key, in both properties files and YAML
 * documents. The top-level visitor picks a branch by tree type. Each branch first scans the whole
 * file for the address and port keys, then asks splittable whether the address is a plain
 * host:port pair with no port key present. Only when both hold does it chain two existing recipes'
 * visitors: the address is rewritten to the host, and the rewritten tree is passed on so the port
 * can be added. Trees of any other type come back unchanged.
 */
package io.moderne.java.spring.boot4;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.properties.AddProperty;
import org.openrewrite.properties.ChangePropertyValue;
import org.openrewrite.properties.tree.Properties;
import org.openrewrite.yaml.MergeYaml;
import org.openrewrite.yaml.YamlIsoVisitor;
import org.openrewrite.yaml.tree.Yaml;

@Value
public class SplitSpringGrpcServerAddress extends Recipe {

    private static final String ADDRESS_KEY = "spring.grpc.server.address";
    private static final String PORT_KEY = "spring.grpc.server.port";

    // host (no slash / no colon / no spaces) + ':' + numeric port, with the whole value being the pair
    private static final Pattern HOST_PORT = Pattern.compile("([^:/\\s]+):(\\d+)");

    String displayName = "Split `spring.grpc.server.address` into `address` and `port`";

    String description = "In Spring gRPC 1.0 `spring.grpc.server.address` accepted a combined `host:port` value. " +
               "Spring gRPC 1.1 binds `address` to an `InetAddress` and reads the port from a separate " +
               "`spring.grpc.server.port`, so this recipe splits a plain `host:port` value across the two " +
               "properties in `application.properties` and `application.yml`. Pseudo-URLs " +
               "(e.g. `static://...`), IPv6 literals, property placeholders, and values that already " +
               "declare a `port` are left unchanged.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // A plain TreeVisitor lets one visitor receive both properties and YAML files, and because
        // visit does not call super, each file is handled as a whole rather than node by node.
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (tree instanceof Properties.File) {
                    return migrateProperties((Properties.File) tree, ctx);
                }
                if (tree instanceof Yaml.Documents) {
                    return migrateYaml((Yaml.Documents) tree, ctx);
                }
                return tree;
            }
        };
    }

    /**
     * Walks the file's entries; if the address key repeats, the last value wins, and any port
     * entry, whatever its value, blocks the split. Example: address=localhost:9090 with no port
     * entry becomes address=localhost, followed by port=9090 inserted after it.
     */
    private static @Nullable Tree migrateProperties(Properties.File file, ExecutionContext ctx) {
        String address = null;
        boolean hasPort = false;
        for (Properties content : file.getContent()) {
            if (content instanceof Properties.Entry) {
                Properties.Entry entry = (Properties.Entry) content;
                if (ADDRESS_KEY.equals(entry.getKey())) {
                    address = entry.getValue().getText();
                } else if (PORT_KEY.equals(entry.getKey())) {
                    hasPort = true;
                }
            }
        }
        Matcher m = splittable(address, hasPort);
        if (m == null) {
            return file;
        }
        // The second visitor runs on the tree the first returned, so the port is added to the file
        // whose address is already shortened.
        Tree t = new ChangePropertyValue(ADDRESS_KEY, m.group(1), null, false, true)
                .getVisitor().visit(file, ctx);
        return new AddProperty(PORT_KEY, m.group(2), null, null, null,
                        AddProperty.InsertMode.After, ADDRESS_KEY)
                .getVisitor().visit(t, ctx);
    }

    /**
     * findServerAddress fills a two-slot array, slot 0 for the address scalar and slot 1 for the
     * port scalar; a non-null port slot blocks the split, just as a port entry does for
     * properties.
     */
    private static @Nullable Tree migrateYaml(Yaml.Documents documents, ExecutionContext ctx) {
        String[] addressAndPort = findServerAddress(documents);
        Matcher m = splittable(addressAndPort[0], addressAndPort[1] != null);
        if (m == null) {
            return documents;
        }
        Tree t = new org.openrewrite.yaml.ChangePropertyValue(ADDRESS_KEY, m.group(1), null, false, true, null)
                .getVisitor().visit(documents, ctx);
        // Merging the nested snippet at the root "$" puts the port under an existing
        // spring.grpc.server mapping or creates that mapping; the port group is digits only, so
        // concatenating it yields a valid scalar.
        return new MergeYaml("$",
                        "spring:\n  grpc:\n    server:\n      port: " + m.group(2),
                        false, null, null, null, null, true)
                .getVisitor().visit(t, ctx);
    }

    /**
     * Returns the matcher only after a successful full match, so callers can read group 1 and
     * group 2 directly; a null address or an existing port returns null without matching.
     */
    private static @Nullable Matcher splittable(@Nullable String address, boolean hasPort) {
        if (address == null || hasPort) {
            return null;
        }
        Matcher m = HOST_PORT.matcher(address);
        return m.matches() ? m : null;
    }

    /**
     * Visits every mapping entry with a scalar value and builds its dotted key path from the
     * cursor, whose path runs innermost first, hence the reverse. Nested
     * spring/grpc/server/address gives [address, server, grpc, spring], which reverses to the
     * address key; a flat key written as the whole dotted name joins to the same path. Later
     * matches, including those in later documents, overwrite earlier ones.
     */
    private static String[] findServerAddress(Yaml.Documents documents) {
        return new YamlIsoVisitor<String[]>() {
            @Override
            public Yaml.Mapping.Entry visitMappingEntry(Yaml.Mapping.Entry entry, String[] acc) {
                Yaml.Mapping.Entry e = super.visitMappingEntry(entry, acc);
                if (e.getValue() instanceof Yaml.Scalar) {
                    List<String> keys = getCursor().getPathAsStream()
                            .filter(Yaml.Mapping.Entry.class::isInstance)
                            .map(it -> ((Yaml.Mapping.Entry) it).getKey().getValue())
                            .collect(Collectors.toList());
                    Collections.reverse(keys);
                    String path = String.join(".", keys);
                    if (ADDRESS_KEY.equals(path)) {
                        acc[0] = ((Yaml.Scalar) e.getValue()).getValue();
                    } else if (PORT_KEY.equals(path)) {
                        acc[1] = ((Yaml.Scalar) e.getValue()).getValue();
                    }
                }
                return e;
            }
        }.reduce(documents, new String[2]);
    }
}
