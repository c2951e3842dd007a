package com.talbetia.enterprise.client.api.repositorybean;

import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Response for meta info request - contains the ServerItemMetaData object / data bean.
 *
 */
public class MetaInfoResponse extends SimpleCommandResponse implements IMetaInfoResponse {
    /** serial.*/
    private static final long serialVersionUID = 17L;
    /** The meta data object. */
    private ServerItemMetaData m_metaData;

    /** For externalizable. */
    public MetaInfoResponse() {
    }

    /** Default constructor.
     * @param requestVer Request's version
     */
    public MetaInfoResponse(final int requestVer) {
        super(requestVer, "getMetaData");
    }

    /**
     * @param metaData some meta data
     */
    public void setMetaData(final ServerItemMetaData metaData) {
        m_metaData = metaData;
    }

    /**
     * @return the metaData
     */
    @Override
    public ServerItemMetaData getMetaData() {
        return m_metaData;
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_metaData = (ServerItemMetaData)in.readObject();
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(m_metaData);
    }

}
