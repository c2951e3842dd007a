package com.talbetia.enterprise.client.api.filebean;

import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

/**
 * Response to opening or closing an upload. getConflicts may return null, so callers check for
 * null before calling hasConflicts or hasWarnings.
 */
public interface IFileUploadResponse {

    /**
     * @return whether the operation was successful
     */
    boolean success();

    /**
     * @return the message sent by the server
     */
    Server2Message getServerMessage();

    /**
     * Contains possible conflicts of the upload. Use {@link IFileUploadConflicts#hasConflicts()} to see whether there
     * are conflicts that prevent the upload, or {@link IFileUploadConflicts#hasWarnings} to see if there are issues
     * which may be resolved.
     *
     * @return An object like {@link IFileUploadConflicts} that holds messages or information about conflicts, that may
     *         have occured during upload. May be <code>null</code> if the upload was fine.
     */
    IFileUploadConflicts getConflicts();

}
