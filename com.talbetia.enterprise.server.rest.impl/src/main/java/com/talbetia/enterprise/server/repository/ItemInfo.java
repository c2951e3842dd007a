package com.talbetia.enterprise.server.repository;

import com.talbetia.enterprise.client.api.WorkflowPermission;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * What the server keeps about a repository item besides its content: its id, permissions, properties and upload
 * time. It is stored in a hidden file next to the item (see {@link RepositoryCacheItem#getInfoFile()}).
 */
final class ItemInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    UUID m_id = UUID.randomUUID();

    WorkflowPermission m_permissions;

    Map<String, String> m_properties = new HashMap<>();

    long m_uploaded = System.currentTimeMillis();

    ItemInfo(final WorkflowPermission permissions) {
        m_permissions = permissions;
    }

    static ItemInfo read(final Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file); ObjectInputStream ois = new ObjectInputStream(in)) {
            return (ItemInfo)ois.readObject();
        } catch (ClassNotFoundException ex) {
            throw new IOException("Unreadable item information in " + file, ex);
        }
    }

    void write(final Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file); ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(this);
        }
    }
}
