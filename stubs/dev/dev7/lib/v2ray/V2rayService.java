package dev.dev7.lib.v2ray;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES;

/**
 * Stand-in for the V2Ray library's service: it opens a TCP connection to the server of the given
 * vmess:// config (its "add" and "port"), connected if it opens, disconnected if not; it carries
 * no traffic.
 */
public class V2rayService extends Service {
    private Socket server;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String config = intent == null ? "" : intent.getStringExtra("config");
        closeServer();
        new Thread(() -> connect(config)).start();
        return START_NOT_STICKY;
    }

    private void connect(String config) {
        V2rayController.setState(this, CONNECTION_STATES.CONNECTING);
        Socket socket = new Socket();
        try {
            JSONObject vmess = new JSONObject(new String(Base64.decode(config.substring("vmess://".length()), Base64.DEFAULT), "UTF-8"));
            socket.connect(new InetSocketAddress(vmess.getString("add"), vmess.getInt("port")), 5000);
            synchronized (this) {
                server = socket;
            }
            V2rayController.setState(this, CONNECTION_STATES.CONNECTED);
        } catch (Exception e) {
            V2rayController.setState(this, CONNECTION_STATES.DISCONNECTED);
        }
    }

    private synchronized void closeServer() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            server = null;
        }
    }

    @Override
    public void onDestroy() {
        closeServer();
        V2rayController.setState(this, CONNECTION_STATES.DISCONNECTED);
        super.onDestroy();
    }
}
