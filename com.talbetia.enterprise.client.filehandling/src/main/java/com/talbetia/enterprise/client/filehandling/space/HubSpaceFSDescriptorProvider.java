/*
 * Registers the SPACE file system type. Its connection factory casts the generic config to
 * SpaceFSConnectionConfig and builds a HubSpaceFSConnection. The descriptor is workflow-aware,
 * uses the default path URI exporter and registers no test initializer provider.
 */
package com.talbetia.enterprise.client.filehandling.space;

import org.knime.filehandling.core.connections.config.SpaceFSConnectionConfig;
import org.knime.filehandling.core.connections.meta.FSType;
import org.knime.filehandling.core.connections.meta.base.BaseFSDescriptor;
import org.knime.filehandling.core.connections.meta.base.BaseFSDescriptorProvider;
import org.knime.filehandling.core.connections.uriexport.URIExporterIDs;
import org.knime.filehandling.core.connections.uriexport.base.PathURIExporterFactory;

/**
 * FSDescriptorProvider for {@link FSType#SPACE}.
 *
 */
public class HubSpaceFSDescriptorProvider extends BaseFSDescriptorProvider {

    public HubSpaceFSDescriptorProvider() {
        super(FSType.SPACE, //
                new BaseFSDescriptor.Builder() //
                    .withConnectionFactory(config -> new HubSpaceFSConnection((SpaceFSConnectionConfig) config)) //
                    .withIsWorkflowAware(true) //
                    .withURIExporterFactory(URIExporterIDs.DEFAULT, PathURIExporterFactory.getInstance()) //
                    .build());
    }


}
