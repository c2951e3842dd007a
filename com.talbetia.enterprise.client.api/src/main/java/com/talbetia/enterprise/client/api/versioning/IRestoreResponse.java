package com.talbetia.enterprise.client.api.versioning;

import com.talbetia.enterprise.client.api.repositorybean.ISimpleCommandResponse;

/**
 * Restore operation.
 */
public interface IRestoreResponse extends ISimpleCommandResponse {
}
