package com.talbetia.enterprise.client.api.json;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Request responsible for reporting, if there exists a previous or next page.
 * 
 */
public class HasPageRequest extends AbstractRequest {

    private static final long serialVersionUID = 8128L;

    /**
     * True asks about the next page and false about the previous one. The same flag picks the
     * toString text.
     */
    private boolean m_nextPage;


    /**
     * Constructor for deserialization part.
     */
    public HasPageRequest() {

    }

    /**
     * Creates a new request.
     * 
     * @param nextPage true for next page, false for previous page
     * @param serverContext
     */
    public HasPageRequest(final boolean nextPage, final IServerContext serverContext) {
        // The flag is not validated; both values are meaningful.
        super(serverContext);
        m_nextPage = nextPage;
    }

    /**
     * @return true for next page, false for previous page 
     */
    public boolean isHasNextPageRequest() {
        return m_nextPage;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException,
        ClassNotFoundException {
        super.readExternal(in);
        // This reads after the parent's fields, matching writeExternal. The flag is the only field
        // this class adds.
        m_nextPage = in.readBoolean();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeBoolean(m_nextPage);
    }

    @Override
    public String toString() {
        if (m_nextPage) {
            return "Has next page request";
        } else {
            return "Has previous page request";
        }
    }
}
