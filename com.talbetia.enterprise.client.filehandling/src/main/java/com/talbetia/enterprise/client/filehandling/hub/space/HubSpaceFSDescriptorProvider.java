/*
 * Registers the descriptor for the HUB_SPACE file system type. Its connection factory turns a
 * config into a HubSpaceFSConnection, marks the file system as workflow aware and uses path URIs
 * for default export.
 */
package com.talbetia.enterprise.client.filehandling.hub.space;

import org.knime.filehandling.core.connections.config.HubSpaceFSConnectionConfig;
import org.knime.filehandling.core.connections.meta.FSConnectionConfig;
import org.knime.filehandling.core.connections.meta.FSType;
import org.knime.filehandling.core.connections.meta.base.BaseFSDescriptor;
import org.knime.filehandling.core.connections.meta.base.BaseFSDescriptorProvider;
import org.knime.filehandling.core.connections.uriexport.URIExporterIDs;
import org.knime.filehandling.core.connections.uriexport.base.PathURIExporterFactory;

public class HubSpaceFSDescriptorProvider extends BaseFSDescriptorProvider {

    public HubSpaceFSDescriptorProvider() {
        super(FSType.HUB_SPACE, //
                new BaseFSDescriptor.Builder() //
                        .withConnectionFactory(
                                (final FSConnectionConfig cfg) -> new HubSpaceFSConnection((HubSpaceFSConnectionConfig) cfg)) //
                        .withIsWorkflowAware(true) //
                        .withURIExporterFactory(URIExporterIDs.DEFAULT, PathURIExporterFactory.getInstance()) //
                        .build());
    }

}
