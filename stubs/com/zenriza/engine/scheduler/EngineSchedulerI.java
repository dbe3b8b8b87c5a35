// Stand-in for the runtime engine's scheduler service.
package com.zenriza.engine.scheduler;

import com.zenriza.engine.service.ServiceState;

public interface EngineSchedulerI {

    ServiceState getState();

    /**
     * @return the name under which the scheduler's database is registered with Quartz's
     *         DBConnectionManager.
     */
    String getDataSourceName();
}
