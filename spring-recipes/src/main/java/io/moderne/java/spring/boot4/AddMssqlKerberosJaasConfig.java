/*
 * Appends `useDefaultJaasConfig=true` to SQL Server JDBC URLs that use Kerberos, in YAML and
 * properties files. The outer visitor inspects only the root of each source and picks a YAML or
 * properties visitor by the root's type. It schedules that visitor with `doAfterVisit`. Both inner
 * visitors share the static helpers that detect a Kerberos URL, detect an existing setting and
 * append the parameter. Sources of any other type pass through unchanged.
 */
package io.moderne.java.spring.boot4;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.properties.PropertiesIsoVisitor;
import org.openrewrite.properties.tree.Properties;
import org.openrewrite.yaml.YamlIsoVisitor;
import org.openrewrite.yaml.tree.Yaml;

/**
 * For `.properties` or `.yml` files containing JDBC connection strings using MSSQL JDBC Kerberos
 * authentication, add `useDefaultJaasConfig=true` to the property value.
 * <p>
 * This is required for compatibility with Keycloak 26.4+, which changes JAAS configuration handling.
 * <p>
 * Before:
 * <pre>
 * jdbc:sqlserver://127.0.0.1:1433;encrypt=true;databaseName=master;integratedSecurity=true
 * </pre>
 * <p>
 * After:
 * <pre>
 * jdbc:sqlserver://127.0.0.1:1433;encrypt=true;databaseName=master;integratedSecurity=true;useDefaultJaasConfig=true
 * </pre>
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class AddMssqlKerberosJaasConfig extends Recipe {
    String displayName = "Add `useDefaultJaasConfig=true` to MSSQL Kerberos JDBC URLs";
    String description = "For MSSQL JDBC connections using Kerberos authentication " +
            "(`authenticationScheme=JavaKerberos` or `integratedSecurity=true`), adds `useDefaultJaasConfig=true` " +
            "to the connection string. This is required for compatibility with Keycloak 26.4+ which changes " +
            "JAAS configuration handling.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public Tree preVisit(Tree tree, ExecutionContext ctx) {
                // Stops descent below the root, because the scheduled visitor does the traversal
                // itself.
                stopAfterPreVisit();
                if (tree instanceof Yaml.Documents) {
                    doAfterVisit(new YamlIsoVisitor<ExecutionContext>() {
                        @Override
                        public Yaml.Mapping.Entry visitMappingEntry(Yaml.Mapping.Entry entry, ExecutionContext ctx) {
                            Yaml.Mapping.Entry e = super.visitMappingEntry(entry, ctx);
                            // Only scalar values are rewritten. Sequence and mapping values are
                            // returned as they are, though their nested entries are still visited
                            // by the super call.
                            if (!(e.getValue() instanceof Yaml.Scalar)) {
                                return e;
                            }
                            String value = ((Yaml.Scalar) e.getValue()).getValue();
                            if (isMssqlKerberosUrl(value) && !hasDefaultJaasConfig(value)) {
                                String updatedValue = addDefaultJaasConfig(value);
                                e = e.withValue(((Yaml.Scalar) e.getValue()).withValue(updatedValue));
                            }
                            return e;
                        }
                    });
                } else if (tree instanceof Properties.File) {
                    doAfterVisit(new PropertiesIsoVisitor<ExecutionContext>() {
                        @Override
                        public Properties.Entry visitEntry(Properties.Entry entry, ExecutionContext ctx) {
                            Properties.Entry e = super.visitEntry(entry, ctx);
                            String value = entry.getValue().getText();
                            // Same check-and-append as the YAML branch. A value that already holds
                            // the parameter is skipped, which keeps a rerun from adding it twice.
                            if (isMssqlKerberosUrl(value) && !hasDefaultJaasConfig(value)) {
                                String updatedValue = addDefaultJaasConfig(value);
                                e = e.withValue(e.getValue().withText(updatedValue));
                            }
                            return e;
                        }
                    });
                }
                return tree;
            }
        };
    }

    private static boolean isMssqlKerberosUrl(String connectionString) {
        if (!connectionString.startsWith("jdbc:sqlserver:")) {
            return false;
        }
        String lowerCase = connectionString.toLowerCase();
        return lowerCase.contains("authenticationscheme=javakerberos") ||
                lowerCase.contains("integratedsecurity=true");
    }

    private static boolean hasDefaultJaasConfig(String connectionString) {
        // Any value counts as present, so an explicit `useDefaultJaasConfig=false` is kept as
        // written.
        return connectionString.toLowerCase().contains("usedefaultjaasconfig=");
    }

    private static String addDefaultJaasConfig(String connectionString) {
        // Keeps the existing separator style. `...;integratedSecurity=true;` becomes
        // `...;integratedSecurity=true;useDefaultJaasConfig=true;`. Without the trailing
        // semicolon, a leading one is added instead.
        if (connectionString.endsWith(";")) {
            return connectionString + "useDefaultJaasConfig=true;";
        }
        return connectionString + ";useDefaultJaasConfig=true";
    }
}
