/*
 * Lists the client profiles by naming each subdirectory of the configured client-profiles root,
 * without reading any file contents. The names go into a list entity with the server namespace, a
 * self link and a templated link to the download resource. The response carries a cache header
 * that allows six hours of caching. If the root is missing, unreadable or not a directory, a
 * NoSuchElementException is thrown instead of returning a list.
 */
package com.talbetia.enterprise.server.rest.impl.v4.profiles;

import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.profiles.ProfileDownload;
import com.talbetia.enterprise.server.rest.api.v4.profiles.Profiles;
import com.talbetia.enterprise.server.rest.api.v4.profiles.ent.ProfileList;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.NoSuchElementException;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * A {@link Profiles} implementation that provides a list of profiles only, no file contents.
 *
 */
public class ProfilesImpl extends AbstractRESTService implements Profiles
{
    /** Lets clients and shared caches keep the profile list */
    private static final String CACHE_CONTROL = "public, max-age=21600"; // the maximum caching age is six hours

    /** {@inheritDoc} */
    @Override
    public Response getProfileList() throws IOException
    {
        Path prefDir = m_serverConfig.getClientProfilesRoot();
        // Both checks are needed: a readable regular file passes the first but would make
        // newDirectoryStream fail, and an unreadable directory passes the second.
        if (Files.isReadable(prefDir) && Files.isDirectory(prefDir))
        {
            ProfileList.ProfileListBuilder builder = ProfileList.builder();
            try (DirectoryStream<Path> dirContents = Files.newDirectoryStream(prefDir))
            {
                for (Path profilePath : dirContents)
                {
                    // Plain files at the top level are skipped, so the list names the same
                    // directories that the download resource zips when no profiles are requested.
                    if (Files.isDirectory(profilePath))
                    {
                        builder.addProfile(profilePath.getFileName().toString());
                    }
                }
            }
            // The download link is a URI template: the literal {?profiles} suffix lets a client
            // append a query such as ?profiles=a,b, which the download side splits on commas.
            ProfileList profileList = builder.addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE) // add namespace
                .addControl(Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build()) // add self-link
                .addControl(Control.builder(KnimeRelations.PROFILE_DOWNLOAD,
                    m_uriInfo.getBaseUriBuilder().path(ProfileDownload.class).build().toString() + "{?profiles}")
                    .build()) // add profile download link
                .build();
            return addProfileLink(Response.ok()) // 200: OK
                .entity(profileList) // our profile list
                .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL) // enable aggressive caching in the client
                .build();
        }
        else
        {
            // An existing but empty directory never reaches this point; it yields an empty list.
            throw new NoSuchElementException("No client profiles available on this server.");
        }
    }

}
