/*
 * Stand-in for the desktop analytics platform's transfer of the same name
 * (org.knime.workbench.ui.navigator.RemoteFileTransfer): only the members the repository view calls.
 */
package org.knime.workbench.ui.navigator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drag and drop of remote files: the drag source puts the files' URIs on the transfer; the drop side receives the
 * local files that the drag source (a {@link FileContentProvider} registered here and set as tag) writes for them.
 */
public final class RemoteFileTransfer extends ByteArrayTransfer {

    /** Writes the content of dragged remote files into local files. */
    public interface FileContentProvider {
        /**
         * @param eventData the URIs of the dragged files
         * @param tag the tag set by the drag source that started the drag
         * @return the local files written, or null if this provider did not start the drag or failed
         */
        String[] writeFile(URI[] eventData, Object tag);
    }

    private static final String TYPE_NAME = "remote-file-transfer";

    private static final int TYPE_ID = registerType(TYPE_NAME);

    private static final RemoteFileTransfer INSTANCE = new RemoteFileTransfer();

    private final CopyOnWriteArrayList<FileContentProvider> m_sources = new CopyOnWriteArrayList<>();

    private volatile Object m_tag;

    private RemoteFileTransfer() {
    }

    /** @return the transfer */
    public static RemoteFileTransfer getInstance() {
        return INSTANCE;
    }

    /** @param tag identifies the drag source of the current drag, null when it ended */
    public void setTag(final Object tag) {
        m_tag = tag;
    }

    /** @param source a provider asked for the content of dropped files */
    public void addDragSource(final FileContentProvider source) {
        m_sources.add(source);
    }

    /** @param source a provider no longer asked */
    public void removeDragSource(final FileContentProvider source) {
        m_sources.remove(source);
    }

    /** {@inheritDoc} */
    @Override
    protected String[] getTypeNames() {
        return new String[]{TYPE_NAME};
    }

    /** {@inheritDoc} */
    @Override
    protected int[] getTypeIds() {
        return new int[]{TYPE_ID};
    }

    /** Writes the URIs of the dragged files. {@inheritDoc} */
    @Override
    protected void javaToNative(final Object object, final TransferData transferData) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            final URI[] uris = (URI[])object;
            out.writeInt(uris.length);
            for (URI uri : uris) {
                out.writeUTF(uri.toString());
            }
        } catch (IOException e) {
            return;
        }
        super.javaToNative(bytes.toByteArray(), transferData);
    }

    /** Reads the URIs and returns the local files that the drag source writes for them. {@inheritDoc} */
    @Override
    protected Object nativeToJava(final TransferData transferData) {
        final byte[] bytes = (byte[])super.nativeToJava(transferData);
        if (bytes == null) {
            return null;
        }
        final URI[] uris;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            uris = new URI[in.readInt()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = URI.create(in.readUTF());
            }
        } catch (IOException e) {
            return null;
        }
        for (FileContentProvider source : m_sources) {
            final String[] files = source.writeFile(uris, m_tag);
            if (files != null) {
                return files;
            }
        }
        return null;
    }
}
