@NonNullByDefault
package com.talbetia.enterprise.server.rest.api.v4.schedule.ent;

import org.eclipse.jdt.annotation.NonNullByDefault;
