/*
 * Stand-in for the desktop analytics platform's class of the same name (org.knime.core.util.CoreConstants):
 * only the members this project calls.
 */
package org.knime.core.util;

/**
 * Constants shared by the platform's core.
 */
public final class CoreConstants {

    private CoreConstants() {
    }

    /**
     * Jackson view that also writes the properties meant for stored artifacts (e.g. configurations with passwords).
     */
    public interface ArtifactsView {
    }
}
