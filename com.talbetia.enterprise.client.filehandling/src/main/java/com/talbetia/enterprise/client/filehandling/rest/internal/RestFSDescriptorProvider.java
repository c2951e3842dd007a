/*
 * Registers the REST file system type with the file handling framework. The constructor passes the
 * type ID together with a descriptor whose connection factory opens a RestFSConnection, which is
 * marked workflow-aware, exports URIs with the default path exporter and supplies
 * RestFSTestInitializerProvider for tests.
 */
package com.talbetia.enterprise.client.filehandling.rest.internal;

import com.talbetia.enterprise.client.filehandling.rest.RestFSConnection;
import com.talbetia.enterprise.client.filehandling.rest.RestFSConnectionConfig;

import java.io.IOException;

import org.knime.filehandling.core.connections.meta.base.BaseFSDescriptor;
import org.knime.filehandling.core.connections.meta.base.BaseFSDescriptorProvider;
import org.knime.filehandling.core.connections.uriexport.URIExporterIDs;
import org.knime.filehandling.core.connections.uriexport.base.PathURIExporterFactory;

/**
 * Descriptor provider for the REST file system.
 */
public class RestFSDescriptorProvider extends BaseFSDescriptorProvider {

    /**
     * Opens the connection for the factory lambda below; any IOException from the RestFSConnection
     * constructor propagates to whoever asks the descriptor for a connection.
     */
    private static RestFSConnection createConnection(final RestFSConnectionConfig config) throws IOException {
        return new RestFSConnection(config);
    }

    public RestFSDescriptorProvider() {
        // The factory casts the generic config to RestFSConnectionConfig, so passing any other
        // config type fails with a ClassCastException.
        super(RestFSConnectionConfig.FS_TYPE, //
                new BaseFSDescriptor.Builder() //
                    .withConnectionFactory(config -> createConnection((RestFSConnectionConfig) config)) //
                    .withIsWorkflowAware(true) //
                    .withURIExporterFactory(URIExporterIDs.DEFAULT, PathURIExporterFactory.getInstance()) //
                    .withTestInitializerProvider(new RestFSTestInitializerProvider())
                    .build());
    }
}
