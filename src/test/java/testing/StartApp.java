/*
 * Runs the app once against the local API, a TCP listener, an SSH server and an stunnel server in
 * front of that listener. It waits for the main screen, prints its shown texts and saves a drawing
 * of it. The API server and listener close through try-with-resources, while the SSH and stunnel
 * servers are stopped in the finally block, so all four go even when the wait fails.
 */
package testing;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.sshd.server.SshServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import api.ApiServer;
import link.infra.sslsockspro.service.StunnelService;

/**
 * The app's start (README): the API stand-in and the servers its server list names, then the app
 * from its manifest until the main screen is up; prints the screen's visible texts and saves a
 * screenshot as target/main-screen.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (ApiServer api = new ApiServer(); LocalServers.Listener vpnServer = new LocalServers.Listener(18476)) {
            // The ports chain: stunnel accepts on 18475 and passes connections to the listener on
            // 18476.
            SshServer ssh = LocalServers.sshServer(18474, "vpn", "vpn-password");
            StunnelService tlsServer = LocalServers.stunnelServer(18475, 18476, "vpn", "shared-secret-for-the-tunnel");
            try {
                AppHost host = new AppHost();
                host.launch();
                assertTrue("the main screen did not come up", host.waitFor(host::mainScreenUp, 60));
                // One more second passes before the screen is read, so late updates appear in the
                // texts and picture.
                host.advance(Duration.ofSeconds(1));
                View screen = host.activity().getWindow().getDecorView();
                System.out.println("Visible texts of the main screen:");
                printTexts(screen);
                // Drawing into a bitmap gives real pixels because the class runs in native
                // graphics mode.
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                File file = new File("target/main-screen.png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screenshot: " + file.getAbsolutePath());
                host.shutdown();
            } finally {
                ssh.stop();
                tlsServer.close();
            }
        }
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
