/*
 * Migrates XML bean definitions found by the Spring bean matcher into @Bean methods of a
 * BeansConfiguration class, one per Java project. The scanner fills a per-project
 * BeansConfigurationContent. From main-source Java files it narrows the target directory and
 * package and notes an existing @Configuration class named BeansConfiguration; from bean tags it
 * collects supported definitions. generate then creates an empty configuration class for each
 * project that has beans but no such class, and sets that project's prune flag. The visitor
 * finally adds the bean methods to BeansConfiguration classes and removes the migrated tags from
 * beans.xml, handing the result to DeleteXmlWithEmptyRoot.
 */
package io.moderne.java.spring.framework.beansxml;

import io.moderne.java.spring.framework.DeleteXmlWithEmptyRoot;
import io.moderne.java.spring.framework.beansxml.BeansConfigurationContent.BeanDefinition;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.FindSourceFiles;
import org.openrewrite.Preconditions;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.format.AutoFormat;
import org.openrewrite.java.marker.JavaProject;
import org.openrewrite.java.search.FindAnnotations;
import org.openrewrite.java.search.HasSourceSet;
import org.openrewrite.java.service.AnnotationService;
import org.openrewrite.java.spring.trait.SpringBean;
import org.openrewrite.java.tree.J;
import org.openrewrite.staticanalysis.InlineVariable;
import org.openrewrite.tree.ParseError;
import org.openrewrite.xml.RemoveXmlTag;
import org.openrewrite.xml.tree.Xml;

@Value
public class BeansXmlToConfiguration extends ScanningRecipe<Map<JavaProject, BeansConfigurationContent>> {
    /**
     * Only beans.xml under main resources META-INF is pruned; bean tags collected from other XML
     * files are never removed by this recipe.
     */
    private static final String BEANS_XML_GLOB = "**/src/main/resources/META-INF/beans.xml";

    private static final String CONFIGURATION_ANNOTATION = "org.springframework.context.annotation.Configuration";
    private static final String BEAN_ANNOTATION = "org.springframework.context.annotation.Bean";

    /**
     * Used when no main-source Java file supplied a directory; the package is then also null, so
     * the class lands at src/main/java/BeansConfiguration.java in the default package.
     */
    private static final Path FALLBACK_DIRECTORY = Paths.get("src", "main", "java");

    String displayName = "Migrate `beans.xml` to Spring Framework configuration class";

    String description = "Converts Java/Jakarta EE `beans.xml` configuration files to Spring Framework `@Configuration` classes.";

    /**
     * Holds one entry per JavaProject marker, created lazily by the scanner.
     */
    @Override
    public Map<JavaProject, BeansConfigurationContent> getInitialValue(ExecutionContext ctx) {
        return new HashMap<>();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Map<JavaProject, BeansConfigurationContent> acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (tree == null) {
                    return tree;
                }
                Optional<JavaProject> maybeJavaProject = tree.getMarkers().findFirst(JavaProject.class);
                if (!maybeJavaProject.isPresent()) {
                    return tree;
                }
                // The Java pass is limited to the main source set, so test sources neither shift
                // the target location nor count as an existing configuration.
                Preconditions.check(new HasSourceSet("main").getVisitor(), new JavaIsoVisitor<ExecutionContext>() {
                    final AnnotationMatcher configuration = new AnnotationMatcher("@" + CONFIGURATION_ANNOTATION);

                    @Override
                    public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {
                        J.CompilationUnit unit = super.visitCompilationUnit(cu, ctx);
                        // Every main compilation unit narrows the location, including units
                        // without classes, and the entry is created here even if the project turns
                        // out to have no beans.
                        acc.computeIfAbsent(maybeJavaProject.get(), project -> new BeansConfigurationContent())
                                .maybeUpdateLocations(unit.getSourcePath(), unit.getPackageDeclaration());
                        return unit;
                    }

                    @Override
                    public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                        boolean namedBeansConfiguration = "BeansConfiguration".equals(classDecl.getSimpleName());
                        boolean hasConfigurationAnnotation = service(AnnotationService.class).matches(getCursor(), configuration);
                        // Both the exact simple name and the annotation are required. A
                        // @Configuration class with another name, or a BeansConfiguration without
                        // the annotation, does not stop generation.
                        if (namedBeansConfiguration && hasConfigurationAnnotation) {
                            acc.computeIfAbsent(maybeJavaProject.get(), project -> new BeansConfigurationContent())
                                    .configurationIsPresent();
                        }
                        return classDecl;
                    }
                }).visitNonNull(tree, ctx);

                // Bean tags are collected from any file of the project that the matcher
                // recognises, independent of the source-set check above. Unsupported tags, and
                // tags without an id or class, are skipped.
                new SpringBean.Matcher().asVisitor(
                        input -> {
                            SpringBean bean = (SpringBean) input;
                            bean.getXmlBeanConfiguration().ifPresent(tag -> {
                                if (!isBeanSupported(tag)) {
                                    return;
                                }
                                BeanDefinition beanDef = BeanDefinition.fromTag(tag);
                                if (beanDef != null) {
                                    acc.computeIfAbsent(maybeJavaProject.get(),
                                                    project -> new BeansConfigurationContent())
                                            .addBeanDefinition(beanDef);
                                }
                            });
                            return bean.getTree();
                        }).visit(tree, ctx);

                return tree;
            }

            private boolean isBeanSupported(Xml.Tag beanTag) {
                // Check for unsupported bean attributes
                if (XMLHelper.getAttributeValue(beanTag, "abstract") != null ||
                        XMLHelper.getAttributeValue(beanTag, "parent") != null ||
                        XMLHelper.getAttributeValue(beanTag, "factory-method") != null ||
                        XMLHelper.getAttributeValue(beanTag, "factory-bean") != null ||
                        XMLHelper.getAttributeValue(beanTag, "scope") != null ||
                        XMLHelper.getAttributeValue(beanTag, "lazy-init") != null ||
                        XMLHelper.getAttributeValue(beanTag, "autowire") != null ||
                        XMLHelper.getAttributeValue(beanTag, "primary") != null) {
                    return false;
                }

                // Check for unsupported elements
                for (Xml.Tag child : beanTag.getChildren()) {
                    if ("qualifier".equals(child.getName()) ||
                            "lookup-method".equals(child.getName()) ||
                            "replaced-method".equals(child.getName())) {
                        return false;
                    }

                    // Check for collection properties in property elements
                    if ("property".equals(child.getName())) {
                        if (XMLHelper.getAttributeValue(child, "value") == null &&
                                XMLHelper.getAttributeValue(child, "ref") == null &&
                                !child.getChildren().isEmpty()) {
                            // Property with nested elements (could be list, set, map, etc.)
                            return false;
                        }
                    }
                }
                return true;
            }
        };
    }

    @Override
    public Collection<? extends SourceFile> generate(Map<JavaProject, BeansConfigurationContent> acc, ExecutionContext ctx) {
        // One parser with the spring-context-6 classpath resource is reused across projects, and
        // reset after each parse clears what the previous project parsed.
        JavaParser parser = JavaParser.fromJavaVersion().classpathFromResources(ctx, "spring-context-6").build();
        List<SourceFile> configurations = new ArrayList<>(acc.size());
        for (Map.Entry<JavaProject, BeansConfigurationContent> projectAndConfig : acc.entrySet()) {
            BeansConfigurationContent config = projectAndConfig.getValue();
            // Projects that already have a configuration class, or have no beans, get no new file
            // and keep their prune flag unset, so their XML is left untouched.
            if (!config.shouldGenerateNewConfiguration()) {
                continue;
            }
            // Example: units in src/main/java/com/acme/a and src/main/java/com/acme/b put the file
            // at src/main/java/com/acme/BeansConfiguration.java with package com.acme.
            Path sourcePath = (config.getTargetDirectory() == null ? FALLBACK_DIRECTORY : config.getTargetDirectory())
                    .resolve("BeansConfiguration.java");
            String targetPackageDcl = config.getTargetPackage() == null ? "" : "package " + config.getTargetPackage() + "; ";
            // The class body is left empty because the visitor adds the bean methods later. Parse
            // errors are dropped, and the result is moved to the target path, formatted and tagged
            // with the project's marker so that the visitor's lookup finds this project's entry.
            parser.parse(targetPackageDcl +
                            "import " + BEAN_ANNOTATION + ";\n" +
                            "import " + CONFIGURATION_ANNOTATION + ";\n" +
                            "@Configuration class BeansConfiguration { }"
            )
                    .filter(s -> !(s instanceof ParseError))
                    .<SourceFile>map(sf -> sf.withSourcePath(sourcePath))
                    .map(sf -> (SourceFile) Objects.requireNonNull(new AutoFormat(null).getVisitor().visit(sf, ctx)))
                    .map(sf -> (SourceFile) sf.withMarkers(sf.getMarkers().add(projectAndConfig.getKey())))
                    .findFirst()
                    .ifPresent(sourceFile -> {
                        // Pruning is enabled only once the replacement class exists, so beans are
                        // never removed from XML without a class to receive them.
                        config.markedAsSafeToPrune();
                        configurations.add(sourceFile);
                    });
            parser.reset();
        }
        return configurations;
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Map<JavaProject, BeansConfigurationContent> acc) {
        // The precondition admits two kinds of file: sources named BeansConfiguration.java that
        // carry @Configuration, and beans.xml files matched by the glob.
        return Preconditions.check(
                Preconditions.or(
                        // Pick up @Configuration annotated classes
                        Preconditions.and(
                                new FindAnnotations("@" + CONFIGURATION_ANNOTATION, null).getVisitor(),
                                new FindSourceFiles("**/BeansConfiguration.java").getVisitor()
                        ),
                        // Pick up XML files
                        new FindSourceFiles(BEANS_XML_GLOB).getVisitor()
                ),
                new TreeVisitor<Tree, ExecutionContext>() {
                    @Override
                    public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx, Cursor parent) {
                        if (tree == null) {
                            return tree;
                        }

                        // Files are paired with their project's entry through the JavaProject
                        // marker, and files of projects the scanner never recorded are left alone.
                        BeansConfigurationContent beansConfig = tree.getMarkers().findFirst(JavaProject.class)
                                .map(acc::get)
                                .orElse(null);

                        if (beansConfig == null) {
                            return tree;
                        }

                        // The XPath matches every collected id at once; for example ids a and b
                        // give /beans/bean[@id='a' or @id='b']. It is never empty here, because
                        // the prune flag is set only when beans were collected.
                        if (tree instanceof Xml && beansConfig.isSafeToPrune()) {
                            // Delete the defined beans from the `beans.xml`
                            String beanDefinitionXPath = beansConfig.getXmlBeanDefinitions().stream()
                                    .map(bd -> String.format("@id='%s'", bd.id))
                                    .collect(Collectors.joining(" or ", "/beans/bean[", "]"));
                            Tree t = new RemoveXmlTag(beanDefinitionXPath,
                                    BEANS_XML_GLOB).getVisitor().visit(tree, ctx);

                            // Delete `beans.xml` when empty
                            return new DeleteXmlWithEmptyRoot(BEANS_XML_GLOB).visit(t, ctx);
                        }

                        // Each top-level class declaration in a matched file receives the bean
                        // methods; nested classes are not descended into, since super is not
                        // called.
                        if (tree instanceof J.CompilationUnit) {
                            return new JavaIsoVisitor<ExecutionContext>() {
                                // Names of beans the Spring bean matcher already finds under this
                                // class are skipped, so an existing bean with an XML id's name is
                                // not added a second time.
                                @Override
                                public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration cd, ExecutionContext ctx) {
                                    // Only consider bean definitions that are not already defined
                                    Set<String> definedBeans = new SpringBean.Matcher()
                                            .lower(getCursor())
                                            .map(SpringBean::getName)
                                            .filter(Objects::nonNull)
                                            .collect(Collectors.toSet());

                                    // Collect the stub sources of all bean classes into a new list
                                    List<String> allDependsOn = beansConfig.getXmlBeanDefinitions().stream()
                                                    .map(BeanDefinition::dependsOn)
                                                    .distinct()
                                            .collect(Collectors.toList());

                                    // Create a class with all @Bean methods to resolve arguments to other bean definitions
                                    StringBuilder contextClass = new StringBuilder("class __${} {");
                                    // The helper class declares one null-returning method per
                                    // bean, with the generated name and simple type, so ref calls
                                    // such as dataSource() in a snippet resolve while the template
                                    // is type-checked.
                                    for (BeanDefinition bd : beansConfig.getXmlBeanDefinitions()) {
                                        contextClass.append(String.format("%s %s() { return null; }",
                                                bd.getSimpleClassName(), bd.getMethodName()));
                                    }
                                    contextClass.append("}");
                                    allDependsOn.add(contextClass.toString());

                                    // Each snippet is compiled against the stubs and the helper
                                    // class and then appended after the last statement of the
                                    // body. updateCursor rebinds the cursor to the changed
                                    // declaration before each application.
                                    for (BeanDefinition beanConfig : beansConfig.getXmlBeanDefinitions()) {
                                        if (definedBeans.contains(beanConfig.id)) {
                                            continue;
                                        }
                                        cd = JavaTemplate.builder(beanConfig.getBeanMethodSnippet())
                                                .javaParser(JavaParser.fromJavaVersion()
                                                        .classpathFromResources(ctx, "spring-context-6")
                                                        .dependsOn(allDependsOn.toArray(new String[0]))
                                                        )
                                                .imports(BEAN_ANNOTATION, beanConfig.className)
                                                .contextSensitive()
                                                .build()
                                                .apply(
                                                        updateCursor(cd),
                                                        cd.getBody().getCoordinates().lastStatement()
                                                );
                                        // Requests the bean class import, which is added only if
                                        // the new code needs it.
                                        maybeAddImport(beanConfig.className);
                                    }
                                    // InlineVariable runs after this visit and collapses the bean
                                    // local where it is returned straight away, as in methods with
                                    // no setters.
                                    doAfterVisit(new InlineVariable().getVisitor());
                                    return cd;
                                }
                            }.visit(tree, ctx);
                        }
                        return tree;
                    }
                });
    }
}
