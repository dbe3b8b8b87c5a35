// Stand-in for the runtime engine's user configuration.
package com.zenriza.engine.common.security;

import com.zenriza.engine.core.security.Role;

import java.util.List;
import java.util.Map;

public class SecurityConfiguration {

    /**
     * A user of the runtime with the roles it holds.
     */
    public record User(String name, String password, List<Role> roles) {
    }

    private final Map<String, User> users;
    private final boolean allowLocalhostOnly;

    public SecurityConfiguration(final Map<String, User> users, final boolean allowLocalhostOnly) {
        this.users = users;
        this.allowLocalhostOnly = allowLocalhostOnly;
    }

    /**
     * @return the users by name.
     */
    public Map<String, User> getUsers() {
        return users;
    }

    public boolean isAllowLocalhostOnly() {
        return allowLocalhostOnly;
    }
}
