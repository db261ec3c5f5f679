/*
 * Starts servers on loopback for tests and for the app's start. One is a TCP listener that records
 * every byte its connections send. Another is a StunnelService accepting TLS-PSK and passing
 * connections on to a second port. The last is an Apache MINA SSH server with password login and
 * forwarding. Each helper returns the running server, which the caller must close or stop.
 */
package testing;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import link.infra.sslsockspro.service.StunnelService;

/** Servers on this machine that the tunnels and the VPN stand-ins reach in tests and in the start. */
public final class LocalServers {
    private LocalServers() {}

    /** A plain TCP listener in place of a VPN server: it keeps what each connection sends. */
    public static class Listener implements AutoCloseable {
        private final ServerSocket server;
        /**
         * Written by several reader threads, each under a lock on it; text() takes the same lock.
         */
        public final ByteArrayOutputStream received = new ByteArrayOutputStream();
        /**
         * Volatile so the test thread sees updates; only the accept thread increments it.
         */
        public volatile int connections;

        public Listener(int port) throws IOException {
            // Backlog 50, bound to the loopback address only.
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                try {
                    // The loop ends only when accept throws, which close() causes by closing the
                    // server socket.
                    while (true) {
                        Socket socket = server.accept();
                        connections++;
                        Thread read = new Thread(() -> {
                            try (InputStream in = socket.getInputStream()) {
                                byte[] buffer = new byte[1024];
                                int n;
                                // read returns -1 at end of stream, which ends this connection's
                                // reader thread.
                                while ((n = in.read(buffer)) > 0) {
                                    synchronized (received) {
                                        received.write(buffer, 0, n);
                                    }
                                }
                            } catch (IOException ignored) {
                            }
                        });
                        // Daemon threads do not keep the JVM running after the tests.
                        read.setDaemon(true);
                        read.start();
                    }
                } catch (IOException ignored) {
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        public String text() {
            synchronized (received) {
                return received.toString();
            }
        }

        @Override
        public void close() throws IOException {
            // Only the listening socket closes. Connections already accepted stay open until their
            // peers close them.
            server.close();
        }
    }

    /** Debian's stunnel as a TLS-PSK server on acceptPort, passing on to connectPort. */
    public static StunnelService stunnelServer(int acceptPort, int connectPort, String identity, String psk) throws IOException {
        File dir = Files.createTempDirectory("stunnel-server").toFile();
        File secrets = new File(dir, "psk.txt");
        // Holds one identity:key line, the file that the config's PSKsecrets entry points to.
        Files.writeString(secrets.toPath(), identity + ":" + psk + "\n");
        File config = new File(dir, "server.conf");
        // Accepts on acceptPort and connects to connectPort, both on loopback, with PSK ciphers
        // only.
        Files.writeString(config.toPath(), "foreground = yes\n[server]\naccept = 127.0.0.1:" + acceptPort
                + "\nconnect = 127.0.0.1:" + connectPort + "\nciphers = PSK\nPSKsecrets = " + secrets + "\n");
        StunnelService server = new StunnelService(config);
        server.start();
        return server;
    }

    /** Apache MINA sshd with password login and local port forwarding. */
    public static SshServer sshServer(int port, String user, String password) throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        // The host key is generated into a new temporary file.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempFile("hostkey", ".ser")));
        // Only the one user name and password given are accepted.
        sshd.setPasswordAuthenticator((username, pass, session) -> user.equals(username) && password.equals(pass));
        // Every forwarding request is allowed.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        return sshd;
    }
}
