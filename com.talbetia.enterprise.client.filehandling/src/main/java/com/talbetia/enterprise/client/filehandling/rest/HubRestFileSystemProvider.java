package com.talbetia.enterprise.client.filehandling.rest;

import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Space;

import java.io.IOException;

/**
 * The provider of a {@link RestFileSystem} over a Hub's repository, whose folders hold spaces: a directory made where
 * no space is above it is a space, which belongs to the owner of the folder it is made in.
 */
public class HubRestFileSystemProvider extends RestFileSystemProvider {

    @Override
    void createWorkflowGroup(final RestPath dir, final RestFileAttributes parent) throws IOException {
        for (RestPath p = dir.getParent(); p != null; p = p.getParent()) {
            if (getAttributes(p).getItem().getType() == RepositoryItem.Type.Space) {
                super.createWorkflowGroup(dir, parent);
                return;
            }
        }
        final RestClientWrapper client = client(dir);
        final String path = client.toRepositoryPath(dir.toString());
        call(dir, () -> {
            client.getRestServerContent().createWorkflowGroup(path,
                Space.builder(path).owner(parent.getItem().getOwner()).build());
            return null;
        });
    }
}
