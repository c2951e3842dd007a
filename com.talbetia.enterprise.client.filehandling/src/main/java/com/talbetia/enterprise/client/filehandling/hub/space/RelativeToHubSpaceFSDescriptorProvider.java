/*
 * Registers the descriptor for the RELATIVE_TO_SPACE file system type, whose connection factory
 * chooses an implementation by where the current workflow is stored. On Hub it builds a
 * HubSpaceFSConnection that reads space and version from the workflow context. Elsewhere it
 * rewrites the config as mountpoint-relative and delegates to the registered
 * relative-to-mountpoint factory, keeping a space-relative location spec. Both the default and
 * legacy URL exporter IDs map to the same space-relative legacy KNIME URL exporter.
 */
package com.talbetia.enterprise.client.filehandling.hub.space;

import java.io.IOException;

import org.knime.filehandling.core.connections.DefaultFSLocationSpec;
import org.knime.filehandling.core.connections.FSCategory;
import org.knime.filehandling.core.connections.FSConnection;
import org.knime.filehandling.core.connections.RelativeTo;
import org.knime.filehandling.core.connections.config.RelativeToFSConnectionConfig;
import org.knime.filehandling.core.connections.meta.FSConnectionConfig;
import org.knime.filehandling.core.connections.meta.FSDescriptorRegistry;
import org.knime.filehandling.core.connections.meta.FSType;
import org.knime.filehandling.core.connections.meta.base.BaseFSDescriptor;
import org.knime.filehandling.core.connections.meta.base.BaseFSDescriptorProvider;
import org.knime.filehandling.core.connections.uriexport.URIExporterIDs;
import org.knime.filehandling.core.fs.knime.relativeto.export.LegacyKNIMEUrlExporterFactory;
import org.knime.filehandling.core.util.WorkflowContextUtil;

public class RelativeToHubSpaceFSDescriptorProvider extends BaseFSDescriptorProvider {

    public RelativeToHubSpaceFSDescriptorProvider() {
        super(FSType.RELATIVE_TO_SPACE, //
                new BaseFSDescriptor.Builder() //
                        .withConnectionFactory(
                                (final FSConnectionConfig cfg) -> createConnection((RelativeToFSConnectionConfig) cfg)) //
                        .withIsWorkflowAware(true) //
                        .withURIExporterFactory(URIExporterIDs.DEFAULT,
                                LegacyKNIMEUrlExporterFactory.getSpaceRelativeInstance()) //
                        .withURIExporterFactory(URIExporterIDs.LEGACY_KNIME_URL,
                                LegacyKNIMEUrlExporterFactory.getSpaceRelativeInstance()) //
                        .build());
    }

    private static FSConnection createConnection(final RelativeToFSConnectionConfig cfg) throws IOException {
        // This check is needed because the Hub-backed path fails its state check when the workflow
        // is not stored on Hub.
        if (WorkflowContextUtil.isCurrentWorkflowOnHub()) {
            return new HubSpaceFSConnection(cfg);
        } else {
            return createFallbackMountpointRelativeFSConnection(cfg);
        }
    }

    private static FSConnection createFallbackMountpointRelativeFSConnection(final RelativeToFSConnectionConfig cfg)
            throws IOException {
        // Outside of a Hub workflow, fall back to a mountpoint-relative file system
        // that still reports a space-relative location spec.
        final RelativeToFSConnectionConfig fallbackCfg;
        // A connected file system keeps its working directory and timeouts; otherwise only the
        // mountpoint type is carried over.
        if (cfg.isConnectedFileSystem()) {
            fallbackCfg = new RelativeToFSConnectionConfig( //
                    cfg.getWorkingDirectory(), //
                    RelativeTo.MOUNTPOINT, //
                    cfg.getConnectionTimeout(), //
                    cfg.getReadTimeout());
        } else {
            fallbackCfg = new RelativeToFSConnectionConfig(RelativeTo.MOUNTPOINT);
        }
        // Overriding the location spec makes the fallback report the RELATIVE category with the
        // space settings value rather than a mountpoint one.
        fallbackCfg.setCustomFSLocationSpec(new DefaultFSLocationSpec(FSCategory.RELATIVE, RelativeTo.SPACE.getSettingsValue()));
        // Requires the relative-to-mountpoint descriptor to be registered; if it is absent the
        // connection fails with an IllegalStateException.
        return FSDescriptorRegistry.getFSDescriptor(FSType.RELATIVE_TO_MOUNTPOINT) //
                .orElseThrow(() -> new IllegalStateException("Relative-To mountpoint file system is not registered")) //
                .getConnectionFactory().createConnection(fallbackCfg);
    }
}
