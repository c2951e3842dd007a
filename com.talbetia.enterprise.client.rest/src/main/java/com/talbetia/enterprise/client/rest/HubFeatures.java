/*
 * Reports the optional capabilities of this server kind by overriding each capability query of
 * RestServerFeatures with a fixed answer. The constructor only hands the server content to the
 * superclass, and no override reads any state, so each answer stays the same for the life of the
 * object.
 */
package com.talbetia.enterprise.client.rest;

/**
 * A class that contains server specific information and properties.
 *
 */
public class HubFeatures extends RestServerFeatures {

    HubFeatures(final RestServerContent serverContent) {
        super(serverContent);
    }

    /**
     * Execution, advanced scheduling, OpenAPI, schedule filters, mail and report actions, workflow
     * configuration and job reset are enabled here; all other capabilities are off.
     */
    @Override
    public boolean supportsExecution() {
        return true;
    }

    @Override
    public boolean supportsTrashBin() {
        return false;
    }

    @Override
    public boolean hasUserRightsManagement() {
        return false;
    }

    @Override
    public boolean supportsPermissionInheritance() {
        return false;
    }

    @Override
    public boolean supportsSnapshots() {
        return false;
    }

    @Override
    public boolean supportsAdvancedScheduling() {
        return true;
    }

    @Override
    public boolean supportsOpenAPI() {
        return true;
    }

    @Override
    public boolean supportsTimeScheduleFilter() {
        return true;
    }

    @Override
    public boolean supportsUserPermissions() {
        return false;
    }

    @Override
    public boolean supportsSendMailAction() {
        return true;
    }

    @Override
    public boolean supportsSaveReportAction() {
        return true;
    }

    @Override
    public boolean supportsRepositoryItemProperties() {
        return false;
    }

    @Override
    public boolean supportsScheduledJobsPermissions() {
        return false;
    }

    @Override
    public boolean supportsWorkflowConfiguration() {
        return true;
    }

    @Override
    public boolean supportsResetJob() {
        return true;
    }

}
