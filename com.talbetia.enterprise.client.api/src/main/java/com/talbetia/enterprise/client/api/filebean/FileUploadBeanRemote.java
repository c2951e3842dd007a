/*
 * Remote EJB contract for a byte-stream file upload: open takes a FileUploadRequest and returns an
 * IFileUploadResponse, three write overloads push bytes, and flush, cancel or close follow.
 */
package com.talbetia.enterprise.client.api.filebean;

import com.talbetia.enterprise.client.api.WorkflowPermission;

import java.io.IOException;

import javax.ejb.Remote;

@Remote
@SuppressWarnings("javadoc")
public interface FileUploadBeanRemote
{
	public IFileUploadResponse open(final FileUploadRequest request);

	/**
	 * Returns the same response type as open, which FileUploadResponse implements with a success
	 * flag, a server message and any upload conflicts.
	 */
	public IFileUploadResponse close(final WorkflowPermission permission);

	public void write(final byte buf[]) throws IOException;

	public void write(final int b) throws IOException;

	public void write(final byte buf[], final int off, final int len) throws IOException;

	public void flush() throws IOException;

	public void cancel() throws IOException;
}
