package com.talbetia.enterprise.utility.metainfo;

import com.talbetia.enterprise.utility.ServerUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Class for server items that can hold an author, a creation date, and a comment field.
 */
public class ServerItemMetaData implements Externalizable {

    private static final long serialVersionUID = 1L;

    /**
     * Written ahead of the fields. readExternal rejects any stream carrying a lower value, so
     * raising it makes previously written data unreadable.
     */
    private static final int VERSION = 20120329;

    private String m_author;

    private String m_creationDate;

    private String m_comment;

    /**
     * Constructs a server item meta data.
     * 
     * @param author the author of the item
     * @param creationDate the creation date
     * @param comment a comment
     */
    public ServerItemMetaData(final String author, final String creationDate, final String comment) {
        m_author = author;
        m_creationDate = creationDate;
        m_comment = comment;
    }

    /**
     * Needed for externalizable.
     */
    public ServerItemMetaData() {
        // Externalizable requires this public no-arg constructor. readExternal then overwrites
        // these empty defaults.
        m_author = "";
        m_creationDate = "";
        m_comment = "";
    }

    /**
     * @return the author
     */
    public String getAuthor() {
        return m_author;
    }

    /**
     * @return the creationDate
     */
    public String getCreationDate() {
        return m_creationDate;
    }

    /**
     * @return the description
     */
    public String getComment() {
        return m_comment;
    }

    /**
     * @param author the author to set
     */
    public void setAuthor(final String author) {
        m_author = author;
    }

    /**
     * @param creationDate the creationDate to set
     */
    public void setCreationDate(final String creationDate) {
        m_creationDate = creationDate;
    }

    /**
     * @param description the description to set
     */
    public void setComment(final String description) {
        m_comment = description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        // Only older versions are refused. A higher value is accepted and read with the current
        // field layout.
        if (version < VERSION) {
            throw new IOException("Unsupported version: " + version);
        }
        // Fields must be read in the order writeExternal writes them: author, creation date,
        // comment.
        m_author = ServerUtils.readStringCheckNull(in);
        m_creationDate = ServerUtils.readStringCheckNull(in);
        m_comment = ServerUtils.readStringCheckNull(in);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // This order is the stream format, so change it only together with readExternal and
        // VERSION.
        out.writeInt(VERSION);
        ServerUtils.writeStringCheckNull(out, m_author);
        ServerUtils.writeStringCheckNull(out, m_creationDate);
        ServerUtils.writeStringCheckNull(out, m_comment);
    }
}
