/*
 * Stand-in for the desktop analytics platform's class of the same name (org.knime.core.util.EclipseUtil):
 * only the members this project calls. The class scan walks the class path entries (folders and jars) that the
 * given class loader or the JVM's class path names.
 */
package org.knime.core.util;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Utility functions around the class path.
 */
public final class EclipseUtil {

    private EclipseUtil() {
    }

    /**
     * Filter for classes found by {@link EclipseUtil#findClasses(ClassFilter, ClassLoader)}.
     */
    public interface ClassFilter {
        /**
         * @param clazz a class
         * @return <code>true</code> if the class is accepted
         */
        boolean accept(Class<?> clazz);
    }

    /**
     * Accepts classes that carry a given annotation.
     */
    public static class AnnotationClassFilter implements ClassFilter {
        private final Class<? extends Annotation> m_annotation;

        /**
         * @param annotation the annotation the classes must carry
         */
        public AnnotationClassFilter(final Class<? extends Annotation> annotation) {
            m_annotation = annotation;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean accept(final Class<?> clazz) {
            return clazz.isAnnotationPresent(m_annotation);
        }
    }

    /**
     * Finds all classes on the class path of the given loader that the filter accepts.
     *
     * @param filter the filter
     * @param loader the class loader to search and load with
     * @return the accepted classes
     * @throws IOException if a class path entry cannot be read
     */
    public static Collection<Class<?>> findClasses(final ClassFilter filter, final ClassLoader loader)
        throws IOException {
        Set<Path> roots = new LinkedHashSet<>();
        if (loader instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader)loader).getURLs()) {
                try {
                    roots.add(Path.of(url.toURI()));
                } catch (URISyntaxException | IllegalArgumentException ex) { // NOSONAR not a file entry
                }
            }
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                roots.add(Path.of(entry));
            }
        }
        List<String> names = new ArrayList<>();
        for (Path root : roots) {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(p -> p.toString().endsWith(".class"))
                        .forEach(p -> names.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
                }
            } else if (Files.isRegularFile(root)) {
                try (JarFile jar = new JarFile(root.toFile())) {
                    jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).forEach(names::add);
                }
            }
        }
        List<Class<?>> result = new ArrayList<>();
        for (String name : names) {
            String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
            try {
                Class<?> clazz = Class.forName(className, false, loader);
                if (filter.accept(clazz)) {
                    result.add(clazz);
                }
            } catch (ClassNotFoundException | LinkageError ex) { // NOSONAR classes that cannot load are skipped
            }
        }
        return result;
    }
}
