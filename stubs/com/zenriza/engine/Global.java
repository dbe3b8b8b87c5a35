// Stand-in for the runtime engine's global settings, read from engineParameters.xml.
package com.zenriza.engine;

import com.zenriza.engine.common.security.SecurityConfiguration;
import com.zenriza.engine.core.security.Role;
import com.zenriza.engine.main.MainEngineI;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class Global {

    private static final String USER_PREFIX = "user.";

    public static int HTTP_PORT;
    public static boolean internalActivateHttpRuntime;
    public static String soapServerThreadPoolSize;
    public static String webServiceSecureProtocolType;
    public static String webServiceHttpsKeyStoreType;
    public static String webServiceHttpsKeyStoreFile;
    public static String webServiceHttpsKeyStorePassword;
    public static String webServiceHttpsKeyStoreAlias;
    public static String webServiceHttpsKeyPassword;
    /**
     * Set by the engine once its session log is connected.
     */
    public static MainEngineI engineServer;

    private static SecurityConfiguration userConfiguration;
    private static List<String> remoteHosts;

    private Global() {
    }

    /**
     * Reads the settings from the parameters. Each user is an entry user.NAME whose value is
     * PASSWORD:ROLE,ROLE; remoteHosts is a comma-separated list of addresses, address/mask or host
     * names.
     */
    public static void load(final Properties parameters) {
        HTTP_PORT = Integer.parseInt(parameters.getProperty("httpPort", "8080"));
        internalActivateHttpRuntime = Boolean.parseBoolean(parameters.getProperty("internalActivateHttpRuntime"));
        soapServerThreadPoolSize = parameters.getProperty("soapServerThreadPoolSize");
        webServiceSecureProtocolType = parameters.getProperty("webServiceSecureProtocolType");
        webServiceHttpsKeyStoreType = parameters.getProperty("webServiceKeyStoreType");
        webServiceHttpsKeyStoreFile = parameters.getProperty("webServiceKeyStoreFile");
        webServiceHttpsKeyStorePassword = parameters.getProperty("webServiceKeyStorePassword");
        webServiceHttpsKeyStoreAlias = parameters.getProperty("webServiceKeyStoreAlias");
        webServiceHttpsKeyPassword = parameters.getProperty("webServiceKeyPassword");
        final Map<String, SecurityConfiguration.User> users = new HashMap<>();
        for (final String key : parameters.stringPropertyNames()) {
            if (key.startsWith(USER_PREFIX)) {
                final String name = key.substring(USER_PREFIX.length());
                final String value = parameters.getProperty(key);
                final int separator = value.lastIndexOf(':');
                users.put(name, new SecurityConfiguration.User(name, value.substring(0, separator),
                        split(value.substring(separator + 1)).stream().map(Role::valueOf).toList()));
            }
        }
        userConfiguration = new SecurityConfiguration(users,
                Boolean.parseBoolean(parameters.getProperty("allowLocalhostOnly")));
        remoteHosts = split(parameters.getProperty("remoteHosts", ""));
    }

    private static List<String> split(final String list) {
        return Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    public static SecurityConfiguration getUserConfiguration() {
        return userConfiguration;
    }

    public static List<String> getRemoteHosts() {
        return remoteHosts;
    }
}
