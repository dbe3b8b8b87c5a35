package com.drarara.xdi.runtime.httpserver;

import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;

abstract class NullableHealthIndicator implements HealthIndicator {

    @Override
    public Health health() {
        return performHealthCheck();
    }

    protected abstract Health performHealthCheck();

    /**
     * Reports OUT_OF_SERVICE rather than DOWN, so a disabled component is not counted as a
     * failure.
     */
    protected Health notApplicable() {
        return Health.outOfService().withDetail("reason", "Component is conditionally disabled or not applicable.").build();
    }
}
