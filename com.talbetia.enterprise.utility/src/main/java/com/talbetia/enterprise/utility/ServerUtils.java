package com.talbetia.enterprise.utility;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/** Utility methods used by client and server.
 *  
 */
public final class ServerUtils {

    /** The time in a default job name. */
    private static final DateTimeFormatter JOB_DATE_FORMAT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm.ss");

    private ServerUtils() {
        
    }

    /** Writes a String to <code>out</code> handling null Strings.
     * @param out The stream to write to.
     * @param str The string to write (null allowed).
     * @throws IOException If that fails
     */
    public static void writeStringCheckNull(final ObjectOutput out,
            final String str) throws IOException {
        // A boolean presence flag precedes the string so null survives the round trip;
        // readStringCheckNull must read in the same order.
        out.writeBoolean((str != null));
        if (str != null) {
            // writeUTF throws UTFDataFormatException if the encoded string exceeds 65535 bytes.
            out.writeUTF(str);
        }
    }
    
    /** Reads a string written via {@link #writeStringCheckNull(ObjectOutput, 
     * String)}. 
     * @param in The stream to read from.
     * @return Null or the next string read from the stream.
     * @throws IOException If that fails.
     */
    public static String readStringCheckNull(final ObjectInput in) 
        throws IOException {
        if (in.readBoolean()) {
            return in.readUTF();
        } else {
            return null;
        }
    }
    
    /** Writes an object to <code>out</code> handling null objects.
     * @param out The stream to write to.
     * @param obj The object to write (null allowed).
     * @throws IOException If that fails
     */
    public static void writeObjectCheckNull(final ObjectOutput out, final Object obj) throws IOException {
        out.writeBoolean(obj != null);
        if (obj != null) {
            out.writeObject(obj);
        }
    }

    /** Reads an object written via {@link #writeObjectCheckNull(ObjectOutput, Object)}.
     * @param in The stream to read from.
     * @return Null or the next object read from the stream.
     * @throws IOException If that fails.
     * @throws ClassNotFoundException If the object's class is unknown.
     */
    public static Object readObjectCheckNull(final ObjectInput in) throws IOException, ClassNotFoundException {
        return in.readBoolean() ? in.readObject() : null;
    }

    /** Writes a String of any length to <code>out</code> handling null Strings (unlike
     * {@link #writeStringCheckNull(ObjectOutput, String)}, which is limited to 65535 bytes).
     * @param out The stream to write to.
     * @param str The string to write (null allowed).
     * @throws IOException If that fails
     */
    public static void writeLongStringCheckNull(final ObjectOutput out, final String str) throws IOException {
        out.writeBoolean(str != null);
        if (str != null) {
            final byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    /** Reads a string written via {@link #writeLongStringCheckNull(ObjectOutput, String)}.
     * @param in The stream to read from.
     * @return Null or the next string read from the stream.
     * @throws IOException If that fails.
     */
    public static String readLongStringCheckNull(final ObjectInput in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        final byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
    
    /** Generates default job name from workflow name and a time.
     * @param workflowName name (e.g. "workflow x")
     * @param time the time, e.g. now
     * @return a string: "workflow x 2013-05-08 13.15.01"
     */
    public static String getDefaultJobName(final String workflowName, final ZonedDateTime time) {
        StringBuilder b = new StringBuilder();
        if (workflowName != null) {
            b.append(workflowName);
        }
        // These are the same characters as KnimeServerConstants.ILLEGAL_FILENAME_CHARS. Slashes
        // are handled below as well, so the name can serve as a single path segment.
        String forbidden = "*?#:\"<>|";
        for (int i = 0; i < b.length(); i++) {
            char charAt = b.charAt(i);
            if (forbidden.indexOf(charAt) >= 0) {
                // A one-for-one replacement keeps the length unchanged, so the index loop stays
                // aligned. Example: "a/b:c" becomes "a_b_c 2013-05-08 13.15.01".
                b.replace(i, (i + 1), "_");
            } else if ((charAt == '/') || (charAt == '\\')) {
                b.replace(i, (i + 1), "_");
            }
        }
        // With a null or empty name the result is the timestamp alone, with no leading space.
        if (b.length() > 0) {
            b.append(' ');
        }
        b.append(JOB_DATE_FORMAT.format(time));
        return b.toString();
    }
}
