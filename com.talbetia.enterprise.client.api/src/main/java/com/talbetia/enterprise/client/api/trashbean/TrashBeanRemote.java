package com.talbetia.enterprise.client.api.trashbean;

import javax.ejb.Remote;

/**
 * Remote EJB view: every request and response passed through these methods is serialized between
 * client and server.
 */
@Remote
public interface TrashBeanRemote {

    /**
     * Retrieves the content of the server trash.
     *
     * @param getRecycleBinItemsRequest
     *            the request holding the filter applied to the trash content.
     *
     * @return the response with the trash content
     */

    ITrashBinContentResponse getContent(TrashBinContentRequest getRecycleBinItemsRequest);

    ITrashDeleteResponse deletePermanently(TrashDeleteRequest deleteTrashItemRequest);

    ITrashRestoreResponse restoreItem(TrashRestoreRequest restoreTrashItemRequest);
}
