package com.drarara.xdi.runtime.httpserver;

import java.util.UUID;

import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;

/**
 * Gives a request that carries no credentials an anonymous authentication, so that the rules
 * without roles (the error page and health) still grant it.
 */
public class LegacyAnonymousAuthenticationFilter extends AnonymousAuthenticationFilter {

	public LegacyAnonymousAuthenticationFilter() {
		super(UUID.randomUUID().toString());
	}
}
