package io.moderne.java.spring.framework.webxml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.J;

/**
 * Collects where a landing-page controller should go and which paths it serves. Each location kind
 * keeps a directory and a package. The getters prefer controller, then application, then fallback.
 */
@NoArgsConstructor
public class LandingPageConfiguration {
    /**
     * Directory where an existing @Controller was found.
     */
    @Getter
    @Nullable Path controllerDirectory;

    /**
     * Package of the existing @Controller.
     */
    @Getter
    @Nullable String controllerPackage;

    /**
     * Directory where the @SpringBootApplication class was found (fallback).
     */
    @Getter
    @Nullable Path applicationDirectory;

    /**
     * Package of the @SpringBootApplication class.
     */
    @Getter
    @Nullable String applicationPackage;

    /**
     * Fallback directory for generating the controller when no @Controller or @SpringBootApplication is found.
     */
    @Nullable Path fallbackDirectory;

    /**
     * Fallback package for generating the controller when no @Controller or @SpringBootApplication is found.
     */
    @Nullable String fallbackPackage;

    /**
     * Tracks whether a controller already exists that maps to "/".
     */
    @Getter
    private boolean existingRootMapping;

    /**
     * Welcome files found in <welcome-file-list>.
     */
    @Getter
    final List<String> welcomeFiles = new ArrayList<>();

    /**
     * Context roots found in jboss-web.xml's <context-root>.
     */
    @Getter
    final Set<String> contextRoots = new HashSet<>();

    void markAsExistingRootMapping() {
        this.existingRootMapping = true;
    }

    /**
     * The first call with a non-null path wins and later calls are ignored. A null package
     * declaration still records the directory and leaves the package null.
     */
    void setControllerLocation(@Nullable Path sourcePath, J.@Nullable Package packageName) {
        if (controllerDirectory == null && sourcePath != null) {
            this.controllerDirectory = sourcePath.getParent();
            this.controllerPackage = packageName != null ? packageName.getPackageName() : null;
        }
    }

    /**
     * Same first-wins rule as setControllerLocation, for the application class.
     */
    void setApplicationLocation(@Nullable Path sourcePath, J.@Nullable Package packageName) {
        if (applicationDirectory == null && sourcePath != null) {
            this.applicationDirectory = sourcePath.getParent();
            this.applicationPackage = packageName != null ? packageName.getPackageName() : null;
        }
    }

    void maybeUpdateFallbackLocation(@Nullable Path sourcePath, J.@Nullable Package packageName) {
        // Keeps the shallowest directory seen. A file's parent has getNameCount() - 1 names:
        // src/main/java/a/B.java gives 4, which replaces a fallback of 5 or more names. A null
        // path only fills an empty fallback, and the fallback stays null.
        if (fallbackDirectory == null || (sourcePath != null && sourcePath.getNameCount() - 1 < fallbackDirectory.getNameCount())) {
            this.fallbackDirectory = sourcePath != null ? sourcePath.getParent() : null;
            this.fallbackPackage = packageName != null ? packageName.getPackageName() : null;
        }
    }

    @Nullable Path getTargetDirectory() {
        if (controllerDirectory != null) {
            return controllerDirectory;
        }
        if (applicationDirectory != null) {
            return applicationDirectory;
        }
        return fallbackDirectory;
    }

    /**
     * Picked independently of getTargetDirectory. A controller without a package declaration
     * yields its own directory but the application or fallback package.
     */
    @Nullable String getTargetPackage() {
        if (controllerPackage != null) {
            return controllerPackage;
        }
        if (applicationPackage != null) {
            return applicationPackage;
        }
        return fallbackPackage;
    }

    void addWelcomeFile(String welcomeFile) {
        // Keeps first-seen order without duplicates, because only the first entry becomes the view
        // name.
        if (!welcomeFiles.contains(welcomeFile)) {
            welcomeFiles.add(welcomeFile);
        }
    }

    void addContextRoot(String contextRoot) {
        contextRoots.add(contextRoot);
    }

    boolean hasWelcomeConfiguration() {
        return !welcomeFiles.isEmpty() || !contextRoots.isEmpty();
    }

    /**
     * Get the view name from the first welcome file.
     * For example, "index.jsp" becomes "index", "index.html" becomes "index".
     *
     * @return The view name without extension, or null if no welcome files.
     */
    @Nullable String getFirstWelcomeViewName() {
        if (welcomeFiles.isEmpty()) {
            return null;
        }
        String welcomeFile = welcomeFiles.get(0);
        // Remove the file extension
        int dotIndex = welcomeFile.lastIndexOf('.');
        // Requiring dotIndex > 0 keeps a name like ".jsp" whole. "a.b.jsp" becomes "a.b".
        if (dotIndex > 0) {
            return welcomeFile.substring(0, dotIndex);
        }
        return welcomeFile;
    }

    /**
     * Build the @RequestMapping paths string.
     * Always includes "/" and any context roots from jboss-web.xml.
     *
     * @return A formatted string like "\"/\"" or "\"/\", \"/myapp\"" for inclusion in annotations.
     */
    String getRequestMappingPaths() {
        StringBuilder paths = new StringBuilder("\"/\"");
        // Context roots come from a HashSet, so the order of the extra paths is not fixed. "myapp"
        // becomes "/myapp".
        for (String contextRoot : contextRoots) {
            // Normalize the context root path
            String normalizedRoot = contextRoot.startsWith("/") ? contextRoot : "/" + contextRoot;
            // "/" is already included
            if (!"/".equals(normalizedRoot)) {
                paths.append(", \"").append(normalizedRoot).append("\"");
            }
        }
        return paths.toString();
    }
}
