// Stand-in for the runtime engine's session log: sessions in one table of a JDBC database.
package com.zenriza.engine.userLog;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.core.common.objects.LinkDataExchangeI;
import com.zenriza.engine.core.common.objects2.IActionDataExchange;
import com.zenriza.engine.core.common.objects2.ISessionDataExchange;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.repository.IMemoryDelivery;
import com.zenriza.engine.rmi.SessionFilterCriteria;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.health.contributor.Health;

/**
 * Members that no job calls throw {@link UnsupportedOperationException}.
 */
public class JdbcUserLog implements IUserLogI {

    private final String url;

    public JdbcUserLog(final String url) {
        this.url = url;
    }

    /**
     * Creates the sessions table when it does not exist.
     */
    @Override
    public boolean connect() throws EngineExceptionI {
        update("CREATE TABLE IF NOT EXISTS SESSIONS (ID VARCHAR(64) PRIMARY KEY, DELIVERY VARCHAR(255), "
                + "CONFIGURATION VARCHAR(255), STATUS INT, START_TIME TIMESTAMP, END_TIME TIMESTAMP)");
        return true;
    }

    @Override
    public int createSession(final SessionRecorder.SessionStartRecord record) throws EngineExceptionI {
        return update("INSERT INTO SESSIONS (ID, DELIVERY, CONFIGURATION, STATUS, START_TIME) VALUES (?, ?, ?, ?, ?)",
                record.sessionId(), record.delivery(), record.configuration(), ISessionDataExchange.STATUS_RUNNING,
                new Timestamp(record.start().getTime()));
    }

    @Override
    public int closeSession(final SessionRecorder.SessionEndRecord record) throws EngineExceptionI {
        return update("UPDATE SESSIONS SET STATUS = ?, END_TIME = ? WHERE ID = ?", record.status(),
                new Timestamp(record.end().getTime()), record.sessionId());
    }

    /**
     * Sessions by id in the order they started; a negative status id selects every status. The
     * filters are not read.
     */
    @Override
    public Map<String, ISessionDataExchange> getLstSessions(final int statusId,
            final List<SessionFilterCriteria> lstSessionFilter) throws EngineExceptionI {
        try (Connection connection = DriverManager.getConnection(url);
                PreparedStatement statement = connection.prepareStatement("SELECT ID, DELIVERY, CONFIGURATION, STATUS, "
                        + "START_TIME, END_TIME FROM SESSIONS WHERE ? < 0 OR STATUS = ? ORDER BY START_TIME")) {
            statement.setInt(1, statusId);
            statement.setInt(2, statusId);
            final Map<String, ISessionDataExchange> sessions = new LinkedHashMap<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    sessions.put(rs.getString(1), new ISessionDataExchange.Session(rs.getString(1), rs.getString(2),
                            rs.getString(3), rs.getInt(4), rs.getTimestamp(5), rs.getTimestamp(6), null));
                }
            }
            return sessions;
        } catch (final SQLException e) {
            throw new EngineExceptionI(e.getMessage());
        }
    }

    /**
     * UP with the database's product name, or DOWN with the error when it can't be reached.
     */
    @Override
    public Health health() {
        try (Connection connection = DriverManager.getConnection(url)) {
            return Health.up().withDetail("database", connection.getMetaData().getDatabaseProductName()).build();
        } catch (final SQLException e) {
            return Health.down(e).build();
        }
    }

    private int update(final String sql, final Object... values) throws EngineExceptionI {
        try (Connection connection = DriverManager.getConnection(url);
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            return statement.executeUpdate();
        } catch (final SQLException e) {
            throw new EngineExceptionI(e.getMessage());
        }
    }

    @Override
    public String getVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateLog(final boolean forceRestart) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int initLog(final Map<String, String> properties, final String address, final String port) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IMemoryDelivery getSessionDelivery(final String sessionId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int createDelivery(final SessionRecorder.DeliveryRecord deliveryRecord) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int restartSession(final SessionRecorder.SessionStartRecord sessionStartRecord) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int addAction(final SessionRecorder.ActionStartRecord actionStartRecord) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int addChildSession(final SessionRecorder.ChildSessionRecord childSessionRecord) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int finalizeAction(final SessionRecorder.ActionEndRecord actionEndRecord) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int reportLinkChanges(final SessionRecorder.LinkRecord linkRecord) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int reportProperty(final SessionRecorder.VariableRecord propertyRecord) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cleanReportLog() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ISessionDataExchange getSession(final MainEngineI engine) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, String> getLstChildSessions(final MainEngineI engine) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLstProperties(final MainEngineI engine, final int numberOfActions,
            final Map<String, Variable> lstProperties) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, LinkDataExchangeI> getLstLinkChanges(final MainEngineI engine) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int purgeLogs(final Date date, final List<String> lstAppName, final List<Integer> lstDelIds,
            final boolean forcePurgeAll) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int deleteSession(final String sessionId, final int deleteType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ISessionDataExchange> getLstClosedSessions() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void purgeLogs(final int retentionDays, final List<String> lstAppName, final List<Integer> lstDelIds,
            final boolean forcePurgeAll) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addActionLog(final SessionRecorder.ActionLogRecord actionLog) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getActions(final String sessionId, final int maxRows, final int actionId,
            final Map<String, IActionDataExchange> lstAction) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateSessionActivity(final SessionRecorder.SessionActivityRecord record) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getSessionActivityDelta() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void closeConnection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ISessionDataExchange> getLstInactiveSessions() {
        throw new UnsupportedOperationException();
    }
}
