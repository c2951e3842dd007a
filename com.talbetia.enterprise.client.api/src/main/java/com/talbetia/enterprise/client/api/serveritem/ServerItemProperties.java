package com.talbetia.enterprise.client.api.serveritem;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Additional properties for server items that can be set via, e.g. open dialogs.
 */
public class ServerItemProperties implements Externalizable {

    /**
     * Constructs object with current version.
     */
    public ServerItemProperties() {
        // The no-argument constructor uses version 20131024. Subclasses pass their own version
        // through the protected constructor.
        this(20131024);
    }

    /**
     * @param version externalizable version
     */
    protected ServerItemProperties(final int version) {
        m_version = version;
    }

    private int m_version;

    /**
     * @return the version number, makes only sense for derived classes.
     */
    protected final int getVersion() {
        return m_version;
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        out.writeInt(m_version);
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // Reading replaces the version with the one from the stream, so a subclass can check
        // getVersion before reading its further fields.
        m_version = in.readInt();
    }
}
