package com.talbetia.enterprise.client.api.schedulerbean;

import com.talbetia.enterprise.client.api.repositorybean.Server2Message;
import com.talbetia.enterprise.client.api.serveritem.ScheduledItem;

import java.util.Collection;

/** Return the info about the scheduled jobs.
 */
public interface ISchedJobInfoResponse {

    /**
     * Returns main info about the scheduled jobs.
     * @return main info
     */
    Collection<ScheduledItem> getScheduledJobInfo();

    /**
     * Returns success flag (true) or false.
     * @return true if the request succeeded
     */
    boolean success();

    /**
     * @return server message as sent to the client.
     */
    Server2Message getServerMessage();

}
