package com.talbetia.enterprise.client.api;

import java.io.IOException;

import javax.ejb.Remote;

/**
 * Remote EJB view of a byte stream; the methods other than open and length mirror
 * java.io.InputStream.
 */
@Remote
public interface FileDownloadBeanRemote {

	void open(final String id) throws IOException;

	/**
	 * @param bytes Number of bytes to read from the stream
	 * 
	 * @return An array, which contains the data from the stream.
	 * @throws IOException if an IO exception occurs
	 */
	byte[] read(int bytes) throws IOException;

	int read() throws IOException;

	long skip(long bytes) throws IOException;

	boolean markSupported();

	int available() throws IOException;

	void close() throws IOException;

	void mark(int readAheadLimit);

	void reset() throws IOException;

	long length();

}
