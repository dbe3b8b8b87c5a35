// Stand-in for the runtime engine's start: it does the engine's part around the HTTP server, no more.
package com.zenriza.engine;

import com.drarara.xdi.runtime.httpserver.Application;
import com.zenriza.engine.scheduler.EngineScheduler;
import com.zenriza.engine.service.ServiceManager;
import com.zenriza.engine.userLog.JdbcUserLog;
import com.zenriza.engine.wsdl.SoapService;
import com.zenriza.engine.wsdl.WsdlAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public final class Engine {

    private Engine() {
    }

    /**
     * Starts with the parameters file named on the command line and stops the HTTP server at
     * shutdown.
     */
    public static void main(final String[] args) throws Exception {
        final Properties parameters = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            parameters.loadFromXML(in);
        }
        final Application application = start(parameters);
        Runtime.getRuntime().addShutdownHook(new Thread(application::stop));
    }

    /**
     * Loads the parameters into Global, connects the session log, starts the scheduler, sets up
     * the deliveries, then starts the HTTP server.
     */
    public static Application start(final Properties parameters) throws Exception {
        Global.load(parameters);
        final JdbcUserLog userLog = new JdbcUserLog(
                parameters.getProperty("sessionLogDatabaseUrl", "jdbc:h2:mem:sessionLog;DB_CLOSE_DELAY=-1"));
        userLog.connect();
        Global.engineServer = () -> userLog;
        final EngineScheduler scheduler = new EngineScheduler(
                parameters.getProperty("schedulerDatabaseUrl", "jdbc:h2:mem:scheduler;DB_CLOSE_DELAY=-1"));
        scheduler.start();
        ServiceManager.INSTANCE.register("scheduler", scheduler);
        SoapService.setWsdlApi(new WsdlAPI(new File(parameters.getProperty("deliveriesDirectory", "deliveries")), userLog));
        final Application application = new Application();
        application.start();
        return application;
    }
}
