/*
 * Server reply listing the scheduled items for a workflow, with a success flag and an optional
 * server message. setScheduledJobInfo copies the given items into a LinkedList.
 * getScheduledJobInfo hands out a read-only view of that list. Externalization writes the flag,
 * the message, and then the whole list as one object, and reads them back in that order.
 */
package com.talbetia.enterprise.client.api.schedulerbean;

import com.talbetia.enterprise.client.api.AbstractResponse;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;
import com.talbetia.enterprise.client.api.serveritem.ScheduledItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

public class SchedJobInfoResponse extends AbstractResponse implements ISchedJobInfoResponse {

    /**
     * Null until setScheduledJobInfo or readExternal assigns it; getScheduledJobInfo and toString
     * both need it set, since unmodifiableCollection and size() throw NullPointerException on
     * null.
     */
    private LinkedList<ScheduledItem> m_info;
    private boolean m_success;
    private Server2Message m_msg;

    /**
     * @param clientRequestVersion
     */
    public SchedJobInfoResponse(final int clientRequestVersion) {
        super(clientRequestVersion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<ScheduledItem> getScheduledJobInfo() {
        // The view wraps the current list; a later setScheduledJobInfo swaps in a new list, so
        // views taken earlier keep showing the old items.
        return Collections.unmodifiableCollection(m_info);
    }

    /**
     * sets the scheduled job info
     * 
     * @param info
     *            the job info
     */
    public void setScheduledJobInfo(final Collection<ScheduledItem> info) {
        // Copying isolates this response from later changes to the caller's collection. It also
        // makes the runtime type LinkedList, which the cast in readExternal expects.
        m_info = new LinkedList<ScheduledItem>(info);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean success() {
        return m_success;
    }

    /**
     * sets the success flag
     * 
     * @param success
     *            success of the operation
     */
    public void setSuccess(final boolean success) {
        m_success = success;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Server2Message getServerMessage() {
        return m_msg;
    }

    /**
     * sets the server message
     * 
     * @param msg
     *            the message
     */
    public void setServerMessage(final Server2Message msg) {
        m_msg = msg;
    }

    /**
     * Default Ctor required for externalization.
     */
    public SchedJobInfoResponse() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_success = in.readBoolean();
        m_msg = (Server2Message)in.readObject();
        // Only the LinkedList type is checked at runtime; element types are not verified until
        // items are used as ScheduledItem.
        m_info = (LinkedList<ScheduledItem>)in.readObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeBoolean(m_success);
        out.writeObject(m_msg);
        out.writeObject(m_info);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // For example, a list of three items gives "SchedExecJobInfo: #3".
        return new StringBuilder("SchedExecJobInfo: #").append(m_info.size()).toString();
    }
}
