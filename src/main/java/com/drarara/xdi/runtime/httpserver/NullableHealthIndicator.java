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
     * Reports UNKNOWN rather than DOWN or OUT_OF_SERVICE, so a disabled component is not counted
     * as a failure and leaves the aggregate status to the other components.
     */
    protected Health notApplicable() {
        return Health.unknown().withDetail("reason", "Component is conditionally disabled or not applicable.").build();
    }
}
