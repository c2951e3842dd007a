package com.talbetia.enterprise.client.api.json;

import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Request responsible for execution to the next page of the next page
 * object with the given JSON spec (JSON blob).
 *
 */
public class ExecuteToNextPageRequest extends JSONRequest {

    private static final long serialVersionUID = 8128L;

    /**
     * Set only by the constructor or readExternal, and written after the parent's JSON value on
     * the wire.
     */
    private boolean m_first;

    /**
     * Constructor for deserialization part.
     */
    public ExecuteToNextPageRequest() {

    }


    /**
     * Creates a new request.
     * @param jsonValue the json representation of the component to execute next
     * @param serverContext
     * @param first true if execution has to start from beginning
     */
    public ExecuteToNextPageRequest(final String jsonValue,
            final IServerContext serverContext, final boolean first) {
        super(jsonValue, serverContext);
        m_first = first;
    }

    /**
     * @return true if execution of the wizard execution id has to start from
     *              beginning
     */
    public boolean isFirst() {
        return m_first;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException,
        ClassNotFoundException {
        super.readExternal(in);
        // This must read in the same order that writeExternal writes: parent fields first, then
        // this flag. Changing the order on one side only breaks decoding.
        m_first = in.readBoolean();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeBoolean(m_first);
    }

    @Override
    public String toString() {
        // A first-page request starts from the beginning, so its JSON value is left out of the
        // text.
        if (m_first) {
            return "Execute to first page request";
        } else {
            return "Execute to next page request: " + getJSONValue();
        }
    }
}
