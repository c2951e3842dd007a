package com.talbetia.enterprise.client.api.trashbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;
import com.talbetia.enterprise.client.api.RepositoryFilter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The request to get server trash content.
 */
public class TrashBinContentRequest extends AbstractRequest
{
    /**
     * Peers must agree on this value; changing it makes previously serialized requests unreadable.
     */
    private static final long serialVersionUID = 47L;


    /**
     * May be null; it is written with writeObject, which carries null through unchanged.
     */
    private RepositoryFilter m_filter;

    /**
     * Creates a new bean with the specified parameters.
     *
     * @param filter
     *            The filter for the trash contents.
     * @param serverContext
     *            The context of the server that needs to run the server command.
     */
    public TrashBinContentRequest(final RepositoryFilter filter, final IServerContext serverContext)
    {
        super(serverContext);
        this.m_filter = filter;
    }

    /**
     * Gets the filter for the trash contents.
     *
     * @return the filter.
     */
    public  RepositoryFilter getFilter()
    {
        return m_filter;
    }

    /**
     * Constructor for reflection.
     */
    public TrashBinContentRequest () {

    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // Superclass state goes first; reading must consume fields in exactly the order
        // writeExternal produces them.
        super.readExternal(in);
        this.m_filter = (RepositoryFilter)in.readObject();
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(m_filter);
    }

    @Override
    public String toString() {
        // Fixed command label, identical to the one TrashBinContentResponse reports.
        return "GetRecycleBinContent";
    }

}
