/*
 * Writes a remote file by opening an upload bean on the given path with the file system's server
 * context, then forwarding each write, flush, cancel and close to it. If the open request fails,
 * the constructor gathers the server message, its details and any conflicts into one
 * newline-separated text and throws it as an IOException, so a constructed stream is always open.
 * Permissions set before close are handed to the bean when the upload is closed.
 */
package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.filebean.FileUploadBeanRemote;
import com.talbetia.enterprise.client.api.filebean.FileUploadRequest;
import com.talbetia.enterprise.client.api.filebean.IFileUploadConflicts;
import com.talbetia.enterprise.client.api.filebean.IFileUploadResponse;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

import java.io.IOException;
import java.util.Map;

public class FileUploadStream extends AKnimeUploadStream {

    private final FileUploadBeanRemote m_uploadBean;
    
    /**
     * Stays null unless setPermissions is called; the value held at close time goes to the bean.
     */
    private WorkflowPermission m_permission;
    
    /**
     * Guards close so the bean is closed at most once, even if close is called again.
     */
    private boolean m_isClosed;
    
    public FileUploadStream(final KnimeRemoteFileSystem fSystem, final String filepath) throws IOException {
        m_uploadBean = fSystem.getFileUploadBean();
        IFileUploadResponse response =
                m_uploadBean.open(new FileUploadRequest(filepath, fSystem.getServerContext()));
        if (response.success()) {
            return;
        } 
        StringBuilder errMsg = new StringBuilder();
        Server2Message msg = response.getServerMessage();
        if(msg != null) {
            if (msg.getMessage() != null) {
                errMsg.append(msg.getMessage());
            }
            if(msg.hasDetails()) {
                for(String d : msg.getDetails()) {
                    // A newline goes only between entries, so the text never starts with an empty
                    // line.
                    if(errMsg.length() > 0) { errMsg.append("\n"); }
                    errMsg.append(d);
                }
            }
        }
        IFileUploadConflicts conflicts = response.getConflicts();
        // Conflicts are listed as overwrite denials, then write denials, then type mismatches, one
        // per line; e.g. an entry mapping path p to existing type t gives Cannot overwrite t 'p'
        // with a file.
        if (conflicts.hasConflicts()) {
            for (String s : conflicts.getCantOverwrite()) {
                if(errMsg.length() > 0) { 
                    errMsg.append("\n"); 
                }
                errMsg.append("No permissions to overwrite: " + s);
            }
            for (String s : conflicts.getCantWriteTo()) {
                if(errMsg.length() > 0) { 
                    errMsg.append("\n"); 
                }
                errMsg.append("No permissions to write to: " + s);
            }
            for (Map.Entry<String, IFileUploadConflicts.ExistingType> e : conflicts.getWrongTypes().entrySet()) {
                if(errMsg.length() > 0) { 
                    errMsg.append("\n"); 
                }
                errMsg.append("Cannot overwrite " + e.getValue() + " '" + e.getKey() + "' with a file");
            }
        }
        throw new IOException(errMsg.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPermissions(final WorkflowPermission perm) {
        m_permission = perm;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final int b) throws IOException {
        m_uploadBean.write(b);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        if (!m_isClosed) {
            // Permissions are applied as part of closing, so setPermissions must come before close
            // to take effect.
            m_uploadBean.close(m_permission);
            m_isClosed = true;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        m_uploadBean.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final byte[] b) throws IOException {
        m_uploadBean.write(b);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        m_uploadBean.write(b, off, len);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel() throws IOException {
        m_uploadBean.cancel();
        
    }
    
}
