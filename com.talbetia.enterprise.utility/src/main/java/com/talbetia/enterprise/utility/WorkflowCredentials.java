package com.talbetia.enterprise.utility;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access, JAXB binds the private fields directly, including password, independent of
 * the getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkflowCredentials")
public class WorkflowCredentials implements Externalizable {

    public static final String KNIME_SYSTEM_DEFAULT_ID =
            "knime.system.default";

    private static final long serialVersionUID = 1L;

    private String name;

    private String username;

    private String password;

    /** Default constructor.*/
    public WorkflowCredentials() {

    }

    /**
     * @param name the credentials name
     * @param username the user name
     * @param password the password
     */
    public WorkflowCredentials(final String name, final String username,
            final String password) {
        this.name = name;
        this.username = username;
        this.password = password;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(final String username) {
        this.username = username;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(final String password) {
        this.password = password;
    }

    /** @return True if both parts are ok. */
    public boolean isComplete() {
        // Only username and password are checked; name may be null. Empty strings count as
        // complete.
        return (this.password == null || this.username == null) ? false : true;
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Layout: version int, then name, username and password, each with a null flag;
        // readExternal must read them in this order.
        out.writeInt(20120329);
        ServerUtils.writeStringCheckNull(out, name);
        ServerUtils.writeStringCheckNull(out, username);
        ServerUtils.writeStringCheckNull(out, password);

    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException,
            ClassNotFoundException {
        int version = in.readInt();
        // Older versions are rejected; newer ones are read with the current layout.
        if (version < 20120329) {
            throw new IOException("Unsupported version: " + version);
        }

        name = ServerUtils.readStringCheckNull(in);
        username = ServerUtils.readStringCheckNull(in);
        // The password is read back as it was written, through the same plain string encoding as
        // the other fields.
        password = ServerUtils.readStringCheckNull(in);
    }
}
