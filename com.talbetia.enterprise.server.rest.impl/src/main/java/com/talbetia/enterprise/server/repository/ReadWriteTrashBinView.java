package com.talbetia.enterprise.server.repository;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.apache.commons.io.FileUtils;

/**
 * A view for reading and changing the recycle bin. It holds the repository's write lock until it is closed.
 */
public class ReadWriteTrashBinView extends ReadOnlyTrashBinView {

    ReadWriteTrashBinView(final TrashManager trash, final Lock lockHeld) {
        super(trash, lockHeld);
    }

    /**
     * Deletes an entry and its item for good.
     *
     * @param id the entry's id
     * @throws IOException if the entry cannot be deleted
     */
    public void deletePermanently(final UUID id) throws IOException {
        if (getItem(id).isEmpty()) {
            throw new NoSuchElementException("No recycle bin item with id " + id + " exists");
        }
        FileUtils.deleteDirectory(m_trash.getRoot().resolve(id.toString()).toFile());
    }
}
