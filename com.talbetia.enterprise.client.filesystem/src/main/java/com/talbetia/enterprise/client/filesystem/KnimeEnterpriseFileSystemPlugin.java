/*
 * Eclipse plug-in activator for this file system bundle; it supplies the plug-in id used in error
 * statuses and logs a debug message once the bundle has started.
 */
package com.talbetia.enterprise.client.filesystem;

import org.eclipse.core.runtime.Plugin;
import org.knime.core.node.NodeLogger;
import org.osgi.framework.BundleContext;

public class KnimeEnterpriseFileSystemPlugin extends Plugin {
    
    public static final String PLUGIN_ID = "com.talbetia.enterprise.client.filesystem";
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void start(final BundleContext context) throws Exception {
        super.start(context);
        NodeLogger.getLogger(KnimeEnterpriseFileSystemPlugin.class).debug("Started KNIME Enterprise Remote File System plug-in");
    }
    
}
