/*
 * Turns failures of this file system into an Eclipse CoreException whose ERROR status carries this
 * plug-in's id. The status can come from a plain message, a message with a cause, an existing
 * status, or a server command response. For a server response, the static helper builds the status
 * from the server message.
 */
package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.repositorybean.ISimpleCommandResponse;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public class FileSystemCoreException extends CoreException {

    public FileSystemCoreException(final String message) {
        super(new Status(IStatus.ERROR, KnimeEnterpriseFileSystemPlugin.PLUGIN_ID, message));
    }
    
    public FileSystemCoreException(final String message, final Throwable t) {
        super(new Status(IStatus.ERROR, KnimeEnterpriseFileSystemPlugin.PLUGIN_ID,
            IStatus.OK, message, t));
    }
    
    public FileSystemCoreException(final ISimpleCommandResponse result) {
        super(createErrorStatusFromServerMsg(result.getServerMessage()));
    }
    
    public FileSystemCoreException(final IStatus status) {
        super(status);
    }
    
    public static IStatus createErrorStatusFromServerMsg(final Server2Message msg) {
        IStatus status = null;

        // A missing server message still gives an ERROR status, so the helper never returns null.
        if (msg == null) {
            status = new Status(IStatus.ERROR, KnimeEnterpriseFileSystemPlugin.PLUGIN_ID, "No further details available");
        } else if(!msg.hasDetails()) {
            status = new Status(IStatus.ERROR, KnimeEnterpriseFileSystemPlugin.PLUGIN_ID, msg.getMessage());
        } else {
            // Each detail string becomes its own ERROR child of a MultiStatus whose top message is
            // the server message; e.g. two details give a MultiStatus with two children.
            Collection<String> details = msg.getDetails();
            Status[] subStat = new Status[details.size()];
            int i = 0;
            for (String d : details) {
                subStat[i++] = new Status(IStatus.ERROR, KnimeEnterpriseFileSystemPlugin.PLUGIN_ID, d);
            }
            
            status = new MultiStatus(KnimeEnterpriseFileSystemPlugin.PLUGIN_ID, IStatus.OK, subStat, msg.getMessage(), null);
            
        }
        
        return status;
    }
    
}
