package com.talbetia.enterprise.client.api.json;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;
import com.talbetia.enterprise.utility.ServerUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * a request having a json string as parameter.
 * 
 */
public class JSONRequest extends AbstractRequest {

    private static final long serialVersionUID = 8128L;

    /**
     * May be null. It is read and written with the long-string helper pair, and both sides must
     * use the same helper.
     */
    private String m_jsonValue;

    /**
     * Constructor for deserialization part.
     */
    public JSONRequest() {

    }


    /**
     * Creates a new request.
     * @param jsonValue
     * @param serverContext
     */
    public JSONRequest(final String jsonValue, 
            final IServerContext serverContext) {
        super(serverContext);
        m_jsonValue = jsonValue;
    }

    /**
     * Get the json string of this request.
     * @return the json string
     */
    public String getJSONValue() {
        return m_jsonValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException,
        ClassNotFoundException {
        // Parent fields come first, then the JSON string. Subclasses append their own fields after
        // this.
        super.readExternal(in);
        m_jsonValue = ServerUtils.readLongStringCheckNull(in);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        ServerUtils.writeLongStringCheckNull(out, m_jsonValue);
    }


    @Override
    public String toString() {
        // This prints the full JSON value, unlike JSONResponse, which cuts it at 100 characters.
        // Subclasses without their own toString inherit this text.
        return "Generic JSON request: " + m_jsonValue;
    }
}
