package com.talbetia.enterprise.client.api.filebean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This request is send by the client to the server in order to upload a file with the given file name.
 */
public class FileUploadRequest extends AbstractRequest {

	private static final long serialVersionUID = 17L;

	/** The path of the file to be uploaded */
	private String m_destinationFileName;

	/** No-args constructor for externalizer */
	public FileUploadRequest() { }

	/**
     * Create a new instance of this request.
     *
     * @param fileName path of the file to be uploaded.
     * @param serverContext the context
     */
    public FileUploadRequest(final String fileName, final IServerContext serverContext) {
    	super(serverContext);
    	// A null or empty name is rejected here. readExternal does not re-check it, and an
    	// instance from the no-arg constructor still holds null, which writeUTF rejects with a
    	// NullPointerException.
    	if (fileName == null || fileName.isEmpty()) {
    		throw new IllegalArgumentException("Path of the file to upload can't be null nor empty");
    	}
    	m_destinationFileName = fileName;
    }

	/** @return the path of the file to be uploaded */
    public String getFileName() {
    	return m_destinationFileName;
    }

    /* ---------------------------------------------- Serialization ---------------------------------------------- */

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// Read after the base fields, in the same order that writeExternal writes them.
		m_destinationFileName = in.readUTF();
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeUTF(m_destinationFileName);
	}

	@Override
    public String toString() {
		return new StringBuilder("UploadFile: ").append(m_destinationFileName).toString();
	}
}
