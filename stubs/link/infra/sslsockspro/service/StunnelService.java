package link.infra.sslsockspro.service;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Stand-in for the SSLSocks stunnel service, which no registry serves: it runs Debian's
 * stunnel on the given config file.
 */
public class StunnelService implements Closeable {
    private final File configFile;
    private Process process;

    public StunnelService(File configFile) {
        this.configFile = configFile;
    }

    /** Starts stunnel and waits until its configuration is loaded; throws IOException if it ends first. */
    public void start() throws IOException {
        process = new ProcessBuilder("stunnel", configFile.getAbsolutePath()).redirectErrorStream(true).start();
        BufferedReader log = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder seen = new StringBuilder();
        String line;
        while ((line = log.readLine()) != null) {
            seen.append(line).append('\n');
            if (line.contains("Configuration successful")) {
                Thread drain = new Thread(() -> {
                    try {
                        while (log.readLine() != null) {
                        }
                    } catch (IOException ignored) {
                    }
                });
                drain.setDaemon(true);
                drain.start();
                return;
            }
        }
        throw new IOException("stunnel did not start:\n" + seen);
    }

    @Override
    public void close() throws IOException {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }
}
