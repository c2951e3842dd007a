package com.talbetia.enterprise.server.mason;

/**
 * Holds the Mason media type constant only; the private constructor keeps it from being
 * instantiated.
 */
public final class MasonUtil {

    /**
     *
     * The {@link MediaType} used by MASON objects.
     */
    public static final String MEDIATYPE_APPLICATION_MASON = "application/vnd.mason+json";

    /**
     * Hidden constructor to prevent instantiation of an a utility class.
     */
    private MasonUtil() {
        // nothing to do here.
    }
}
