package com.talbetia.enterprise.repository;

import java.io.File;

/**
 * An object to contain the result of an unzip operation, extracting files in
 * order to save them in the repository directory.
 * 
 */
public class UnzipResult {
    
    /**
     * A result is either a success, with location and content set and m_msg null, or a failure,
     * with only m_msg set. A non-null getErrorMsg() marks the failure case.
     */
    private final File m_location;
    private final RepoItem m_content;
    private final String m_msg;
    
    /**
     * 
     * @param location The location of the repository
     * @param content The result of the unzip operation
     */
    public UnzipResult(final File location, final RepoItem content) {
        m_location = location;
        m_content = content;
        m_msg = null;
    }
    
    /**
     * Creates a result that holds the error message for failed uploads.
     * 
     * @param errMsg The text version of the error, user and operator
     * friendly.
     */
    public UnzipResult(final String errMsg) {
        m_location = null;
        m_content = null;
        m_msg = errMsg;
    }
    
    /**
     * 
     * @return The path to the repository.
     */
    public File getLocation() {
        return m_location;
    }

    /**
     * 
     * @return The file repo items that are now in the repo.
     */
    public RepoItem getContent() {
        return m_content;
    }
    
    /**
     * 
     * @return The already formatted error message for the user.
     */
    public String getErrorMsg() {
        return m_msg;
    }
}
