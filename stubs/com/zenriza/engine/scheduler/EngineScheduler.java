// Stand-in for the runtime engine's scheduler: it schedules nothing, it only owns its database.
package com.zenriza.engine.scheduler;

import com.zenriza.engine.service.ServiceState;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.quartz.utils.ConnectionProvider;
import org.quartz.utils.DBConnectionManager;

public class EngineScheduler implements EngineSchedulerI {

    private static final String DATA_SOURCE_NAME = "engineScheduler";

    private final String url;
    private ServiceState state = ServiceState.Stopped;

    public EngineScheduler(final String url) {
        this.url = url;
    }

    /**
     * Registers the database at the JDBC URL under the data source name, then reports Running.
     */
    public void start() {
        DBConnectionManager.getInstance().addConnectionProvider(DATA_SOURCE_NAME, new ConnectionProvider() {
            @Override
            public Connection getConnection() throws SQLException {
                return DriverManager.getConnection(url);
            }

            @Override
            public void shutdown() {
            }

            @Override
            public void initialize() {
            }
        });
        state = ServiceState.Running;
    }

    @Override
    public ServiceState getState() {
        return state;
    }

    @Override
    public String getDataSourceName() {
        return DATA_SOURCE_NAME;
    }
}
