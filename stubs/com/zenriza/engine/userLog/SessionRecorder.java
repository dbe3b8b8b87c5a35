// Stand-in for the runtime engine's session records: only a session's start and end are recorded.
package com.zenriza.engine.userLog;

import java.util.Date;

public final class SessionRecorder {

    public record SessionStartRecord(String sessionId, String delivery, String configuration, Date start) {
    }

    public record SessionEndRecord(String sessionId, int status, Date end) {
    }

    public record DeliveryRecord() {
    }

    public record ActionStartRecord() {
    }

    public record ChildSessionRecord() {
    }

    public record ActionEndRecord() {
    }

    public record LinkRecord() {
    }

    public record VariableRecord() {
    }

    public record ActionLogRecord() {
    }

    public record SessionActivityRecord() {
    }

    private SessionRecorder() {
    }
}
