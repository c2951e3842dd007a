package com.talbetia.enterprise.server.beans;

import com.talbetia.enterprise.client.api.WorkflowDownloadBeanRemote;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateful;

/**
 * Streams a workflow, template or group of the repository to the client as a zip archive (taken when the download is
 * opened), without the items the user may not read.
 */
@Stateful
public class WorkflowDownloadBean extends FileDownloadBean implements WorkflowDownloadBeanRemote {

    private List<String> m_excluded = new ArrayList<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void open(final String path) throws IOException {
        m_excluded = new ArrayList<>(open(path, false));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getExcludedItems() {
        return m_excluded;
    }
}
