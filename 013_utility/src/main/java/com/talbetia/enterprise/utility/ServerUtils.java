package com.talbetia.enterprise.utility;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Utility methods used by client and server.
 *  
 */
public final class ServerUtils {

    /**
     * SimpleDateFormat is not thread-safe; all use is guarded by synchronizing on this instance
     * (line 653).
     */
    private static final SimpleDateFormat JOB_DATE_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");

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
    
    /** Generates default job name from workflow name and current time.
     * @param workflowName name (e.g. "workflow x")
     * @return a string: "workflow x 2013-05-08 13.15.01"
     */
    public static String getDefaultJobName(final String workflowName) {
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
        synchronized (JOB_DATE_FORMAT) {
            b.append(JOB_DATE_FORMAT.format(new Date()));
        }
        return b.toString();
    }
}
