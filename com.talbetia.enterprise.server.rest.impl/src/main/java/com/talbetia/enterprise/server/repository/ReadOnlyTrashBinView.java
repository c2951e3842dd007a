package com.talbetia.enterprise.server.repository;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

/**
 * A view for reading the recycle bin. It holds the repository's read lock until it is closed.
 */
public class ReadOnlyTrashBinView implements AutoCloseable {

    final TrashManager m_trash;

    private final Lock m_lockHeld;

    ReadOnlyTrashBinView(final TrashManager trash, final Lock lockHeld) {
        m_trash = trash;
        m_lockHeld = lockHeld;
    }

    /**
     * @return the entries of the recycle bin
     * @throws IOException if the recycle bin cannot be read
     */
    public List<RepositoryCacheTrashItem> getContent() throws IOException {
        return m_trash.getContent();
    }

    /**
     * @param id an entry's id
     * @return the entry, if it exists
     * @throws IOException if the recycle bin cannot be read
     */
    public Optional<RepositoryCacheTrashItem> getItem(final UUID id) throws IOException {
        return m_trash.getItem(id);
    }

    /**
     * Releases the view's lock.
     */
    @Override
    public void close() {
        m_lockHeld.unlock();
    }
}
