package com.talbetia.enterprise.server.rest.api.ent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The OAuth configuration that {@link ServerInformation} can carry. This server signs users in by credentials and its
 * own tokens only, so it offers no OAuth configuration and the entity holds nothing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class OAuthAuthenticationInformation {
}
