/*
 * Builds the Spring Security filter chain for the HTTP server, with one locked-down mode and one
 * open mode chosen by whether the user configuration defines any users. In locked-down mode each
 * URL group (SOAP, REST, Swagger, client, actuator, delivery catalog API, health, error) gets its
 * own RuntimeAuthorizationManager from createAuthorizationManager, holding the allowed roles and
 * the remote-host list from Global. For each request that manager wraps the request in
 * SafeWebSecurityExpressionRoot and grants access only when both the role check and the host check
 * pass. Security headers and the basic authentication provider are applied in both modes.
 */
package com.drarara.xdi.runtime.httpserver;

import com.google.common.net.InetAddresses;
import com.zenriza.engine.Global;
import com.zenriza.engine.common.security.SecurityConfiguration;
import com.zenriza.engine.core.security.Role;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.security.autoconfigure.actuate.web.servlet.EndpointRequest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.config.annotation.web.configurers.CsrfConfigurer;
import org.springframework.security.config.annotation.web.configurers.HeadersConfigurer;
import org.springframework.security.config.annotation.web.configurers.SessionManagementConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.expression.WebSecurityExpressionRoot;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.IpAddressMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

@Configuration
@EnableWebSecurity
public class SecurityConfig {

	/**
	 * Checks the Basic credentials; it is registered on the chain in both branches of filterChain.
	 */
	@Autowired
	private LegacyBasicAuthenticationProvider authProvider;

	private static final String UNIVERSAL_MATCH_PATTERN = "/**";

	@Bean
	public SecurityFilterChain filterChain(final HttpSecurity http) throws Exception {
		final PathPatternRequestMatcher.Builder pathMatcher = PathPatternRequestMatcher.withDefaults();
		final SecurityConfiguration conf = Global.getUserConfiguration();
		// Rules are added only when a configuration exists and lists at least one user; otherwise
		// the else branch registers no authorization rules and only disables CSRF.
		if (conf != null && (!conf.getUsers().isEmpty())) {
			// Rules are tried in declaration order and the first matching request matcher decides,
			// so a broader matcher placed earlier would shadow later ones. Managers built with no
			// roles, as for /error and health, skip the role check and only apply the host filter,
			// so any caller from an allowed host passes whatever its authorities. The actuator
			// rule excludes health so that health falls through to its own role-free rule further
			// down. The stateless policy means no HTTP session is created between requests.
			http.addFilter(new LegacyAnonymousAuthenticationFilter()) //
					.httpBasic(Customizer.withDefaults()) //
					.csrf(csrf -> csrf.disable()) //
					.authorizeHttpRequests(auth -> auth //
							.requestMatchers(pathMatcher.matcher("/error")).access(this.createAuthorizationManager())) //
					.authorizeHttpRequests(auth -> auth // SOAP & REST v1 and v2
							.requestMatchers( //
									pathMatcher.matcher("/rest/DeliveryService/1/*"), //
									pathMatcher.matcher("/rest/StambiaDeliveryService/1/*"), //
									pathMatcher.matcher("/wsi"), //
									pathMatcher.matcher("/nonwsi"), //
									pathMatcher.matcher("/wsi/*"), //
									pathMatcher.matcher("/nonwsi/*"), //
									pathMatcher.matcher("/rest/DeliveryService/2/*"), //
									pathMatcher.matcher("/rest/StambiaDeliveryService/2/*")) //
							.access(this.createAuthorizationManager(Role.values()))) //
					.authorizeHttpRequests(auth -> auth // REST
							.requestMatchers( //
									pathMatcher.matcher("/rest/DeliveryService/3/**"), //
									pathMatcher.matcher("/rest/StambiaDeliveryService/3/**")) //
							.access(this.createAuthorizationManager(Role.values()))) //
					// swagger
					.authorizeHttpRequests(auth -> auth //
							.requestMatchers(pathMatcher.matcher("/swagger-ui/*"))
							.access(this.createAuthorizationManager(Role.Monitor, Role.Admin, Role.ExecuteAPI))) //
					.authorizeHttpRequests(auth -> auth //
							.requestMatchers(pathMatcher.matcher("/v3/api-docs/*"))
							.access(this.createAuthorizationManager(Role.Monitor, Role.Admin, Role.ExecuteAPI))) //
					// client
					.authorizeHttpRequests(auth -> auth //
							.requestMatchers(pathMatcher.matcher("/client/*")).access(this.createAuthorizationManager(Role.values()))) //
					// monitor
					.authorizeHttpRequests(auth -> auth //
							.requestMatchers(EndpointRequest.toAnyEndpoint().excluding("health"))
							.access(this.createAuthorizationManager(Role.Admin, Role.Monitor))) //
					// delivery catalog api - read permissions
					.authorizeHttpRequests(auth -> auth //
							.requestMatchers( //
									pathMatcher.matcher(HttpMethod.GET, "/api/1/deliveries/**"), //
									pathMatcher.matcher(HttpMethod.GET, "/api/1/delivery-repositories/**")) //
							.access(this.createAuthorizationManager(Role.View, Role.Admin))) //
					// delivery catalog api - write permissions
					.authorizeHttpRequests(auth -> auth //
							.requestMatchers( //
									pathMatcher.matcher(HttpMethod.POST, "/api/1/deliveries/**"), //
									pathMatcher.matcher(HttpMethod.DELETE, "/api/1/deliveries/**"), //
									pathMatcher.matcher(HttpMethod.PUT, "/api/1/deliveries/**")) //
							.access(this.createAuthorizationManager(Role.Admin))) //
					// health endpoint
					.authorizeHttpRequests(auth -> auth //
							.requestMatchers(EndpointRequest.to("health")) //
							.access(this.createAuthorizationManager())) //
					// No session
					.sessionManagement(session -> session //
							.sessionCreationPolicy(SessionCreationPolicy.STATELESS));
		} else {
			// Disable security
			http.csrf(csrf -> csrf.disable());
		}
		// This sits outside the if, so both modes send same-origin frame options and an HSTS
		// header with a max-age of 15552000 seconds that also covers subdomains.
		http.headers(headers -> headers //
				.frameOptions(frame -> frame.sameOrigin())
				.httpStrictTransportSecurity(hsts -> hsts
				        .maxAgeInSeconds(15552000)
				        .includeSubDomains(true))); //
		http.authenticationProvider(authProvider);
		return http.build();
	}

	/**
	 * Each call makes a new manager holding the given roles and the host list that Global returns
	 * when the chain is built; passing no roles gives a host-only check, while Role.values()
	 * admits a caller holding any defined role.
	 */
	private AuthorizationManager<RequestAuthorizationContext> createAuthorizationManager(final Role... roles) {
		return new SecurityConfig.RuntimeAuthorizationManager(Global.getRemoteHosts(), roles);
	}

	/**
	 * An extended {@link WebSecurityExpressionRoot} that catches
	 * {@link UnknownHostException} to return false instead.
	 */
	static class SafeWebSecurityExpressionRoot extends WebSecurityExpressionRoot {

		SafeWebSecurityExpressionRoot(final Supplier<? extends Authentication> authentication, final HttpServletRequest request) {
			super(authentication, request);
		}

		@Override
		public boolean hasIpAddress(final String ipAddressOrHost) {
			try {
				final String ipAddress;
				if (ipAddressOrHost.contains("/") && InetAddresses.isInetAddress(ipAddressOrHost.substring(0, ipAddressOrHost.indexOf('/')))) {
					// IP ADDRESS WITH MASK
					ipAddress = ipAddressOrHost;
				} else if (InetAddresses.isInetAddress(ipAddressOrHost)) {
					// IP ADDRESS WITH NO MASK
					ipAddress = ipAddressOrHost;
				} else {
					// Host name - resolve the IP address from the name (takes first)
					ipAddress = InetAddress.getByName(ipAddressOrHost).getHostAddress();
				}
				// Compares the request's remote address against the single address or the masked
				// range.
				final IpAddressMatcher matcher = new IpAddressMatcher(ipAddress);
				return matcher.matches(request);
			} catch (final IllegalArgumentException e) {
				// Only failures caused by an unknown host become a denial; any other
				// invalid-argument error propagates to the caller.
				if (e.getCause() instanceof UnknownHostException) {
					return false;
				} else {
					throw e;
				}
			} catch (final UnknownHostException e) {
				// A host name that cannot be resolved counts as a non-match, so anyMatch in
				// hasAnyAllowedHost goes on to try the remaining entries.
				return false;
			}

		}

	}

	/**
	 * Pairs a role requirement with a remote-host allow list for one group of URLs.
	 */
	static class RuntimeAuthorizationManager implements AuthorizationManager<RequestAuthorizationContext> {
		/**
		 * Entries may be IP addresses, CIDR ranges or host names; an empty list accepts every
		 * remote host.
		 */
		private final List<String> allowedHosts;
		/**
		 * An empty array means no role check is made.
		 */
		private final Role[] roles;

		RuntimeAuthorizationManager(final List<String> allowedHosts, final Role... roles) {
			this.allowedHosts = allowedHosts;
			this.roles = roles;
		}

		@Override
		public AuthorizationDecision authorize(final Supplier<? extends Authentication> auth, final RequestAuthorizationContext context) {
			final WebSecurityExpressionRoot expressionRoot = new SafeWebSecurityExpressionRoot(auth, context.getRequest());
			return new AuthorizationDecision(this.check(expressionRoot));
		}

		/**
		 * The role check runs first and the host check only when it passes; for example roles
		 * {Admin} against a caller holding only View fails without any DNS lookup.
		 */
		public boolean check(final WebSecurityExpressionRoot expressionRoot) {
			if (this.hasAnyAuthority(expressionRoot, this.roles)) {
				return this.hasAnyAllowedHost(expressionRoot);
			}
			return false;
		}

		private boolean hasAnyAllowedHost(final WebSecurityExpressionRoot expressionRoot) {
			if (this.allowedHosts.isEmpty()) {
				return true;
			}
			return this.allowedHosts.stream() //
					.anyMatch(expressionRoot::hasIpAddress);
		}

		/**
		 * Role names are used directly as authority strings through hasAnyAuthority, so Role.Admin
		 * must match an authority named exactly "Admin" with no prefix added.
		 */
		private boolean hasAnyAuthority(final WebSecurityExpressionRoot expressionRoot, final Role... roles) {
			if (roles.length == 0) {
				return true;
			}
			return expressionRoot.hasAnyAuthority(Arrays.stream(roles) //
					.map(Role::name) //
					.toArray(i -> new String[i]));
		}

	}
}
