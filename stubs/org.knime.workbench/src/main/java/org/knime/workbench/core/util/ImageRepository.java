/*
 * Stand-in for the desktop analytics platform's class of the same name (org.knime.workbench.core.util.ImageRepository):
 * only the members the repository view calls; its icons are blank placeholders in this bundle.
 */
package org.knime.workbench.core.util;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * The workbench's shared images.
 */
public final class ImageRepository {

    /** The shared images, each an icon of this bundle. */
    public enum SharedImages {
        /** collapses a whole tree */
        CollapseAll("icons/collapseall.png"),
        /** executes a workflow */
        Execute("icons/execute.png");

        private final String m_path;

        SharedImages(final String path) {
            m_path = path;
        }
    }

    private static final Map<SharedImages, Image> IMAGES = new EnumMap<>(SharedImages.class);

    private ImageRepository() {
    }

    /**
     * @param image a shared image
     * @return its descriptor
     */
    public static ImageDescriptor getImageDescriptor(final SharedImages image) {
        return ImageDescriptor.createFromURL(ImageRepository.class.getResource("/" + image.m_path));
    }

    /**
     * @param image a shared image
     * @return the image, created once and shared; callers must not dispose it
     */
    public static synchronized Image getImage(final SharedImages image) {
        return IMAGES.computeIfAbsent(image, i -> getImageDescriptor(i).createImage());
    }
}
