/*
 * Collects, for one project, what is needed to emit a Spring configuration class from XML bean
 * definitions: a source directory and package narrowed across every scanned compilation unit,
 * flags for whether such a class already exists and whether the XML may be pruned, and the parsed
 * bean list. maybeUpdateLocations is fed each source file in turn, so the target location shrinks
 * to the longest common prefix seen so far. BeanDefinition turns a bean tag into data via fromTag
 * and then renders it two ways. dependsOn yields compilable stub source for the bean's class.
 * getBeanMethodSnippet yields a @Bean factory method whose references to other beans call their
 * generated method names.
 */
package io.moderne.java.spring.framework.beansxml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.xml.tree.Xml;

public class BeansConfigurationContent {
    /**
     * Null until the first source file with a parent directory is seen; after that it holds the
     * common directory prefix of all such files.
     */
    @Getter
    @Nullable
    private Path targetDirectory;

    /**
     * Null when any contributing file lacked a package declaration, or when the packages share no
     * leading segment.
     */
    @Getter
    @Nullable
    private String targetPackage;

    /**
     * Set once a matching configuration class is found, which then suppresses generation of a new
     * one.
     */
    private boolean configurationPresent;

    /**
     * Set only after a new configuration source has been produced; it gates removal of bean tags
     * from the XML.
     */
    @Getter
    private boolean safeToPrune;

    @Getter
    private final List<BeanDefinition> xmlBeanDefinitions = new ArrayList<>();

    /**
     * Files with no path or no parent directory are ignored entirely, so they neither seed nor
     * narrow the location. The first usable file seeds both values and each later one narrows
     * them. Once targetPackage is null it stays null, because the narrowing branch needs both
     * packages to be non-null.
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
            // Try to find common prefix
            targetDirectory = commonPath(targetDirectory, parent);
            if (targetPackage != null && pkg != null) {
                // Find common package prefix
                String common = commonPackagePrefix(targetPackage, pkg);
                // Example: com.acme.a and com.acme.b give com.acme, while org.x and com.y share
                // nothing and leave no package.
                targetPackage = common.isEmpty() ? null : common;
            } else {
                targetPackage = null;
            }
        }
    }

    /**
     * Counts the leading name elements that are equal in both paths and returns that subpath of a.
     * Example: src/main/java/com/acme/a and src/main/java/com/acme/b yield src/main/java/com/acme.
     * With no shared first element, a is returned unchanged rather than an empty path.
     */
    private static Path commonPath(Path a, Path b) {
        int minCount = Math.min(a.getNameCount(), b.getNameCount());
        int common = 0;
        for (int i = 0; i < minCount; i++) {
            if (a.getName(i).equals(b.getName(i))) {
                common++;
            } else {
                break;
            }
        }
        return common > 0 ? a.subpath(0, common) : a;
    }

    /**
     * Compares dot-separated segments from the left, stops at the first mismatch and rejoins the
     * matched ones with dots; an empty result means not even the first segment matched.
     */
    private static String commonPackagePrefix(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        StringBuilder common = new StringBuilder();
        for (int i = 0; i < Math.min(partsA.length, partsB.length); i++) {
            if (partsA[i].equals(partsB[i])) {
                if (common.length() > 0) {
                    common.append(".");
                }
                common.append(partsA[i]);
            } else {
                break;
            }
        }
        return common.toString();
    }

    void markedAsSafeToPrune() {
        safeToPrune = true;
    }

    void configurationIsPresent() {
        configurationPresent = true;
    }

    /**
     * A new class is wanted only when none exists and at least one supported bean was collected,
     * so projects without beans produce nothing.
     */
    boolean shouldGenerateNewConfiguration() {
        return !configurationPresent && !xmlBeanDefinitions.isEmpty();
    }

    void addBeanDefinition(BeanDefinition beanDefinition) {
        xmlBeanDefinitions.add(beanDefinition);
    }

    /**
     * id is the XML bean id and className its fully qualified class. properties and
     * constructorArgs are filled by fromTag after construction, and constructorArgs holds
     * ready-to-emit Java expressions rather than raw XML values.
     */
    @RequiredArgsConstructor
    static class BeanDefinition {
        final String id;
        final String className;
        final List<PropertyDefinition> properties = new ArrayList<>();
        final List<String> constructorArgs = new ArrayList<>();

        /**
         * Returns null when the tag lacks an id or a class attribute. Child tags other than
         * property and constructor-arg are skipped. A property keeps both its raw value and its
         * ref for later rendering, and a property without a name is dropped.
         */
        static @Nullable BeanDefinition fromTag(Xml.Tag tag) {
            String id = XMLHelper.getAttributeValue(tag, "id");
            String className = XMLHelper.getAttributeValue(tag, "class");

            if (id == null || className == null) {
                return null;
            }

            BeanDefinition bean = new BeanDefinition(id, className);

            for (Xml.Tag beanChild : tag.getChildren()) {
                if ("property".equals(beanChild.getName())) {
                    String name = XMLHelper.getAttributeValue(beanChild, "name");
                    if (name == null) {
                        continue;
                    }
                    String value = XMLHelper.getAttributeValue(beanChild, "value");
                    String ref = XMLHelper.getAttributeValue(beanChild, "ref");
                    bean.properties.add(new PropertyDefinition(name, value, ref));
                } else if ("constructor-arg".equals(beanChild.getName())) {
                    String value = XMLHelper.getAttributeValue(beanChild, "value");
                    // A value attribute takes precedence over ref, and a constructor-arg with
                    // neither is dropped.
                    if (value != null) {
                        bean.constructorArgs.add(bean.formatValue(value));
                        continue;
                    }
                    String ref = XMLHelper.getAttributeValue(beanChild, "ref");
                    if (ref == null) {
                        continue;
                    }
                    // A ref becomes a call to the referenced bean's generated method. The
                    // temporary BeanDefinition exists only to reuse getMethodName on the ref, so
                    // ref data-source becomes dataSource().
                    bean.constructorArgs.add(new BeanDefinition(ref, className).getMethodName() + "()");
                }
            }

            return bean;
        }

        /**
         * Produces stub Java source for the bean class so that templates can type-check against
         * it. It declares a constructor with one Object parameter per constructor arg and an
         * Object setter per property, so any argument expression compiles. Example: simple name
         * Outer$Inner in package com.acme, with one arg and property name, gives package com.acme;
         * public class Outer {public class Inner {public Inner(Object arg0) {}public void
         * setName(Object name) {}}}.
         */
        String dependsOn() {
            JavaType.ShallowClass shallowClass = JavaType.ShallowClass.build(className);
            String packageName = shallowClass.getPackageName();
            String simpleClassName = shallowClass.getClassName();

            // Build the class body with constructor and properties
            StringBuilder body = new StringBuilder();

            if (!constructorArgs.isEmpty()) {
                // Extract inner class name if needed
                String innerClassName = simpleClassName;
                // For a nested name only the last $-segment names the constructor, since the
                // constructor sits in the innermost class.
                if (simpleClassName.contains("$")) {
                    innerClassName = simpleClassName.substring(simpleClassName.lastIndexOf('$') + 1);
                }
                StringJoiner paramsJoiner = new StringJoiner(", ");
                for (int i = 0; i < constructorArgs.size(); i++) {
                    paramsJoiner.add("Object arg" + i);
                }
                body.append(String.format("public %s(%s) {}", innerClassName, paramsJoiner));
            }

            for (PropertyDefinition prop : properties) {
                body.append(String.format("public void set%s(Object %s) {}",
                        org.openrewrite.internal.StringUtils.capitalize(prop.name),
                        prop.name));
            }

            String classDeclaration;
            // Nested names are rebuilt as one class per $-segment, opened in order and closed
            // after the body, so the stub compiles as a real inner class.
            if (simpleClassName.contains("$")) {
                // Handle inner class - need to nest class declarations
                String[] parts = simpleClassName.split("\\$");
                StringBuilder sb = new StringBuilder();

                // Open nested class declarations for all but the last part
                for (int i = 0; i < parts.length - 1; i++) {
                    sb.append(String.format("public class %s {", parts[i]));
                }

                // Add the final class with its body
                sb.append(String.format("public class %s {%s}", parts[parts.length - 1], body));

                // Close all the nested class declarations
                for (int i = 0; i < parts.length - 1; i++) {
                    sb.append("}");
                }

                classDeclaration = sb.toString();
            } else {
                // Simple class - no nesting needed
                classDeclaration = String.format("public class %s {%s}", simpleClassName, body);
            }

            // Wrap in package declaration if there is a package
            // No package for default package classes
            return !packageName.isEmpty() ? String.format("package %s; %s", packageName, classDeclaration) : classDeclaration;
        }

        String getBeanMethodSnippet() {
            StringBuilder sb = new StringBuilder();
            String simpleClassName = getSimpleClassName();
            String methodName = getMethodName();

            // Use @Bean(beanName) if the original XML bean id differs from the generated method name
            String beanAnnotation = needsExplicitBeanName() ? 
                    String.format("@Bean(\"%s\")", id) : 
                    "@Bean";
            
            sb.append(String.format("%s %s %s() {\n", beanAnnotation, simpleClassName, methodName));

            if (!constructorArgs.isEmpty()) {
                // Use constructor with arguments
                StringJoiner argsJoiner = new StringJoiner(", ");
                for (String arg : constructorArgs) {
                    argsJoiner.add(arg);
                }
                sb.append(String.format("%s bean = new %s(%s);\n", simpleClassName, simpleClassName, argsJoiner));
            } else {
                // Use no-arg constructor
                sb.append(String.format("%s bean = new %s();\n", simpleClassName, simpleClassName));
            }
            // Then the property setters
            for (PropertyDefinition prop : properties) {
                if (prop.value == null && prop.ref == null) {
                    sb.append(String.format("// TODO: Property '%s' requires manual configuration\n", prop.name));
                    continue;
                }

                // Handle property references (ref) vs values
                String valueExpr = prop.ref != null ? new BeanDefinition(prop.ref, className).getMethodName() + "()" : formatValue(prop.value);
                sb.append(String.format("bean.set%s(%s);\n",
                        org.openrewrite.internal.StringUtils.capitalize(prop.name),
                        valueExpr));
            }
            sb.append("return bean;\n}\n");

            return sb.toString();
        }

        /**
         * Builds a camel-case Java identifier from the id. Characters that cannot appear in an
         * identifier are dropped and make the next kept character upper case, except before the
         * first kept one. Examples: my-bean.id gives myBeanId, 1abc gives _1abc, and an id with no
         * usable characters gives bean.
         */
        String getMethodName() {
            if (id == null || id.isEmpty()) {
                return "bean";
            }
            StringBuilder sb = new StringBuilder();
            boolean capitalizeNext = false;
            for (int i = 0; i < id.length(); i++) {
                char c = id.charAt(i);
                if (Character.isJavaIdentifierPart(c)) {
                    if (sb.length() == 0 && !Character.isJavaIdentifierStart(c)) {
                        sb.append('_');
                    }
                    sb.append(capitalizeNext ? Character.toUpperCase(c) : c);
                    capitalizeNext = false;
                } else {
                    capitalizeNext = sb.length() > 0;
                }
            }
            return sb.length() == 0 ? "bean" : sb.toString();
        }

        /**
         * True when sanitizing changed the id, so that the original id survives as the explicit
         * bean name; id beanA needs none, while id bean-a does.
         */
        private boolean needsExplicitBeanName() {
            return !id.equals(getMethodName());
        }

        String getSimpleClassName() {
            return JavaType.ShallowClass.build(className).getClassName();
        }

        /**
         * Digit-only numbers and the words true and false are emitted bare. Everything else,
         * including placeholders starting with ${, becomes a Java string literal with backslashes
         * and quotes escaped. Example: 42 stays 42, and hello becomes "hello".
         */
        private String formatValue(String value) {
            String literal = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            if (value.startsWith("${")) {
                return literal;
            }
            return value.matches("\\d+") || "true".equals(value) || "false".equals(value) ?
                    value : literal;
        }
    }

    /**
     * Holds a property tag's name plus its value and ref attributes, either of which may be
     * absent.
     */
    @Getter
    @AllArgsConstructor
    static class PropertyDefinition {
        String name;
        @Nullable
        String value;
        @Nullable
        String ref;
    }

}
