package com.talbetia.enterprise.utility.metainfo;

import com.talbetia.enterprise.utility.ServerUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.text.ParseException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Optional;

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

    private ZonedDateTime m_lastUploaded;

    private ZonedDateTime m_lastEdited;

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

    /**
     * @return when the item was last uploaded to the server (<code>null</code> if unknown)
     */
    public ZonedDateTime getLastUploaded() {
        return m_lastUploaded;
    }

    /**
     * @param lastUploaded when the item was last uploaded to the server
     */
    public void setLastUploaded(final ZonedDateTime lastUploaded) {
        m_lastUploaded = lastUploaded;
    }

    /**
     * @return when the item was last edited, if known
     */
    public Optional<ZonedDateTime> getLastEdited() {
        return Optional.ofNullable(m_lastEdited);
    }

    /**
     * @param lastEdited when the item was last edited
     */
    public void setLastEdited(final ZonedDateTime lastEdited) {
        m_lastEdited = lastEdited;
    }

    /**
     * @return the creation date, if it is set in the long US date format that the repository writes
     */
    public Optional<ZonedDateTime> getCreated() {
        if (m_creationDate == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(ZonedDateTime.ofInstant(
                DateFormat.getDateInstance(DateFormat.LONG, Locale.US).parse(m_creationDate).toInstant(),
                ZoneId.systemDefault()));
        } catch (ParseException ex) { // NOSONAR an unreadable date counts as unknown
            return Optional.empty();
        }
    }
}
