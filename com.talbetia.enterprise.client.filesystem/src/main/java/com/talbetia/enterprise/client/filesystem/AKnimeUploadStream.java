/*
 * Abstract upload output stream adding a hook to pass permissions for the written item and one to
 * cancel the upload.
 */
package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.WorkflowPermission;

import java.io.IOException;
import java.io.OutputStream;

public abstract class AKnimeUploadStream extends OutputStream {
    
    public abstract void setPermissions(final WorkflowPermission perm);
    
    public abstract void cancel() throws IOException;

}
