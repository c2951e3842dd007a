package com.talbetia.enterprise.client.api.workflowuploadbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *
 * Request to open the data upload.
 *
 */
public class OpenRequest extends AbstractRequest {

    private static final long serialVersionUID = 19L;
    private String m_workflowName;


    /**
     * No-argument constructor for deserialization. The null/empty check of the other constructor
     * does not run on that path.
     */
    public OpenRequest() {};

    /**Constructor. 
     * @param workflowName path of the workflow to upload
     * @param serverContext see {@link IServerContext} for details */
    public OpenRequest(final String workflowName, final IServerContext serverContext) {
        super(serverContext);
        // writeUTF throws NullPointerException on null, so a null name would only fail later, when
        // the request is sent.
        if(workflowName == null || workflowName.isEmpty()) {
            throw new IllegalArgumentException("Path of the flow to upload can't be null nor empty");
        }
        m_workflowName = workflowName;
    }

    /**
     * @return path of the workflow to upload
     */
    public String getWorkflowName() {
        return m_workflowName;
    }

    /**
     * @see AbstractRequest#readExternal(ObjectInput)
     * @param in see {@link ObjectInput} for details
     * @throws IOException see {@link IOException} for details
     * @throws ClassNotFoundException see {@link ClassNotFoundException} for details
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Mirrors writeExternal. writeUTF limits the name to 65535 bytes of modified UTF-8; longer
        // names fail with UTFDataFormatException.
        m_workflowName = in.readUTF();
    }

    /**
     * @see AbstractRequest#writeExternal(ObjectOutput)
     * @param out see {@link ObjectOutput} for details
     * @throws IOException see {@link IOException} for details
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(m_workflowName);
    }

    /**
     * @return see {@link Object#toString()}
     */
    @Override
    public String toString() {
        return new StringBuilder("Open for upload: ").append(m_workflowName).toString();
    }
}
