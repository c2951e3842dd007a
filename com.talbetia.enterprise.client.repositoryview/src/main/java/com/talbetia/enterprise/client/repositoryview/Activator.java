package com.talbetia.enterprise.client.repositoryview;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.knime.core.node.NodeLogger;
import org.osgi.framework.BundleContext;

/**
 * Plug-in activator. The constructor publishes the instance that getDefault() returns.
 */
public class Activator extends AbstractUIPlugin {

    private static Activator plugin;

	private ImageRegistry m_imageRegistry;
	
	/** The plug-in ID. */
	public static final String PLUGIN_ID = "com.talbetia.enterprise.client.repositoryview"; //$NON-NLS-1$

    public Activator() {
		// Set here so getDefault() works as soon as the framework creates the plug-in. Before that
		// it returns null.
		plugin = this;
	}

    /**
     * Get the singleton instance.
     *
     * @return singleton instance
     */
    public static Activator getDefault() {
        return plugin;
    }
    
    @Override
    public void start(final BundleContext context) throws Exception {
        super.start(context);
		NodeLogger.getLogger(Activator.class).info(
				"Starting plug-in " + PLUGIN_ID);

    }

    /**
     * Returns the image for the image file at the given
     * path relative to this plug-in.
     *
     * @param path the path
     * @return the image
     */
    public Image getImage(final String path) {
    	return getImage(PLUGIN_ID, path);
    }
    
    /**
     * Returns the image for the image file at the given
     * path relative to the given plug-in.
     *
     * @param pluginID the plug-in ID
     * @param path the path
     * @return the image
     */
    public Image getImage(final String pluginID, final String path) {
        return getImage(getImageDescriptor(pluginID, path));
    }

    
    /**
     * Returns an image descriptor for the image file at the given
     * plug-in relative path.
     *
     * @param pluginID the plug-in ID
     * @param path the path
     * @return the image descriptor
     */
    public ImageDescriptor getImageDescriptor(final String pluginID, final String path) {
        return AbstractUIPlugin.imageDescriptorFromPlugin(pluginID, path);
    }
    
    /**
     * Returns the cached image for the given descriptor, creating it on
     * first use.
     */
    public Image getImage(final ImageDescriptor descriptor) {
        // imageDescriptorFromPlugin yields null for a missing file. That case returns null instead
        // of throwing.
        if (descriptor == null) {
            return null;
        }
        // Created lazily on the first request. The no-argument registry binds to the current SWT
        // display, so this first call must happen on a thread that has one.
        if (m_imageRegistry == null) {
            m_imageRegistry = new ImageRegistry();
        }
        // Keyed by the descriptor's toString(), so descriptors with equal strings share one image.
        // The registry owns cached images, and callers must not dispose them.
        Image img = m_imageRegistry.get(descriptor.toString());
        if (img == null) {
            // With true, an unreadable file gives a default image rather than null, so that image
            // is cached too.
            img = descriptor.createImage(true);
            m_imageRegistry.put(descriptor.toString(), img);

        }
        return img;
    }


}
