/*
 * Stand-in for the desktop analytics platform's workbench UI plug-in class (org.knime.workbench.ui.KNIMEUIPlugin):
 * the bundle's activator; callers use only the image lookup it inherits.
 */
package org.knime.workbench.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plug-in of the workbench UI bundle; {@link #imageDescriptorFromPlugin(String, String)} finds the icons of this
 * and other bundles.
 */
public class KNIMEUIPlugin extends AbstractUIPlugin {
}
