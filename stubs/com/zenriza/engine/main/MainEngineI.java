// Stand-in for the runtime engine's server.
package com.zenriza.engine.main;

import com.zenriza.engine.userLog.IUserLogI;

public interface MainEngineI {

    /**
     * @return the session log.
     */
    IUserLogI getULog();
}
