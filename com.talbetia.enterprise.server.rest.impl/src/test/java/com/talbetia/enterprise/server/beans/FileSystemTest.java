/*
 * Runs each scenario of FileSystemClient as its own JUnit test, so a failure is reported under
 * that scenario's name. Every test method makes one call to the inherited client helper, passing
 * the FileSystemClient class and a scenario name. The methods keep no fields and pass nothing to
 * one another. Each one's only input is that name string.
 */
package com.talbetia.enterprise.server.beans;

import org.junit.Test;

/**
 * The jobs of the <code>knimefs</code> file system and of the download and upload applications, each through their
 * classes in the client's framework against the started server, behind the welcome's licence refusal (see {@link
 * FileSystemClient}).
 */
public class FileSystemTest extends AbstractRemoteApiTest {

    /**
     * Each test passes a name identical to its own method name, so the two must be renamed
     * together.
     */
    @Test
    public void signIn() throws Throwable {
        client(FileSystemClient.class, "signIn");
    }

    @Test
    public void stores() throws Throwable {
        client(FileSystemClient.class, "stores");
    }

    @Test
    public void storeWithoutPort() throws Throwable {
        client(FileSystemClient.class, "storeWithoutPort");
    }

    @Test
    public void browse() throws Throwable {
        client(FileSystemClient.class, "browse");
    }

    @Test
    public void streams() throws Throwable {
        client(FileSystemClient.class, "streams");
    }

    @Test
    public void changes() throws Throwable {
        client(FileSystemClient.class, "changes");
    }

    @Test
    public void metaInfoAndPermissions() throws Throwable {
        client(FileSystemClient.class, "metaInfoAndPermissions");
    }

    @Test
    public void snapshots() throws Throwable {
        client(FileSystemClient.class, "snapshots");
    }

    @Test
    public void job() throws Throwable {
        client(FileSystemClient.class, "job");
    }

    @Test
    public void jobVariablesFailure() throws Throwable {
        client(FileSystemClient.class, "jobVariablesFailure");
    }

    @Test
    public void schedule() throws Throwable {
        client(FileSystemClient.class, "schedule");
    }

    @Test
    public void downloadApplication() throws Throwable {
        client(FileSystemClient.class, "downloadApplication");
    }

    @Test
    public void uploadApplication() throws Throwable {
        client(FileSystemClient.class, "uploadApplication");
    }

    @Test
    public void uploadFailure() throws Throwable {
        client(FileSystemClient.class, "uploadFailure");
    }
}
