/*
 * Gives the local resource tree a name and an icon for each element. The text is the resource
 * name, or toString for anything that is not a resource. The icon comes from the first
 * KnimeServerUtil check that matches, tried in a fixed order. If none matches, the workbench's
 * generic element image is used. The three images are built once in static fields and shared by
 * all instances.
 */
package com.talbetia.enterprise.client.repositoryview.views;

import com.talbetia.enterprise.client.repositoryview.util.KnimeServerUtil;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.knime.workbench.ui.KNIMEUIPlugin;

/**
 * Simple label provider for local workspace resources.
 *
 */
public class LocalResourceLabelProvider extends LabelProvider {

    // Some static images
    private static final Image PROJECT_BASIC =
        KNIMEUIPlugin.imageDescriptorFromPlugin(
                                    "org.knime.workbench.ui",
                                    "icons/project_basic.png").createImage();
    /**
     * Static images are created once when the class loads and are reused by every instance and
     * every tree row.
     */
    private static final Image WORKFLOW_GROUP =
        KNIMEUIPlugin.imageDescriptorFromPlugin("org.knime.workbench.ui",
                                        "icons/wf_set.png").createImage();
    private static final Image NODE =
        KNIMEUIPlugin.imageDescriptorFromPlugin(
                                     "org.knime.workbench.ui", "icons/node.png"
                                   ).createImage();
    /**
     * Meta nodes reuse the very same Image object as nodes.
     */
    private static final Image META_NODE = NODE;

    /** {@inheritDoc} */
    @Override
    public String getText(final Object obj) {
        if (obj instanceof IResource) {
            return ((IResource)obj).getName();
        } else {
            // Objects that are not resources, such as an IWorkspace, fall back to their toString
            // text.
            return  obj.toString();
        }
    }

    /** {@inheritDoc} */
    @Override
    public Image getImage(final Object obj) {
        // The workspace and its root get the same icon as a workflow group.
        if (obj instanceof IWorkspace) {
            return WORKFLOW_GROUP;
        } else if (obj instanceof IWorkspaceRoot) {
            return WORKFLOW_GROUP;
        } else if (obj instanceof IResource) {
            // Check order decides the icon: a resource that passes both isWorkflowGroup and
            // isWorkflow gets the group icon, because that check runs first.
            if (KnimeServerUtil.isWorkflowGroup((IResource)obj)) {
                return WORKFLOW_GROUP;
            } else if (KnimeServerUtil.isWorkflow((IResource)obj)) {
                return PROJECT_BASIC;
            } else if (KnimeServerUtil.isMetaNode((IResource)obj)) {
                return META_NODE;
            } else if (KnimeServerUtil.isNode((IResource)obj)) {
                return NODE;
            }
        }
        // other resource types: IMarker, IFile, IProjectNature, etc.
        return PlatformUI.getWorkbench().getSharedImages().getImage(
                ISharedImages.IMG_OBJ_ELEMENT);
    }
}
