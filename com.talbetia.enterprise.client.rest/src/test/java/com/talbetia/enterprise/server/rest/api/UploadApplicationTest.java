/*
 * Uploads local folders to the running server with UploadApplication.uploadWorkflow, using
 * credentials carried in the URI's user part, and reads the result back through the REST
 * repository listing. It also checks the REST client helpers for server information, licences and
 * profiles. Each test reuses the server address in rest and the request helpers inherited from
 * AbstractServerTest.
 */
package com.talbetia.enterprise.server.rest.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talbetia.enterprise.client.rest.RestClientTest;
import com.talbetia.enterprise.server.application.AbstractServerTest;
import com.talbetia.enterprise.server.rest.api.v4.licenses.ent.LicenseRequest;
import com.talbetia.enterprise.server.rest.client.info.ServerInformationClient;
import com.talbetia.enterprise.server.rest.client.licenses.LicenseClient;
import com.talbetia.enterprise.server.rest.client.profiles.ProfilesClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotAuthorizedException;

import org.junit.Test;

/**
 * {@link UploadApplication#uploadWorkflow(String, String, File)} and the REST client helpers against the
 * started server.
 */
public class UploadApplicationTest extends AbstractServerTest {

    /** A workflow, a group and a folder of files go into a group that is made; a file or a wrong password fail. */
    @Test
    public void uploadWorkflow() throws Exception {
        // Three upload sources go into one temporary directory: a single workflow, a group holding
        // a nested workflow and a meta file, and a plain folder with one text file.
        final Path local = Files.createTempDirectory("upload");
        final File flow = local.resolve("flow").toFile();
        RestClientTest.writeWorkflow(flow);
        final File group = local.resolve("group").toFile();
        RestClientTest.writeWorkflow(new File(group, "inner"));
        Files.writeString(group.toPath().resolve("workflowset.meta"), "<meta/>");
        final File files = local.resolve("files").toFile();
        files.mkdir();
        Files.writeString(files.toPath().resolve("a.txt"), "a");

        final String uri = rest.replace("http://", "http://admin:admin@");
        UploadApplication.uploadWorkflow(uri, "/Uploads/new/flow", flow);
        UploadApplication.uploadWorkflow(uri, "/Uploads/new/group", group);
        UploadApplication.uploadWorkflow(uri, "/Uploads/new/files", files);
        // With deep=true the whole subtree under /Uploads/new is listed. The assertions search the
        // raw JSON text, so they depend on "path" directly preceding "type" in each item.
        final String tree = text(get("/v4/repository/Uploads/new?deep=true", ADMIN));
        assertTrue(tree, tree.contains("\"path\":\"/Uploads/new/flow\",\"type\":\"Workflow\""));
        assertTrue(tree, tree.contains("\"path\":\"/Uploads/new/group/inner\",\"type\":\"Workflow\""));
        assertTrue(tree, tree.contains("\"path\":\"/Uploads/new/files\",\"type\":\"Data\""));

        // A single file, not a directory, is expected to be refused with FileNotFoundException.
        assertThrows(FileNotFoundException.class,
            () -> UploadApplication.uploadWorkflow(uri, "/Uploads/x", new File(files, "a.txt")));
        assertThrows(NotAuthorizedException.class,
            () -> UploadApplication.uploadWorkflow(rest.replace("http://", "http://admin:wrong@"), "/Uploads/x", flow));
    }

    /** A user name without a password in the URI signs in with an empty password. */
    @Test
    public void uploadWorkflowWithoutPassword() throws Exception {
        final File dir = Files.createTempDirectory("upload").toFile();
        // No password follows the user name here, and sign-in is expected to fail.
        assertThrows(NotAuthorizedException.class,
            () -> UploadApplication.uploadWorkflow(rest.replace("http://", "http://admin@"), "/Uploads/x", dir));
    }

    /** The server information, the licences (none) and the client profiles through the helpers. */
    @Test
    public void helpers() throws Exception {
        final URI address = new URI(rest);
        assertEquals("Server", new ServerInformationClient(address).getServerInformation().getMountId());

        // A profile folder is created under the server.data_path directory, so the profiles
        // endpoint has exactly the one profile "base" to report.
        final Path profile = Path.of(System.getProperty("server.data_path"), "profiles", "base");
        Files.createDirectories(profile);
        Files.writeString(profile.resolve("base.epf"), "key=value");
        final LicenseClient licenses = new LicenseClient(address);
        assertTrue(licenses.listAvailableLicenses().isEmpty());
        // Checking out a licence while none are available is expected to be rejected as a bad
        // request.
        assertThrows(BadRequestException.class, () -> licenses.checkoutLicenses(List.of("Desktop"),
            new LicenseRequest(null, "admin", List.of("AA:AA:AA:AA:AA:AA"))));
        final ProfilesClient profiles = new ProfilesClient(address);
        assertEquals(List.of("base"), profiles.getProfileList().getProfiles());
        try (InputStream zip = profiles.getProfiles(List.of("base"))) {
            // The archive is expected to list the directory entry first and then its single file.
            assertEquals(List.of("base/", "base/base.epf"), zipEntries(zip.readAllBytes()));
        }
    }
}
