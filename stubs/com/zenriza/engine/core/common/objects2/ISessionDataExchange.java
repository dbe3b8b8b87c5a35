// Stand-in for the runtime engine's session data.
package com.zenriza.engine.core.common.objects2;

import java.util.Date;
import java.util.Map;

public interface ISessionDataExchange {

    int STATUS_RUNNING = 1;
    int STATUS_DONE = 2;

    String id();

    String delivery();

    String configuration();

    int status();

    Date start();

    /**
     * @return the end, or null while the session runs.
     */
    Date end();

    /**
     * @return the variables with their values, or null when the session log does not keep them.
     */
    Map<String, String> variables();

    record Session(String id, String delivery, String configuration, int status, Date start, Date end,
            Map<String, String> variables) implements ISessionDataExchange {
    }
}
