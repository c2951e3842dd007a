/*
 * Runs each job of the remote API as its own JUnit test by passing the job's name to the inherited
 * client method, so a failing job is reported alone.
 */
package com.talbetia.enterprise.server.beans;

import org.junit.Test;

/**
 * The jobs of the remote API (EJB style), each through the client's {@link
 * com.talbetia.enterprise.client.beanlookup.ServerContext} and the app server's transport against the started server,
 * behind the welcome's licence refusal (see {@link RemoteApiClient}).
 */
public class RemoteApiTest extends AbstractRemoteApiTest {

    /**
     * Each test declares Throwable, so any failure from the client, checked or unchecked, fails
     * that test with its original type.
     */
    @Test
    public void signIn() throws Throwable {
        client("signIn");
    }

    @Test
    public void serverInformation() throws Throwable {
        client("serverInformation");
    }

    @Test
    public void repositoryContent() throws Throwable {
        client("repositoryContent");
    }

    @Test
    public void repositoryChanges() throws Throwable {
        client("repositoryChanges");
    }

    @Test
    public void workflowStreams() throws Throwable {
        client("workflowStreams");
    }

    @Test
    public void dataFiles() throws Throwable {
        client("dataFiles");
    }

    @Test
    public void failedDownload() throws Throwable {
        // Runs like the others: with no expected exception on the annotation, any expected failure
        // must be handled inside the job.
        client("failedDownload");
    }

    @Test
    public void permissions() throws Throwable {
        client("permissions");
    }

    @Test
    public void recycleBin() throws Throwable {
        client("recycleBin");
    }

    @Test
    public void snapshots() throws Throwable {
        client("snapshots");
    }

    @Test
    public void jobs() throws Throwable {
        client("jobs");
    }

    @Test
    public void jobErrors() throws Throwable {
        client("jobErrors");
    }

    @Test
    public void schedules() throws Throwable {
        client("schedules");
    }

    /**
     * JUnit fixes no order for these methods, so no job may rely on another having run.
     */
    @Test
    public void jobPool() throws Throwable {
        client("jobPool");
    }
}
