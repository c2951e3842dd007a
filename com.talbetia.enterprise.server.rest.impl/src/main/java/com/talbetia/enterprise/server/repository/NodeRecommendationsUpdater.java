package com.talbetia.enterprise.server.repository;

import com.talbetia.enterprise.server.config.ServerConfig;

import java.nio.file.Path;

/**
 * Keeps the node recommendations that the server hands to clients.
 */
public final class NodeRecommendationsUpdater {

    private NodeRecommendationsUpdater() {
    }

    /**
     * @param config the server's settings
     * @return the file with the node recommendations (in the server's data folder; it may not exist)
     */
    public static Path getRecommendationFiles(final ServerConfig config) {
        return config.getDataRoot().resolve("recommendations").resolve("recommendations.json");
    }
}
