/*
 * Offers one static call that stops the XD_TUNNEL service through the given context. The boolean
 * result of stopService is discarded.
 */
package tunnel;

import android.content.Context;
import android.content.Intent;

import com.xd.vpn.XD_TUNNEL;

/** Stops the tunnel service; its onDestroy closes the tunnel. */
public final class TunnelManager {
    private TunnelManager() {}

    public static void stopAll(Context context) {
        context.stopService(new Intent(context, XD_TUNNEL.class));
    }
}
