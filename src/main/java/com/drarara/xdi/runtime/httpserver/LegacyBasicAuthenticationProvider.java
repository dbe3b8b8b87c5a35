/*
 * Checks HTTP Basic credentials against the users of the engine's global configuration. On a match
 * it returns an authenticated token carrying the user's name and one authority per role. An
 * unknown user and a wrong password fail with the same BadCredentialsException, so the two cases
 * can't be told apart.
 */
package com.drarara.xdi.runtime.httpserver;

import com.zenriza.engine.Global;
import com.zenriza.engine.common.security.SecurityConfiguration;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

/**
 * Authenticates HTTP Basic credentials against the engine's users. The authorities are the user's
 * role names as Role.name() spells them.
 */
@Component
public class LegacyBasicAuthenticationProvider implements AuthenticationProvider {

	@Override
	public Authentication authenticate(final Authentication authentication) {
		final SecurityConfiguration.User user = Global.getUserConfiguration().getUsers().get(authentication.getName());
		// The stored password is compared with the string form of whatever the token carries, and
		// String.valueOf turns null credentials into "null".
		if (user == null || !user.password().equals(String.valueOf(authentication.getCredentials()))) {
			throw new BadCredentialsException("Bad credentials");
		}
		// The credentials of the returned token are null, so the password isn't kept after
		// authentication.
		return UsernamePasswordAuthenticationToken.authenticated(user.name(), null,
				user.roles().stream().map(role -> new SimpleGrantedAuthority(role.name())).toList());
	}

	@Override
	public boolean supports(final Class<?> authentication) {
		// Only username and password tokens, the kind Basic authentication produces, are offered
		// to this provider.
		return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
	}
}
