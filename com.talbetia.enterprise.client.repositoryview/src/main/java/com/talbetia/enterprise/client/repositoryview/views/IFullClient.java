package com.talbetia.enterprise.client.repositoryview.views;

/**
 * Used to check presence of full client and get respective default server.
 *
 */
public interface IFullClient {

        boolean isFullClientPresent();

        String getDefaultServer();
}
