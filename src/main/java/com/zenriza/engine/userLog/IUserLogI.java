package com.zenriza.engine.userLog;

import com.zenriza.engine.core.common.objects.LinkDataExchangeI;
import com.zenriza.engine.core.common.objects2.IActionDataExchange;
import com.zenriza.engine.core.common.objects2.ISessionDataExchange;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.repository.IMemoryDelivery;
import com.zenriza.engine.rmi.SessionFilterCriteria;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.boot.health.contributor.Health;

/**
 * Interface for the UserLog interface. All UserLog implementations should
 * implement this interface.
 *
 */
public interface IUserLogI extends IRecordWriter {

    /**
     * @return the user log schema version.
     */
    public String getVersion();

    /**
     * Update the log interface
     *
     * @throws EngineExceptionI
     */
    public void updateLog(boolean forceRestart) throws EngineExceptionI;

    /**
     * Create and initialize (if not exist) structure to start delivery. If the
     * log existed, the logId is captured to identify this deliveryId.
     *
     * @param properties
     * @param port
     * @param address
     * @return the logId
     * @throws EngineExceptionI
     */
    public int initLog(Map<String, String> properties, String address, String port) throws EngineExceptionI;

    /**
     * @param sessionId
     * @return
     * @throws EngineExceptionI
     */
    public IMemoryDelivery getSessionDelivery(String sessionId) throws EngineExceptionI;

    /**
     * @param deliveryRecord
     * @return
     * @throws EngineExceptionI
     */
    public int createDelivery(SessionRecorder.DeliveryRecord deliveryRecord) throws EngineExceptionI;

    /**
     * @param sessionStartRecord
     * @return
     * @throws EngineExceptionI
     */
    public int createSession(SessionRecorder.SessionStartRecord sessionStartRecord) throws EngineExceptionI;

    /**
     * @param sessionStartRecord
     * @return
     * @throws EngineExceptionI
     */
    public int restartSession(SessionRecorder.SessionStartRecord sessionStartRecord) throws EngineExceptionI;

    /**
     * @param sessionEndRecord
     * @return
     * @throws EngineExceptionI
     */
    public int closeSession(SessionRecorder.SessionEndRecord sessionEndRecord) throws EngineExceptionI;

    /**
     * @param actionStartRecord
     * @return
     * @throws EngineExceptionI
     */
    public int addAction(SessionRecorder.ActionStartRecord actionStartRecord) throws EngineExceptionI;

    /**
     * @param childSessionRecord
     * @return
     * @throws EngineExceptionI
     */
    public int addChildSession(SessionRecorder.ChildSessionRecord childSessionRecord) throws EngineExceptionI;

    /**
     * @param actionEndRecord
     * @return
     * @throws EngineExceptionI
     */
    public int finalizeAction(SessionRecorder.ActionEndRecord actionEndRecord) throws EngineExceptionI;

    /**
     * @param linkRecord
     * @return
     * @throws EngineExceptionI
     */
    public int reportLinkChanges(SessionRecorder.LinkRecord linkRecord) throws EngineExceptionI;

    /**
     * @param propertyRecord
     * @return
     * @throws EngineExceptionI
     */
    public int reportProperty(SessionRecorder.VariableRecord propertyRecord) throws EngineExceptionI;

    /**
     * Remove session or actions logs which have a start time before the
     * retention days based on now (current date/time).
     */
    void cleanReportLog();

    /**
     * Retrieve a session details from the log.
     *
     * @param engine
     * @return
     * @throws EngineExceptionI
     */
    public ISessionDataExchange getSession(MainEngineI engine) throws EngineExceptionI;

    /**
     * @param engine
     * @return
     * @throws EngineExceptionI
     */
    public Map<String, String> getLstChildSessions(MainEngineI engine) throws EngineExceptionI;

    /**
     * @param engine
     * @param numberOfActions
     * @param lstProperties
     * @return
     * @throws EngineExceptionI
     */
    public int getLstProperties(MainEngineI engine, int numberOfActions, Map<String, Variable> lstProperties)
            throws EngineExceptionI;

    /**
     * @param engine
     * @return
     * @throws EngineExceptionI
     */
    public Map<String, LinkDataExchangeI> getLstLinkChanges(MainEngineI engine) throws EngineExceptionI;

    /**
     * Purge logs according to the purge configuration. If a forceAll is
     * specified, all logs are deleted without warning.
     *
     * @param date
     * @param lstAppName
     * @param lstDelIds
     * @param forcePurgeAll
     * @throws EngineExceptionI
     */
    public int purgeLogs(Date date, List<String> lstAppName, List<Integer> lstDelIds, boolean forcePurgeAll)
            throws EngineExceptionI;

    /**
     * @param sessionId
     * @param deleteType
     * @return
     * @throws EngineExceptionI
     */
    public int deleteSession(String sessionId, int deleteType) throws EngineExceptionI;

    /**
     * List of closed sessions. This method will also release all ping fields
     * from open sessions that were not closed properly and finally marked as
     * closed.
     *
     * @return
     * @throws EngineExceptionI
     */
    public Map<String, ISessionDataExchange> getLstClosedSessions() throws EngineExceptionI;

    /**
     * Retrieve the list of sessions.
     *
     * @param statusId
     * @param lstSessionFilter
     * @return
     * @throws EngineExceptionI
     */
    public Map<String, ISessionDataExchange> getLstSessions(int statusId, List<SessionFilterCriteria> lstSessionFilter)
            throws EngineExceptionI;

    /**
     * Purge using retention days.
     *
     * @param retentionDays
     * @param lstAppName
     * @param lstDelIds
     * @param forcePurgeAll
     * @throws EngineExceptionI
     */
    public void purgeLogs(int retentionDays, List<String> lstAppName, List<Integer> lstDelIds, boolean forcePurgeAll)
            throws EngineExceptionI;

    /**
     * Add an action log
     *
     * @param actionLog
     * @throws EngineExceptionI
     */
    public void addActionLog(SessionRecorder.ActionLogRecord actionLog) throws EngineExceptionI;

    /**
     * Retrieve the list of the action logs
     *
     * @param sessionId
     * @param maxRows
     * @param actionId
     * @param lstAction
     * @throws EngineExceptionI
     */
    public int getActions(String sessionId, int maxRows, int actionId, Map<String, IActionDataExchange> lstAction)
            throws EngineExceptionI;

    /**
     * Connect to the user log
     *
     * @return true if the connection is successful
     * @throws EngineExceptionI
     */
    public boolean connect() throws EngineExceptionI;

    /**
     * Update the activity information of a session.
     *
     * @param record
     */
    public void updateSessionActivity(SessionRecorder.SessionActivityRecord record) throws EngineExceptionI;

    public long getSessionActivityDelta();

    /**
     * closing connections
     */
    public void closeConnection();

    /**
     * List of inactive sessions.
     *
     * @return
     * @throws EngineExceptionI
     */
    public Map<String, ISessionDataExchange> getLstInactiveSessions() throws EngineExceptionI;

    /**
     * Obtains a monitor/health information, for the Actuator.
     *
     * @return the Health instance, or null when the Health information is not specified or not applicable.
     */
    public default Health health() {
        // Implementations that do not override this report no health information at all. A
        // non-null Health is needed to expose a status.
        return null;
    }

}
