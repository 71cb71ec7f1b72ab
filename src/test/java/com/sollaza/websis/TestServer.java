package com.sollaza.websis;

import com.sollaza.websis.stubs.WebsisServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the stand-in server of stubs/ once for the whole test JVM, on a copy of its student data,
 * and points the app (ApiClient's websis.server) and the database stand-in at it. Robolectric loads
 * this class afresh in each sandbox, so the state lives in system properties.
 */
public final class TestServer {

    private TestServer() {
    }

    public static String start() throws IOException {
        String url = System.getProperty("websis.server");
        if (url == null) {
            Path data = Files.createTempFile("students", ".json");
            Files.copy(Paths.get("stubs/server/students.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            System.setProperty("websis.data", data.toString());
            System.setProperty("firebase.database.file",
                    Files.createTempDirectory("firebase").resolve("database.json").toString());
            WebsisServer server = WebsisServer.start(0);
            url = server.getUrl();
            System.setProperty("websis.server", url);
            System.getProperties().put("websis.server.instance", server);
        }
        return url;
    }

    /** Marks the portal down (or up again) in the data copy that the server reads. */
    public static void setDown(boolean down) throws IOException {
        Path data = Paths.get(System.getProperty("websis.data"));
        String json = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
        json = json.replaceFirst("\"websisDown\":\\s*(true|false)", "\"websisDown\": " + down);
        Files.write(data, json.getBytes(StandardCharsets.UTF_8));
    }

    /** The token that saveFirebaseToken.php last kept for the student, or null. */
    public static String firebaseToken(String registrationNumber) throws ReflectiveOperationException {
        // The server may come from another sandbox's class loader: call it by reflection
        Object server = System.getProperties().get("websis.server.instance");
        return (String) server.getClass().getMethod("getFirebaseToken", String.class).invoke(server, registrationNumber);
    }

    /** What the app has written to the database stand-in, as JSON text ("" before any write). */
    public static String database() throws IOException {
        Path file = Paths.get(System.getProperty("firebase.database.file"));
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }
}
