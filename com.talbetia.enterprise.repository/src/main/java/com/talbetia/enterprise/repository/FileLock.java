package com.talbetia.enterprise.repository;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * Holds access into a directory (two operations: read and write access). One
 * can have several readers at a time but no writers. One can have only one
 * writer. Together, exactly one of the two operations can be enabled.
 *
 */
public class FileLock {

    /**
     * All lock files live in this subdirectory of the locked directory. Every process sharing the
     * directory must use the same name, because the files themselves are the whole lock state.
     */
    private static final String LOCKDIR = ".accesslockDir";
    private static final String WRITELOCK = "writeLock";
    private static final String HOLDLOCK = "holdLock";
    private static final String READLOCK_PREFIX = "readLock";
    private static final String SEMAPHORE = ".sema";
    /**
     * acquireSemaphore gives up after about DEF_TIMEOUT ms. Between tries it sleeps 100 to 499 ms
     * (nextInt(400) + 100), randomised so that waiting processes don't retry in lockstep.
     */
    private static final int DEF_TIMEOUT = 5000;
    private static final int MAX_WAIT_FOR_SEMA = 400;

    /**
     * Returns the Directory which is used to read and write lock files.
     *
     * @param dir The directory to lock.
     * @return The directory.
     */
    private static File getAccessLockDirectory(final File dir) {
        // An invalid dir throws here. Callers reach this through acquireSemaphore before their own
        // try block, so the IllegalArgumentException goes straight to the caller of the public
        // method.
        if (dir == null || !dir.isDirectory()) {
            throw new IllegalArgumentException("Invalid dir to lock.");
        }
        File lockDir = new File(dir, LOCKDIR);
        // mkdir can fail quietly, for example when another process created the directory first;
        // the checks below decide whether it is usable.
        if (!lockDir.exists()) {
            lockDir.mkdir();
        }
        if (!lockDir.isDirectory() || !lockDir.canWrite()) {
            throw new IllegalArgumentException("Can't create access locks.");
        }
        return lockDir;
    }

    private static File getSemaFile(final File dir) {
        return new File(getAccessLockDirectory(dir), SEMAPHORE);
    }

    private static File getWriteFile(final File dir) {
        return new File(getAccessLockDirectory(dir), WRITELOCK);
    }

    private static File getHoldFile(final File dir) {
        return new File(getAccessLockDirectory(dir), HOLDLOCK);
    }

    /*
     * A semaphore system to achieve atomic file creates or deletes within the
     * lock dir. To get this semaphore, the atomicity of file.createNewFile() is
     * exploited.
     */
    private static boolean acquireSemaphore(final File dir) {
        // The first attempt is immediate and the loop only runs on contention. An IOException from
        // createNewFile counts as a failed try.
        File sema = getSemaFile(dir);
        try {
            if (sema.createNewFile()) {
                return true;
            }
        } catch (IOException ioe) {
        }
        long time = System.currentTimeMillis();
        long end = time + DEF_TIMEOUT;
        Random r = new Random();
        while (time <= end) {
            try {
                // An interrupt only cuts one sleep short; the loop keeps trying until the
                // deadline.
                Thread.sleep(r.nextInt(MAX_WAIT_FOR_SEMA) + 100);
            } catch (InterruptedException ie) {
            }
            try {
                if (sema.createNewFile()) {
                    return true;
                }
            } catch (IOException ioe) {
            }
            time = System.currentTimeMillis();
        }
        return false;
    }

    /*
     * Removes the semaphore file from the lock-directory again. There is no
     * automatism to release an old lock if some application/client crashed or
     * simply waited too long.
     */
    private static void releaseSemaphore(final File dir) {
        // This deletes the file whoever created it, so it must only follow a true from
        // acquireSemaphore, as every caller here does.
        getSemaFile(dir).delete();
    }

    /*
     * A simple class that allows the representation and handling of a lock
     * handle. Such a handle is represented by a lock file, created in the
     * lock directory of the locked directory.
     */
    public static class LockHandle {
        /**
         * The kind of lock is read from the file name, and validity from m_lockedDir. invalidate()
         * clears only the directory and keeps the file reference.
         */
        private final File m_lockFile;
        private File m_lockedDir;

        private LockHandle(final File lockFile, final File lockedDir) {
            m_lockFile = lockFile;
            m_lockedDir = lockedDir;
        }

        private File getLockFile() {
            return m_lockFile;
        }

        private File getLockedDirectory() {
            return m_lockedDir;
        }

        void invalidate() {
            m_lockedDir = null;
        }

        public boolean isValid() {
            if (m_lockedDir != null) {
                return true;
            }
            return false;
        }

        public boolean isReadLock() {
            if (isValid() && m_lockFile.getName().startsWith(READLOCK_PREFIX)) {
                return true;
            }
            return false;
        }

        public boolean isWriteLock() {
            if (isValid() && m_lockFile.getName().equals(WRITELOCK)) {
                return true;
            }
            return false;
        }

        public boolean isHoldLock() {
            if (isValid() && m_lockFile.getName().equals(HOLDLOCK)) {
                return true;
            }
            return false;
        }

        public boolean locks(final File testDir) {
            // File.compareTo compares abstract pathnames, so a relative and an absolute path to
            // the same directory do not match.
            if (m_lockedDir != null && (testDir.compareTo(m_lockedDir) == 0)) {
                return true;
            }
            return false;
        }
    }

    /*
     * Creates an additional read access for the given directory. If the access
     * has not been locked before, it will be by this call. Returns null if the
     * lock could not be acquired.
     */
    public static LockHandle getReadLock(final File dir) {
        // Read locks are refused only while the write file exists; a hold file does not stop them.
        if (!acquireSemaphore(dir)) {
            return null;
        }
        try {
            // has locked for write
            if (getWriteFile(dir).exists()) {
                return null;
            }
            Random r = new Random();
            int maxNum = 1024 * 1024;
            File readLock;
            // Names are "readLock" plus 0..1048575. createNewFile returns false for a name already
            // taken, so the loop retries until a new file exists.
            do {
                readLock = new File(getAccessLockDirectory(dir),
                        READLOCK_PREFIX
                                + r.nextInt(maxNum));
            } while (!readLock.createNewFile());
            return new LockHandle(readLock, dir);
        } catch (Exception e) {
            return null;
        } finally {
            releaseSemaphore(dir);
        }
    }

    /*
     * Although taking the write lock in getOrWaitForWriteLock and turning it
     * into a read lock is not provided in the interface, it is still used
     * within this code. And we want exactly a handle and not any other File:
     * The intention is to prevent that a write handle is messed around with,
     * that it is left in a directory for example. That's why this method is
     * only allowed to work with appropriate handles (and also that this method
     * releases the lock that is passed by parameter.)
     */
    public static LockHandle getReadLock(final LockHandle writeLock) {
        if (!writeLock.isWriteLock()) {
            return null;
        }
        File dir = writeLock.getLockedDirectory();
        // The read file is created before the write file is deleted, both under the semaphore, so
        // the directory is never seen unlocked between the two steps.
        if (!acquireSemaphore(dir)) {
            return null;
        }
        try {
            Random r = new Random();
            int maxNum = 1024 * 1024;
            File readLock;
            do {
                readLock = new File(getAccessLockDirectory(dir),
                        READLOCK_PREFIX
                                + r.nextInt(maxNum));
            } while (!readLock.createNewFile());
            LockHandle result = new LockHandle(readLock, dir);
            releaseLock(writeLock);
            return result;
        } catch (Exception e) {
            // after exception: again return null,
            // the finally block will just be executed
        } finally {
            releaseSemaphore(dir);
        }
        return null;
    }

    /*
     * if the parameter return non-valid results, this is interpreted as if the
     * directory is read-locked also!!!
     */
    public static boolean isReadLocked(final File dir) {
        // Any doubt (no semaphore, an exception) answers true, so callers lean towards treating
        // the directory as locked.
        if (!acquireSemaphore(dir)) {
            return true;
        }
        try {
            File[] locks = getAccessLockDirectory(dir).listFiles();
            if (locks == null) {
                return false;
            }
            for (File f : locks) {
                if (f.getName().startsWith(READLOCK_PREFIX)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // after exception: again return true,
            // the finally block will just be executed
        } finally {
            releaseSemaphore(dir);
        }
        return true;
    }

    /*
     * if the parameter return non-valid results, this is interpreted as if the
     * directory is write-locked also!!!
     */
    public static boolean isWriteLocked(final File dir) {
        if (!acquireSemaphore(dir)) {
            return true;
        }
        try {
            // Only the write file counts; a hold file alone reports false.
            return getWriteFile(dir).exists();
        } catch (Exception e) {
            return true;
        } finally {
            releaseSemaphore(dir);
        }
    }

    /*
     * Returns a write lock - after waiting until all threads/processes have
     * released their read locks.
     */
    public static LockHandle getOrWaitForWriteLock(final File dir,
            final long timeout) {
        return getOrWaitForWriteLock(dir, null, timeout);
    }

    /*
     * Returns a write lock handle after waiting until all threads/processes
     * have released their read locks. The lock is created in a given directory
     * dir OR an already created hold lock is passed to this method.
     */
    private static LockHandle getOrWaitForWriteLock(final File dir,
            final LockHandle holdLock, final long timeout) {
        // check for the allowed combinations of parameters
        if (dir != null && holdLock != null) {
            throw new InternalError("Can't handle both: lock dir AND hold lock");
        }
        File lockDir = dir;
        if (lockDir == null) {
            lockDir = holdLock.getLockedDirectory();
        }

        if (!acquireSemaphore(lockDir)) {
            return null;
        }
        File wLock = null;
        try {
            // write locks to be created only if
            // - nobody else holds a hold lock (unless the hold lock is
            //   the one passed to this method)
            if ((holdLock == null) && getHoldFile(lockDir).exists()) {
                return null;
            }
            // - the write lock does not already exist
            wLock = getWriteFile(lockDir);
            // createNewFile fails if the write file already exists, so at most one writer gets
            // past here.
            if (!wLock.createNewFile()) {
                return null;
            }
        } catch (Exception e) {
            // after exception: again return null,
            // the finally block will just be executed
            return null;
        } finally {
            releaseSemaphore(lockDir);
        }

        // the semaphore is released; wait until no read lock is left
        long startTime = System.currentTimeMillis();
        while (true) {
            File[] locks = getAccessLockDirectory(lockDir).listFiles();
            boolean readLockExists = false;
            for (File f : locks) {
                if (f.getName().startsWith(READLOCK_PREFIX)) {
                    readLockExists = true;
                    break;
                }
            }
            if (!readLockExists) {
                // if a hold lock has been passed to this method:
                // that lock will be released
                if (holdLock != null) {
                    releaseLock(holdLock);
                }
                return new LockHandle(wLock, lockDir);
            }
            // On timeout or interrupt the write file is removed again, because a leftover file
            // would keep blocking readers.
            if (System.currentTimeMillis() > startTime + timeout) {
                wLock.delete();
                return null;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) {
                wLock.delete();
                return null;
            }
        }
    }

    public static LockHandle getOrWaitForWriteLock(final LockHandle holdLock,
            final long timeout) {
        // A handle whose file is gone is invalidated and refused.
        if (!holdLock.isValid() || !holdLock.getLockFile().exists()) {
            holdLock.invalidate();
            return null;
        }
        LockHandle wLock = getOrWaitForWriteLock(null, holdLock, timeout);
        if (wLock != null) {
            releaseLock(holdLock);
        }
        return wLock;
    }

    /*
     * A hold lock is a write lock that is not yet used because later, it is
     * given back to the system to temporarily hold back further read locks and
     * then be transformed into a write lock.
     */
    public static LockHandle getHoldLock(final File dir) {
        if (!acquireSemaphore(dir)) {
            return null;
        }
        try {
            // has locked for write
            if (getWriteFile(dir).exists()) {
                return null;
            }
            File holdFile = getHoldFile(dir);
            // createNewFile fails if the hold file exists, so each directory has at most one hold
            // lock at a time.
            if (!holdFile.createNewFile()) {
                return null;
            }
            return new LockHandle(holdFile, dir);
        } catch (Exception e) {
            // after exception: again return null,
            // the finally block will just be executed
        } finally {
            releaseSemaphore(dir);
        }
        return null;
    }

    /*
     * To release a lock, the entry file is removed (createNewFile() by the
     * according get*Lock() method, and removed now).
     */
    public static boolean releaseLock(final LockHandle lock) {
        // Success means the file no longer exists, so releasing an already deleted lock still
        // returns true and invalidates the handle.
        lock.getLockFile().delete();
        if (!lock.getLockFile().exists()) {
            lock.invalidate();
            return true;
        }
        return false;
    }
}
