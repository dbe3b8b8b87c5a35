// Stand-in for the runtime engine's web service API: deliveries are NAME.deliv files of variables with
// their defaults in one directory, and running one does no work beyond recording its session.
package com.zenriza.engine.wsdl;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.core.common.objects2.ISessionDataExchange;
import com.zenriza.engine.userLog.IUserLogI;
import com.zenriza.engine.userLog.SessionRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

public class WsdlAPI {

    public static final String STAMBIA_WSDL_PATH_WSI = "stubs/wsdl/DeliveryService-wsi.wsdl";
    public static final String STAMBIA_WSDL_PATH = "stubs/wsdl/DeliveryService.wsdl";

    private static final String EXTENSION = ".deliv";

    private final File directory;
    private final IUserLogI userLog;

    public WsdlAPI(final File directory, final IUserLogI userLog) {
        this.directory = directory;
        this.userLog = userLog;
    }

    /**
     * @return the names of the deployed deliveries, sorted.
     */
    public List<String> getDeliveryNames() {
        final String[] files = directory.list((dir, name) -> name.endsWith(EXTENSION));
        return files == null ? List.of()
                : Arrays.stream(files).map(f -> f.substring(0, f.length() - EXTENSION.length())).sorted().toList();
    }

    /**
     * @return the variables of the delivery with their default values.
     */
    public Map<String, String> getDeliveryVariables(final String delivery) throws EngineExceptionI {
        final File file = file(delivery);
        if (!file.isFile()) {
            throw new EngineExceptionI("Unknown delivery: " + delivery);
        }
        final Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (final IOException e) {
            throw new EngineExceptionI(e.getMessage());
        }
        final Map<String, String> variables = new TreeMap<>();
        properties.stringPropertyNames().forEach(name -> variables.put(name, properties.getProperty(name)));
        return variables;
    }

    /**
     * Runs the delivery in a new session, recorded in the session log, with its default variables
     * overlaid by the given ones.
     */
    public ISessionDataExchange executeDelivery(final String delivery, final String configuration,
            final Map<String, String> variables) throws EngineExceptionI {
        final Map<String, String> values = getDeliveryVariables(delivery);
        values.putAll(variables);
        final String sessionId = UUID.randomUUID().toString();
        final Date start = new Date();
        userLog.createSession(new SessionRecorder.SessionStartRecord(sessionId, delivery, configuration, start));
        final Date end = new Date();
        userLog.closeSession(new SessionRecorder.SessionEndRecord(sessionId, ISessionDataExchange.STATUS_DONE, end));
        return new ISessionDataExchange.Session(sessionId, delivery, configuration, ISessionDataExchange.STATUS_DONE,
                start, end, values);
    }

    /**
     * Writes the delivery's file.
     *
     * @return true when it replaced a deployed one.
     */
    public boolean deployDelivery(final String delivery, final byte[] content) throws IOException {
        final File file = file(delivery);
        final boolean replaced = file.isFile();
        Files.write(file.toPath(), content);
        return replaced;
    }

    /**
     * @return false when no such delivery is deployed.
     */
    public boolean removeDelivery(final String delivery) {
        return file(delivery).delete();
    }

    /**
     * @return the repositories that deliveries are deployed to: the deliveries directory.
     */
    public List<String> getRepositories() {
        return List.of(directory.getPath());
    }

    private File file(final String delivery) {
        return new File(directory, delivery + EXTENSION);
    }
}
