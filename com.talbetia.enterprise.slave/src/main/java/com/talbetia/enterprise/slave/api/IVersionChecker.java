package com.talbetia.enterprise.slave.api;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.StringTokenizer;

/**
 * Interface used to test version compatibility between the client (master or slave) and server (slave or master).
 */
public interface IVersionChecker extends Remote, IRemoteObject {
    /**
     * Returns the version of the client (master or slave) as String
     * @return Version of the client (master or slave)
     * @throws RemoteException
     */
    public String getVersion() throws RemoteException;

    /**
     * Returns true, if the client (master or slave) supports the given version (slave or master respectively).
     * @param versionString String representation of the version to be supported (slave or master).
     * @return True if the client (master or slave) supports given version
     * @throws RemoteException
     */
    public boolean supportsVersion(final String versionString) throws RemoteException;
    
    /**
     * Helper class for version checker implementations.
     */
    final public static class VersionCheckerHelper {
        /*
         * Enforce private instance.
         */
        private VersionCheckerHelper() {}; 
        
        /**
         * Checks if the given version string (<i>versionString</i>) represents a larger or equal version than the given
         * compare version (<i>compareVersion</i>).
         * 
         * @param versionString string representation of the version to check (e.g. '2.0.1')
         * @param compareVersion version to check against
         * @return true if the given version string represents a larger or equal version
         */ 
        public static boolean isVersionStringLargerOrEqualThan(final String versionString,
            final int[] compareVersion) {
            if (versionString == null) {
                return false;
            }

            // Components are split on '.' and compared left to right; e.g. "2.0.1" against {2, 0}
            // is true, since tokens beyond the length of compareVersion are never read.
            StringTokenizer token = new StringTokenizer(versionString, ".");
            for (int compareRev : compareVersion) {
                // A version with fewer components than compareVersion counts as older: "2" against
                // {2, 0} is false.
                if (!token.hasMoreTokens()) {
                    return false;
                }
                try {
                    int versionRev = Integer.parseInt(token.nextToken());

                    // The first larger component decides, so "3.x" against {2, 5} is true without
                    // "x" ever being parsed.
                    if (versionRev > compareRev) {
                        return true;
                    }

                    if (versionRev >= compareRev) {
                        continue;
                    }
                    return false;
                } catch (NumberFormatException e) {
                    // A non-numeric component reached before a decision, such as "2.a" against {2,
                    // 0}, yields false.
                    return false;
                }
            }
            // All compared components were equal, or compareVersion was empty.
            return true;
        }
    }
}
