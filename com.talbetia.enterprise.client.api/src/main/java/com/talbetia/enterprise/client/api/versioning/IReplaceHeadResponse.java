package com.talbetia.enterprise.client.api.versioning;

import com.talbetia.enterprise.client.api.repositorybean.ISimpleCommandResponse;

/**
 * Response object for replacing head.
 */
public interface IReplaceHeadResponse extends ISimpleCommandResponse {
}
