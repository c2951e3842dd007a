package com.talbetia.enterprise.client.api.filebean;

import com.talbetia.enterprise.client.api.AbstractResponse;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This is the return type of the file upload bean.
 */
public class FileUploadResponse extends AbstractResponse implements IFileUploadResponse
{
	private static final long serialVersionUID = 17L;

	/** Shows if the request was completed successfully */
	private boolean m_success = false;
	/** Additional message from the server, useful if something went wrong */
	private Server2Message m_message = null;
	/** Conflicts when uploading files if there were some. */
	private transient IFileUploadConflicts m_conflicts = null;

	/** Creates an empty, unsuccessful response. */
	public FileUploadResponse() { }

	/** Creates an empty response for the given request version. */
	public FileUploadResponse(final int protokolVersion) {
		super(protokolVersion);
	}

	/**
	 * Set the success (i.e. if the upload was successful executed)
	 *
	 * @param success true if ok, false if not
	 */
	public void setSuccess(final boolean success) {
		m_success = success;
	}

	/**
	 * @return Gets the execution result
	 */
	@Override
	public boolean success() {
		return m_success;
	}

	/**
	 * Sets the server message
	 *
	 * @param msg Messages
	 */
	public void setServerMessage(final Server2Message msg) {
		m_message = msg;
	}

	/**
	 * @return the server message
	 */
	@Override
	public Server2Message getServerMessage() {
		return m_message;
	}

	/**
	 * @return any conflict that occurred during the file-upload execution if there were some, null otherwise.
	 */
	@Override
	public IFileUploadConflicts getConflicts() {
		return m_conflicts;
	}

	/**
	 * Sets any conflict that occurred during the file-upload execution. If no conflict occurred call should not be
	 * done at all.
	 *
	 * @param conflicts the conflicts of the upload
	 */
	public void setConflicts(final IFileUploadConflicts conflicts) {
		m_conflicts = conflicts;
	}


	/* ---------------------------------------------- Serialization ---------------------------------------------- */

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);

		// The order must mirror writeExternal: success flag, then message, then conflicts. Both
		// objects may be null.
		m_success = in.readBoolean();
		m_message = (Server2Message)in.readObject();
		// The conflicts field is transient, but it still travels here because writeExternal writes
		// it explicitly. Externalizable does not use default field serialization, so transient has
		// no effect on this path.
		m_conflicts = (IFileUploadConflicts)in.readObject();
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);

		out.writeBoolean(m_success);
		out.writeObject(m_message);
		out.writeObject(m_conflicts);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("FileUpload:");
		// On failure a placeholder is always appended when there is no message. On success without
		// a message nothing follows " SUCCESS ".
		if (m_success) {
			sb.append(" SUCCESS ");
			if (m_message != null) {
				sb.append(m_message.toString());
			}
		} else {
			sb.append(" FAILED ");
			if (m_message != null) {
				sb.append(m_message.toString());
			} else {
				sb.append("<null>-message");
			}
		}

		return sb.toString();
	}
}
