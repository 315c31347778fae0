/*
 * Starts the stub server once per JVM and, on every call, points BannerApi and PassphraseApi at
 * it.
 */
package org.garvelia.overlay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.garvelia.overlay.api.BannerApi;
import org.garvelia.overlay.api.PassphraseApi;

/** Starts stubs/server.py on a free port of 127.0.0.1 and points the API clients at it. */
final class StubServer {
    static String url;

    static synchronized String start() throws IOException {
        if (url == null) {
            // Argument 0 asks the script for a free port; stderr is discarded and the first stdout
            // line is read as the port.
            Process process = new ProcessBuilder("python3", "stubs/server.py", "0")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // The shutdown hook ends the server when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            url = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        }
        // Set on each call even when already started, so a test that changes these fields gets
        // them back.
        BannerApi.BASE_URL = url;
        PassphraseApi.SITE = url;
        return url;
    }
}
