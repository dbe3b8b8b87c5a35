/*
 * Reports the health of the engine's user log by delegating to its own health check, or reports
 * not-applicable when there is no engine server or it has no user log.
 */
package com.drarara.xdi.runtime.httpserver;

import com.zenriza.engine.Global;
import com.zenriza.engine.userLog.IUserLogI;

import org.springframework.boot.health.contributor.Health;
import org.springframework.stereotype.Component;

@Component
public class SessionLogDatabaseHealthIndicator extends NullableHealthIndicator {

	private final IUserLogI userLog;

	/**
	 * The user log is looked up once, at construction.
	 */
	public SessionLogDatabaseHealthIndicator() {
		this(Global.engineServer != null ? Global.engineServer.getULog() : null);
	}

	SessionLogDatabaseHealthIndicator(final IUserLogI userLog) {
		super();
		this.userLog = userLog;
	}

	@Override
	protected Health performHealthCheck() {
		if (this.userLog != null) {
			return this.userLog.health();
		} else {
			return this.notApplicable();
		}
	}

}
