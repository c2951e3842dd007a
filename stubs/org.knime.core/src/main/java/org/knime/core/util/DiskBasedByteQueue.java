/*
 * Stand-in for the desktop analytics platform's class of the same name (org.knime.core.util.DiskBasedByteQueue):
 * only the members this project calls.
 */
package org.knime.core.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A queue of bytes between a writer thread and a reader thread. The writer's bytes are collected in memory up to a
 * limit and then appended to a temporary file; the reader takes them in order and waits for more until the writer
 * closes the queue. If the reader gives up ({@link #cleanup()}), further writes fail with
 * {@link QueueClosedException}.
 */
public class DiskBasedByteQueue extends OutputStream {

    private final Path m_file;

    private final byte[] m_buffer;

    private final int m_chunkSize;

    private int m_buffered;

    private long m_written;

    private boolean m_closed;

    private boolean m_cleanedUp;

    /**
     * @param tempDir the folder for the temporary file
     * @param name a name for the queue (part of the temporary file's name)
     * @param chunkSize how many bytes the reader takes at once
     * @param memoryLimit how many bytes are collected in memory before they go to the file
     * @throws IOException if the temporary file cannot be created
     */
    public DiskBasedByteQueue(final Path tempDir, final String name, final int chunkSize, final int memoryLimit)
        throws IOException {
        Files.createDirectories(tempDir);
        m_file = Files.createTempFile(tempDir, "queue-" + name.replaceAll("[^A-Za-z0-9._-]", "_") + "-", ".bin");
        m_buffer = new byte[memoryLimit];
        m_chunkSize = chunkSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final int b) throws IOException {
        write(new byte[]{(byte)b}, 0, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void write(final byte[] b, final int off, final int len) throws IOException {
        if (m_cleanedUp) {
            throw new QueueClosedException("The reader of the queue is gone");
        }
        if (m_closed) {
            throw new IOException("The queue is closed");
        }
        if (m_buffered + len > m_buffer.length) {
            flushBuffer();
        }
        if (len > m_buffer.length) {
            append(b, off, len);
        } else {
            System.arraycopy(b, off, m_buffer, m_buffered, len);
            m_buffered += len;
        }
    }

    /**
     * Hands the bytes collected so far to the reader.
     *
     * @throws IOException if the file cannot be written
     */
    @Override
    public synchronized void flush() throws IOException {
        if (!m_cleanedUp) {
            flushBuffer();
        }
    }

    private void flushBuffer() throws IOException {
        if (m_buffered > 0) {
            append(m_buffer, 0, m_buffered);
            m_buffered = 0;
        }
    }

    private void append(final byte[] b, final int off, final int len) throws IOException {
        try (OutputStream out = Files.newOutputStream(m_file, java.nio.file.StandardOpenOption.APPEND)) {
            out.write(b, off, len);
        }
        m_written += len;
        notifyAll();
    }

    /**
     * Ends the writing; the reader gets the remaining bytes. Closing twice has no further effect.
     *
     * @throws IOException if the file cannot be written
     */
    @Override
    public synchronized void close() throws IOException {
        if (!m_closed) {
            if (!m_cleanedUp) {
                flushBuffer();
            }
            m_closed = true;
            notifyAll();
        }
    }

    /**
     * Reads all bytes from the queue, as the writer writes them, until the writer closes it.
     *
     * @param out where the bytes go
     * @throws IOException if reading or writing fails
     * @throws InterruptedException if interrupted while waiting for the writer
     */
    public void transferTo(final OutputStream out) throws IOException, InterruptedException {
        final byte[] chunk = new byte[m_chunkSize];
        long read = 0;
        try (RandomAccessFile in = new RandomAccessFile(m_file.toFile(), "r")) {
            while (true) {
                final long available;
                synchronized (this) {
                    while ((m_written == read) && !m_closed && !m_cleanedUp) {
                        wait();
                    }
                    if (m_cleanedUp || ((m_written == read) && m_closed)) {
                        return;
                    }
                    available = m_written;
                }
                in.seek(read);
                while (read < available) {
                    final int n = in.read(chunk, 0, (int)Math.min(chunk.length, available - read));
                    out.write(chunk, 0, n);
                    read += n;
                }
            }
        }
    }

    /**
     * Drops the queue and its temporary file; a writer still writing gets a {@link QueueClosedException}.
     */
    public synchronized void cleanup() {
        m_cleanedUp = true;
        notifyAll();
        try {
            Files.deleteIfExists(m_file);
        } catch (IOException ex) { // NOSONAR the file goes with the temp folder
        }
    }

    /**
     * Thrown to the writer when the reader dropped the queue.
     */
    public static class QueueClosedException extends IOException {
        private static final long serialVersionUID = 1L;

        /**
         * @param message the detail message
         */
        public QueueClosedException(final String message) {
            super(message);
        }
    }
}
