/*
 * Robolectric tests for BrabeviaLauncher's section builder. The first checks the config and PSK
 * secrets files that createService writes. The second starts a PSK client and sends bytes through
 * a PSK stunnel server to a plain listener. The third checks that a bad option makes startService
 * throw. Each test uses its own ports.
 */
package brabevia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import link.infra.sslsockspro.service.StunnelService;
import testing.LocalServers;

@RunWith(RobolectricTestRunner.class)
public class BrabeviaLauncherTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private BrabeviaLauncher.ServiceSection pskClient(int acceptPort, int connectPort) throws IOException {
        return new BrabeviaLauncher(context).newSection().setClient(true).acceptPort(acceptPort)
                .connectTo("127.0.0.1", connectPort).setCipherSuites(CipherSuite.PSK)
                .writePskSecretEntries(new PskEntry("vpn", "shared-secret-for-psk-tests"));
    }

    @Test
    public void clientSectionBecomesConfigAndSecretsFiles() throws Exception {
        pskClient(17001, 17002).end().createService();

        List<String> config = Files.readAllLines(new File(context.getFilesDir(), "brabevia.conf").toPath());
        // The first line has a byte order mark before the option. The next line is a section
        // header of 36 hex digits and dashes.
        assertEquals("\uFEFFforeground = yes", config.get(0));
        assertTrue(config.get(1).matches("\\[[0-9a-f-]{36}]"));
        assertEquals(List.of("client = yes", "accept = localhost:17001", "connect = 127.0.0.1:17002", "ciphers = PSK"),
                config.subList(2, 6));
        assertTrue(config.get(6).startsWith("PSKsecrets = "));
        // The PSKsecrets value is a file path, and that file holds exactly the entry, with no
        // trailing newline.
        File secrets = new File(config.get(6).substring("PSKsecrets = ".length()));
        assertEquals("vpn:shared-secret-for-psk-tests", Files.readString(secrets.toPath()));
    }

    @Test
    public void startedServiceCarriesBytesThroughPskServer() throws Exception {
        try (LocalServers.Listener listener = new LocalServers.Listener(17012)) {
            StunnelService server = LocalServers.stunnelServer(17011, 17012, "vpn", "shared-secret-for-psk-tests");
            // Bytes enter the client on 17010, cross TLS-PSK to the server on 17011, then reach
            // the listener on 17012 in plain form.
            StunnelService service = pskClient(17010, 17011).end().startService();
            try (Socket socket = new Socket("127.0.0.1", 17010); OutputStream out = socket.getOutputStream()) {
                out.write("hello through stunnel".getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Polls every 50 ms for up to 10 s. The final assert runs after both services
                // close, so a timeout fails there.
                long end = System.currentTimeMillis() + 10000;
                while (!listener.text().contains("hello through stunnel") && System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                }
            } finally {
                service.close();
                server.close();
            }
            assertEquals("hello through stunnel", listener.text());
        }
    }

    @Test
    public void failedStartThrows() {
        BrabeviaLauncher.ServiceSection launcher = new BrabeviaLauncher(context).newSection().setClient(true).acceptPort(17020)
                .connectTo("127.0.0.1", 17021);
        // An option the service rejects must make startService throw IOException.
        launcher.addOption("no_such_option", "1");
        assertThrows(IOException.class, () -> launcher.end().startService());
    }
}
