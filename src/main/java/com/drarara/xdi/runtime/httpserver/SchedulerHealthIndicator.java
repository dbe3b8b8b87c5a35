/*
 * Reports whether the scheduler's database can be reached, for the actuator health endpoint. The
 * no-argument constructor looks up the "scheduler" service, while the package-private constructor
 * takes the scheduler directly. A missing or non-running scheduler yields UNKNOWN through
 * notApplicable. Otherwise a Quartz-managed connection is validated: UP if it is valid, DOWN if it
 * is invalid or on SQLException.
 */
package com.drarara.xdi.runtime.httpserver;

import com.zenriza.engine.scheduler.EngineSchedulerI;
import com.zenriza.engine.service.ServiceManager;
import com.zenriza.engine.service.ServiceState;

import java.sql.Connection;
import java.sql.SQLException;

import org.quartz.utils.DBConnectionManager;
import org.springframework.boot.health.contributor.Health;
import org.springframework.stereotype.Component;

@Component
public class SchedulerHealthIndicator extends NullableHealthIndicator {
    private final EngineSchedulerI scheduler;

    public SchedulerHealthIndicator() {
        this((EngineSchedulerI) ServiceManager.INSTANCE.getService("scheduler"));
    }

    SchedulerHealthIndicator(final EngineSchedulerI scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    protected Health performHealthCheck() {
        if (scheduler == null || scheduler.getState() != ServiceState.Running) {
            return notApplicable();
        }

        // The connection is looked up by the scheduler's data source name and closed by
        // try-with-resources. An SQLException thrown while closing is also reported as DOWN.
        try (final Connection con = DBConnectionManager.getInstance().getConnection(scheduler.getDataSourceName())) {
            // Waits at most 60 seconds for the driver to confirm the connection.
            if (con.isValid(60)) {
                return Health.up().build();
            }

        } catch (final SQLException e) {
            return Health.down().withDetail("exception", e.getMessage()).build();
        }

        return Health.down().build();
    }
}
