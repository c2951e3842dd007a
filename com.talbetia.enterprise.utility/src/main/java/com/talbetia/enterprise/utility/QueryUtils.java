package com.talbetia.enterprise.utility;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/** Utilities for query portions of URIs. Many of the REST requests
 * have respective boolean parameters that are derived from the
 * respective URI query parameters.
 * 
 */
public final class QueryUtils {
    
    /** Separator between path and query. */
    public static final char QUERY_SEPARATOR = '?';
    /** Query portion to request execution.  */
    public static final String QUERY_EXEC = "exec";
    /** Query portion for scheduled execution. */
    public static final String QUERY_SCHEDULED = "scheduled";
    
    private QueryUtils() {
    }

    /** Returns a unique job ID that identifies a running job for the given URI.
     * @param uri The request URI
     * @return A unique ID or null if there is no such portion in the query.
     */
    public static String getExecIDFromURI(final URI uri) {
        Map<String, String[]> query =
            parseQueryParams(uri.getRawQuery());
        // A URI without a query has a null raw query, which yields an empty map and so null here.
        if (query.size() == 0) {
            return null;
        }
        String[] id = query.get(QUERY_EXEC);
        if (id == null || id.length == 0) {
            return null;
        }
        // Only the first value is returned. "exec=a,b" gives "a", and a bare "exec" gives an empty
        // array and so null.
        return id[0];
    }
    
    /** Returns the query portion (ready to append to the URI), that 
     * was used to generate the ID given as argument.
     * @param id The object returned by {@link #getExecIDFromURI(URI)}
     */
    public static String getExecQueryFromID(final Object id) {
        // id must not be null. It is appended without encoding, so it reads back unchanged only if
        // it holds no '&', ',' or '%'.
        return QUERY_EXEC + "=" + id.toString();
    }

    /** Returns the query portion (ready to append to the URI), that
     * was used to generate the scheduled job ID given as argument.
     * @param id The object returned by {@link #getScheduledIDFromURI(URI)}
     */
    public static String getScheduledQueryFromID(final Object id) {
        return QUERY_SCHEDULED + "=" + id.toString();
    }

    /** Returns a unique job ID that identifies a scheduled job for the given URI.
     * This is the name of the job used for the queue plus the first argument of the 
     * job. 
     * @param uri The request URI
     * @return the queue and first argument, <code>;</code> separated.
     */
    public static String getScheduledIDFromURI(final URI uri) {
        Map<String, String[]> query =
            parseQueryParams(uri.getRawQuery());
        if (query.size() == 0) {
            return null;
        }
        String[] id = query.get(QUERY_SCHEDULED);
        if (id == null || id.length == 0) {
            return null;
        }
        return id[0];
    }

    /** Splits a raw query into its parameters; comma separated values are
     * URL-decoded individually.
     * @param params the raw query, may be null
     * @return map from parameter name to its values, never null
     */
    public static Map<String, String[]> parseQueryParams(String params)
             {
        Map<String, String[]> result = new HashMap<String, String[]>();
        if (params == null || params.isEmpty()) {
            return result;
        }
        // Example: "exec=a%20b,c&flag" gives {"exec": ["a b", "c"], "flag": []}. A repeated name
        // keeps only its last occurrence.
        String[] paramArray = params.split("&");
        for (String oneParam : paramArray) {
            // Only the first '=' splits name from value, so "k=a=b" maps k to ["a=b"].
            int equals = oneParam.indexOf('=');
            if (equals >= 0) {
                String valString = oneParam.substring(equals + 1);
                // Values are split on commas before decoding, so an encoded "%2C" stays inside one
                // value. "k=" yields one empty string.
                String[] vals = valString.split(",");
                for (int i = 0; i < vals.length; i++) {
                    vals[i] = decode(vals[i]);
                }
                // A name that has a value is stored undecoded; only a bare name (line 565) is
                // decoded.
                result.put(oneParam.substring(0, equals), vals);
            } else {
                String s = decode(oneParam);
                result.put(s, new String[0]);
            }
        }
        return result;
    }
    
    private static String decode(final String s) {
    	String result = s;
    	try {
			// URLDecoder also turns '+' into a space and throws IllegalArgumentException on a
			// malformed '%' escape.
			result = URLDecoder.decode(s,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, keep the raw string
        }
        return result;
    }

}
