// Stand-in for the runtime engine's registry of its services.
package com.zenriza.engine.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum ServiceManager {
    INSTANCE;

    private final Map<String, Object> services = new ConcurrentHashMap<>();

    /**
     * @return the service registered under the name, or null.
     */
    public Object getService(final String name) {
        return services.get(name);
    }

    public void register(final String name, final Object service) {
        services.put(name, service);
    }
}
