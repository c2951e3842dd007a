/*
 * Registers the REST-based mountpoint file system type and wires its connection factory, URI
 * exporters, workflow awareness and test initializer into a single descriptor.
 */
package com.talbetia.enterprise.client.filehandling.mountpoint;

import org.knime.filehandling.core.connections.config.MountpointFSConnectionConfig;
import org.knime.filehandling.core.connections.meta.FSType;
import org.knime.filehandling.core.connections.meta.FSTypeRegistry;
import org.knime.filehandling.core.connections.meta.base.BaseFSDescriptor;
import org.knime.filehandling.core.connections.meta.base.BaseFSDescriptorProvider;
import org.knime.filehandling.core.connections.uriexport.URIExporterIDs;
import org.knime.filehandling.core.fs.knime.mountpoint.export.LegacyKNIMEUrlExporterFactory;

/**
 * Descriptor provider. Describes the FS type, the connection factory, the URI exporters and the test initializer
 * provider.
 */
public class RestMountpointFSDescriptorProvider extends BaseFSDescriptorProvider {

    /**
     * getOrCreateFSType returns the already registered type on later calls, so this constant and
     * the test initializer provider's getFSType refer to the same type.
     */
    static final FSType FS_TYPE =
        FSTypeRegistry.getOrCreateFSType("knime-rest-mountpoint", "Mountpoint (REST-based)");

    public RestMountpointFSDescriptorProvider() {
        // The factory casts every incoming config to MountpointFSConnectionConfig, so configs of
        // other types fail with a ClassCastException. Both the default and the legacy URL exporter
        // IDs map to the same legacy exporter instance.
        super(FS_TYPE, new BaseFSDescriptor.Builder() //
            .withConnectionFactory(config -> new RestMountpointFSConnection((MountpointFSConnectionConfig)config)) //
            .withURIExporterFactory(URIExporterIDs.DEFAULT, LegacyKNIMEUrlExporterFactory.getInstance())
            .withURIExporterFactory(URIExporterIDs.LEGACY_KNIME_URL, LegacyKNIMEUrlExporterFactory.getInstance()) //
            .withIsWorkflowAware(true) //
            .withTestInitializerProvider(new RestMountpointFSTestInitializerProvider()) //
            .build());
    }
}
