package com.talbetia.enterprise.client.api.repositorybean;

import com.talbetia.enterprise.utility.ServerUtils;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Message object from the server.
 * A single message, which possibly contains multi-line details and/or a stacktrace.
 * The stacktrace is stored as UTF-8 encoded byte[] (not as Throwable).
 */
public class Server2Message implements Externalizable {
    /** serial. */
    private static final long serialVersionUID = 1L;

    /** Constant version int, specified in the writeExternal method. */
    protected static final int CURRENT_VERSION = 20120925;

    /** To log whenever a message object is created, logging level depends on content. */
    private static final Logger LOGGER = Logger.getLogger(Server2Message.class.getName());

    /** Main message, a line of text with no line breaks. */
    private String m_message = null;
    /** Possibly empty list of lines, each line w/o line breaks. */
    private ArrayList<String> m_details = null;
    /** The stacktrace, possibly null. */
    private byte[] m_stacktrace = null;


    /**
     * No-arg constructor needed by Externalizable. {@link #readExternal(ObjectInput)} will set members.
     */
    public Server2Message() {
    }

    /**
     * Inits new message object with passed main message w/o any details.
     * Logs as INFO level.
     * @param userMsg the non-null main message
     */
    public Server2Message(final String userMsg) {
        // call central init with no details, with logging
        this(userMsg, /*no Throwable*/null, /*with logging*/true, /*no details*/null);
    }

    /** Inits new message object with passed main message and possibly empty details.
     * Logs as INFO level.
     * @param userMsg the non-null main message
     * @param detailMsgs The extra details, non-null
     */
    public Server2Message(final String userMsg, final String... detailMsgs) {
        // call central init which takes details but no Throwable, with logging
        this(userMsg, /*no Throwable*/null, /*with logging*/true, detailMsgs);
    }

    /** Inits new message object with passed Throwable, main message and stacktrace are filled.
     * Logs as SEVERE level.
     * @param e the Throwable whose message (not nice) is used as main message, stores stacktrace.
     */
    public Server2Message(final Throwable e) {
        this(e.getMessage(), e);
    }

    /** Inits new message object with passed message and Throwable; the Throwable's message goes into the details
     * and its stacktrace is stored.
     * Logs as SEVERE level.
     * @param userMessage the non-null main message
     * @param e the Throwable whose (technical) message is added as details, its stacktrace is stored
     */
    public Server2Message(final String userMessage, final Throwable e) {
        this(userMessage, e, /*with logging*/true, /*no details*/null);
    }

    /** Inits new message object with passed Throwable, message and possibly details, same as
     * {@link #Server2Message(String, Throwable)}, but additionally specifies whether to log this object.
     * @param userMsg The main message for the user, non-null
     * @param e May be null; if non-null its stack trace is stored and, without extra details, its message is added
     *        to the details
     * @param locallyLog If this item shall be written to a local log.
     * @param detailMsgs The extra details
     */
    public Server2Message(final String userMsg, final Throwable e, final boolean locallyLog,
        final String... detailMsgs) {
        m_message = userMsg;
        Level logLevel = e == null ? Level.INFO : Level.SEVERE;
        if (e != null) {
            setStacktrace(e);
            logConditionally(logLevel, e.getMessage(), e, locallyLog);
        } else {
            logConditionally(logLevel, m_message, null, locallyLog);
        }
        if (detailMsgs != null && detailMsgs.length > 0) {
            for (String msg : detailMsgs) {
                if (msg != null && !msg.isEmpty()) {
                    addDetails(msg);
                    logConditionally(logLevel, msg, null, locallyLog);
                }
            }
        } else {
            if (e != null && e.getMessage() != null && !e.getMessage().isEmpty()) {
                addDetails(e.getMessage());
            }
        }
    }

    /** Logs the passed text, with the Throwable if there is one, if logging is requested.
     * @param logLevel log level
     * @param message the text to log
     * @param exc may be null
     * @param doLog Whether to log
     */
    private static void logConditionally(final Level logLevel, final String message,
        final Throwable exc, final boolean doLog) {
        if (!doLog) {
            // do not append to log
            return;
        }
        if (exc == null) {
            LOGGER.log(logLevel, message);
        } else {
            LOGGER.log(logLevel, message, exc);
        }
    }

    /**
     * @return the main message
     */
    public String getMessage() {
        return m_message;
    }

    /**
     * @return true if there are details
     */
    public boolean hasDetails() {
        if (m_details == null || m_details.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * @return always a non-null list of detail lines of this message; may be empty
     */
    public Collection<String> getDetails() {
        if (m_details == null) {
            // return constant empty list
            return Collections.emptyList();
        }
        return Collections.unmodifiableCollection(m_details);
    }

    /**
     * @param message non-null main message
     */
    public void setMessage(final String message) {
        m_message = message;
    }

    /**
     * @param details Details to add, either a one-liner or multiline; is added as single line element.
     */
    public void addDetails(final String details) {
        if (details == null) {
            return;
        }
        if (m_details == null) {
            m_details = new ArrayList<String>();
        }
        m_details.add(details);
    }

    /**
     * @param details Details to add
     */
    public void addAllDetails(final Collection<String> details) {
        if (details == null || details.isEmpty()) {
            return;
        }
        if (m_details == null) {
            m_details = new ArrayList<String>();
        }
        m_details.addAll(details);
    }

    /** Stores the stack trace of the passed Throwable.
     * @param t The (non-null) Throwable whose stack trace is stored.
     */
    public void setStacktrace(final Throwable t) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (final PrintWriter printWriter = new PrintWriter(
                new OutputStreamWriter(bos, Charset.forName("UTF-8")))) {
            t.printStackTrace(printWriter);
        }
        m_stacktrace = bos.toByteArray();
    }

    /** @return the stacktrace - per-object decoding. */
    public String getStacktrace() {
        return m_stacktrace == null ? "" : new String(m_stacktrace, Charset.forName("UTF-8"));
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        int ver = in.readInt();
        if (ver < CURRENT_VERSION) {
            throw new IOException("Invalid version: " + ver);
        }
        // do the substance, message then details
        m_message = ServerUtils.readStringCheckNull(in);
        m_details = (ArrayList<String>)in.readObject();
        int traceLength = in.readInt();
        if (traceLength > 0) {
            m_stacktrace = new byte[traceLength];
            in.readFully(m_stacktrace);
        } else {
            m_stacktrace = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        out.writeInt(CURRENT_VERSION);
        // do the substance, message then details
        ServerUtils.writeStringCheckNull(out, m_message);
        out.writeObject(m_details);
        if (m_stacktrace != null) {
            out.writeInt(m_stacktrace.length);
            out.write(m_stacktrace);
        } else {
            out.writeInt(0);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(m_message == null ? "<null>" : m_message);
        sb.append(" and ");
        if (m_details == null || m_details.isEmpty()) {
            sb.append("no details");
        } else {
            sb.append(m_details.size());
            sb.append(" line(s) of details");
        }
        if (m_stacktrace != null) {
            sb.append(" with a stacktrace.");
        }
        return sb.toString();
    }
}
