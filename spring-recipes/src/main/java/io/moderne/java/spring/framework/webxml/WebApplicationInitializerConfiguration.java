/*
 * Gathers the settings declared in web.xml documents into one mutable accumulator, along with the
 * source directory and Java package where generated code should be placed. scanWebXmlContent walks
 * the children of a web-app root and files each recognised element into the shared collections, so
 * repeated scans merge into the same state. maybeUpdateLocations narrows the target directory and
 * package, with each call, to what every contributing source file has in common. hasSomething and
 * the existing and safeToPrune flags report what was collected and how the source was classified.
 */
package io.moderne.java.spring.framework.webxml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.J;
import org.openrewrite.xml.tree.Xml;

@NoArgsConstructor
public class WebApplicationInitializerConfiguration {
    @Getter
    @Nullable Path targetDirectory;
    @Getter
    @Nullable String targetPackage;
    @Getter @Setter private boolean useJakartaEE;

    /**
     * Indicates that this configuration is safe to prune.
     */
    @Getter
    private boolean safeToPrune;

    /**
     * Set only by markAsExisting and never cleared afterwards.
     */
    @Getter
    private boolean existing;

    /**
     * A later context-param with the same name overwrites the earlier value.
     */
    final Map<String, String> contextParams = new HashMap<>();
    final Set<String> listenerClasses = new HashSet<>();
    /**
     * Servlet equality covers all four fields, so only fully identical declarations collapse; the
     * same name with a different class is kept twice.
     */
    final Set<Servlet> servlets = new HashSet<>();
    /**
     * Keyed by servlet name; patterns from several servlet-mapping elements are appended to one
     * list, and duplicates are kept.
     */
    final Map<String, List<String>> servletMappings = new HashMap<>();
    final Set<Servlet> filters = new HashSet<>();
    /**
     * Each FilterMapping carries either a servlet name or a URL pattern, with the other field
     * null.
     */
    final Map<String, List<FilterMapping>> filterMappings = new HashMap<>();
    final Set<EnvironmentParameter> envParams = new HashSet<>();
    @Getter
    private @Nullable String displayName;

    public void markAsExisting() {
        existing = true;
    }

    /**
     * Does nothing when sourcePath is null or has no parent. The first call seeds both targets,
     * and each later call narrows them. Example: parents com/a/x and com/a/y with packages com.a.x
     * and com.a.y leave com/a and com.a.
     */
    void maybeUpdateLocations(@Nullable Path sourcePath, J.@Nullable Package packageDecl) {
        if (sourcePath == null || sourcePath.getParent() == null) {
            return;
        }

        Path parent = sourcePath.getParent();
        String pkg = packageDecl != null ? packageDecl.getPackageName() : null;

        if (targetDirectory == null) {
            targetDirectory = parent;
            targetPackage = pkg;
        } else {
            targetDirectory = commonPath(targetDirectory, parent);
            // For package, we need to find common package prefix
            if (targetPackage != null && pkg != null) {
                String common = commonPackagePrefix(targetPackage, pkg);
                targetPackage = common.isEmpty() ? null : common;
            } else {
                // Once either package is missing, targetPackage becomes null and stays null for
                // all later calls, because this branch requires a non-null current package.
                targetPackage = null;
            }
        }
    }

    /**
     * Counts the leading name elements both paths share. When they share none, a is returned
     * unchanged. Path.subpath never includes a root, so for absolute inputs the result is
     * relative.
     */
    private static Path commonPath(Path a, Path b) {
        int minCount = Math.min(a.getNameCount(), b.getNameCount());
        int common = 0;
        for (int i = 0; i < minCount && a.getName(i).equals(b.getName(i)); i++) {
            common++;
        }
        return common > 0 ? a.subpath(0, common) : a;
    }

    /**
     * Compares whole dot-separated segments, so com.ab and com.a share only com, not the string
     * prefix com.a. Returns an empty string when the first segments differ, which the caller turns
     * into null.
     */
    private static String commonPackagePrefix(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        StringBuilder common = new StringBuilder();
        for (int i = 0; i < Math.min(partsA.length, partsB.length) && partsA[i].equals(partsB[i]); i++) {
            if (common.length() > 0) {
                common.append(".");
            }
            common.append(partsA[i]);
        }
        return common.toString();
    }

    void scanWebXmlContent(Xml.@Nullable Tag root) {
        // Roots other than web-app are ignored entirely, and child tags not matched by the switch
        // below are skipped.
        if (root == null || !"web-app".equals(root.getName())) {
            return;
        }

        for (Xml.Tag child : root.getChildren()) {
            switch (child.getName()) {
                case "context-param":
                    Optional<String> paramName = child.getChildValue("param-name");
                    Optional<String> paramValue = child.getChildValue("param-value");
                    if (paramName.isPresent() && paramValue.isPresent()) {
                        contextParams.put(paramName.get(), paramValue.get());
                    }
                    break;
                case "listener":
                    // Keeps every listener-class that has a value except ContextLoaderListener,
                    // which is filtered out.
                    List<String> classes = child.getChildren("listener-class")
                            .stream()
                            .map(Xml.Tag::getValue)
                            .filter(Optional::isPresent)
                            .map(Optional::get)
                            .filter(s -> !"org.springframework.web.context.ContextLoaderListener".equals(s))
                            .collect(Collectors.toList());
                    listenerClasses.addAll(classes);
                    break;
                case "servlet":
                    Optional<String> servletName = child.getChildValue("servlet-name");
                    Optional<String> servletClass = child.getChildValue("servlet-class");
                    // A servlet lacking either a name or a class is skipped; an init-param counts
                    // only when both its name and value are present.
                    if (servletName.isPresent() && servletClass.isPresent()) {
                        Map<String, String> initParams = new HashMap<>();
                        for (Xml.Tag initParam : child.getChildren("init-param")) {
                            Optional<String> initParamName = initParam.getChildValue("param-name");
                            Optional<String> initParamValue = initParam.getChildValue("param-value");
                            if (initParamName.isPresent() && initParamValue.isPresent()) {
                                initParams.put(initParamName.get(), initParamValue.get());
                            }
                        }
                        // A load-on-startup value that Integer.valueOf cannot parse throws
                        // NumberFormatException, which aborts the rest of the scan.
                        Integer loadOnStartup = child.getChildValue("load-on-startup")
                                .map(Integer::valueOf)
                                .orElse(null);
                        servlets.add(new Servlet(servletName.get(), servletClass.get(), loadOnStartup, initParams));
                    }
                    break;
                case "servlet-mapping":
                    // A mapping without a servlet-name is dropped. One with a name but no
                    // url-pattern still creates an empty list for that name.
                    child.getChildValue("servlet-name").ifPresent(name -> {
                        List<String> urlPatterns = child.getChildren("url-pattern")
                                .stream()
                                .map(Xml.Tag::getValue)
                                .filter(Optional::isPresent)
                                .map(Optional::get)
                                .collect(Collectors.toList());
                        servletMappings.computeIfAbsent(name, k -> new ArrayList<>()).addAll(urlPatterns);
                    });
                    break;
                case "filter":
                    Optional<String> filterName = child.getChildValue("filter-name");
                    Optional<String> filterClass = child.getChildValue("filter-class");
                    if (filterName.isPresent() && filterClass.isPresent()) {
                        Map<String, String> initParams = new HashMap<>();
                        for (Xml.Tag initParam : child.getChildren("init-param")) {
                            Optional<String> initParamName = initParam.getChildValue("param-name");
                            Optional<String> initParamValue = initParam.getChildValue("param-value");
                            if (initParamName.isPresent() && initParamValue.isPresent()) {
                                initParams.put(initParamName.get(), initParamValue.get());
                            }
                        }
                        // Filters reuse the Servlet type, with loadOnStartup always null.
                        filters.add(new Servlet(filterName.get(), filterClass.get(), null, initParams));
                    }
                    break;
                case "filter-mapping":
                    child.getChildValue("filter-name").ifPresent(name -> {
                        // Adds one mapping per servlet-name child first, then one per url-pattern
                        // child, so a filter-mapping naming servlet S and pattern /x yields [(S,
                        // null), (null, /x)].
                        for (Xml.Tag filterServletName : child.getChildren("servlet-name")) {
                            filterServletName.getValue().ifPresent(servlet -> filterMappings.computeIfAbsent(name, k -> new ArrayList<>())
                                    .add(new FilterMapping(servlet, null)));
                        }
                        for (Xml.Tag filterUrlPattern : child.getChildren("url-pattern")) {
                            filterUrlPattern.getValue().ifPresent(urlPattern -> filterMappings.computeIfAbsent(name, k -> new ArrayList<>())
                                    .add(new FilterMapping(null, urlPattern)));
                        }
                    });
                    break;
                case "display-name":
                    // The last display-name wins, and one without a value resets the field to
                    // null.
                    displayName = child.getValue().orElse(null);
                    break;
                case "env-entry":
                    Optional<String> envName = child.getChildValue("env-entry-name");
                    Optional<String> envType = child.getChildValue("env-entry-type");
                    if (envName.isPresent() && envType.isPresent()) {
                        // An env-entry-value is optional, so the stored value may be null, while
                        // name and type are both required.
                        String envValue = child.getChildValue("env-entry-value").orElse(null);
                        envParams.add(new EnvironmentParameter(envName.get(), envValue, envType.get()));
                    }
                    break;
            }
        }
    }

    /**
     * Context params, servlet mappings and filter mappings are not consulted, so a web.xml
     * containing only those reports false.
     */
    boolean hasSomething() {
        return !listenerClasses.isEmpty() ||
                !servlets.isEmpty() ||
                !filters.isEmpty() ||
                displayName != null ||
                !envParams.isEmpty();
    }

    /**
     * A one-way switch; nothing here clears safeToPrune again.
     */
    void markedAsSafeToPrune() {
        this.safeToPrune = true;
    }

    /**
     * Equality and hashing include the initParams map, so two declarations differing only in an
     * init-param are distinct set members.
     */
    @EqualsAndHashCode
    @RequiredArgsConstructor
    static class Servlet {
        final String name;
        final String className;
        final @Nullable Integer loadOnStartup;
        final Map<String, String> initParams;
    }

    @EqualsAndHashCode
    @RequiredArgsConstructor
    static class EnvironmentParameter {
        /**
         * Both name and type are required at scan time; value stays null when no env-entry-value
         * is present.
         */
        final String name;
        final @Nullable String value;
        final String type;
    }

    @EqualsAndHashCode
    @RequiredArgsConstructor
    static class FilterMapping {
        /**
         * Filled by scanWebXmlContent with exactly one of these two fields non-null.
         */
        final @Nullable String servletName;
        final @Nullable String urlPattern;
    }
}
