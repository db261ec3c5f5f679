/*
 * Runs an Android service that opens a local tunnel, either an SSH session with local port
 * forwarding through JSch or a StunnelService built with BrabeviaLauncher, and then asks
 * MainActivity to start the VPN. onStartCommand reads the "which_vpn" and "type" extras, and
 * startConnection launches the matching AsyncTask together with a 15-second CountDownTimer. Each
 * task decrypts the "data_tunnel" preference to JSON, picks a section and connects on a worker
 * thread; its onPostExecute hands the result to onSessionEstablished or onBrabeviaEstablished,
 * which set the shared connected flag. If connected is still false when the timer finishes, the
 * task is cancelled and stopTunnel tears everything down.
 */
package com.xd.vpn;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import link.infra.sslsockspro.service.StunnelService;

import openvpn.security.traffic.Secrets;

import org.json.JSONException;
import org.json.JSONObject;

import util.CryptoHelper;
import brabevia.config.CipherSuite;
import brabevia.config.PskEntry;
import brabevia.config.BrabeviaLauncher;

public class XD_TUNNEL extends Service {
    /**
     * Set only when the tunnel task delivers a running service; stopTunnel closes it and clears
     * it.
     */
    private StunnelService brabeviaService;
    SshConnectTask sshTask;
    TunnelConnectTask tunnelTask;
    /**
     * Shared by both connection paths; every new connect cancels the previous timer before it
     * creates a new one.
     */
    CountDownTimer timeoutTimer;
    private JSch jsch;
    /**
     * Kept from the last connect so that stopTunnel and the next attempt can remove its forwarding
     * and disconnect it.
     */
    private Session sshSession;
    /**
     * Holds 8585 only until a connect task overwrites it with the config's "local_port";
     * stopTunnel removes the forwarding on whatever value is current.
     */
    private int localPort = 8585;
    /**
     * Assigned in onCreate and never cleared, so getInstance returns null until the service has
     * been created once.
     */
    private static XD_TUNNEL instance;
    /**
     * Written on the main thread and on the tunnel task's worker thread; the timeout timer reads
     * it to decide whether the attempt failed.
     */
    private boolean connected = false;
    /**
     * Taken from the "which_vpn" extra and passed to startOpenVpnService; the value "rayvpn" also
     * changes which config section TunnelConnectTask reads.
     */
    private String vpnType = "openvpn";
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    public static XD_TUNNEL getInstance() {
        return instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by start intents
        // and getInstance.
        return null;
    }
    /**
     * Runs on the main thread with a connected session; because it sets connected before the timer
     * ends, onFinish leaves the tunnel in place.
     */
    private void onSessionEstablished(Session session) {
        connected=true;
        sshSession = session;
        MainActivity.getInstance().startOpenVpnService(vpnType);

    }
    /**
     * Cancelling the timer here keeps a later onFinish from calling stopTunnel on a connection
     * that is already reset.
     */
    private void resetConnection() {
        MainActivity.getInstance().stopVpn();
        connected = false;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    /**
     * A null result with connected still false means the stunnel launch failed, so the connection
     * is reset at once instead of waiting out the 15-second timer.
     */
    private void onBrabeviaEstablished(StunnelService s) {
        if(s!=null || connected)
        {
            connected=true;
            brabeviaService = s;
            // Without a stunnel service the VPN was already started by the connect task itself.
            if (s != null) {
                MainActivity.getInstance().startOpenVpnService(vpnType);
            }
        }
        else
        {
            resetConnection();
        }


    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for getInstance.
        instance=this;

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the tunnel, cancels both tasks and the timer, and stops the VPN before the
        // service goes away.
        stopTunnel();
        stopSelf();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This read runs before the null check below, so a null intent or missing extras throw
        // here and are swallowed, and vpnType keeps its previous value.
        try {
            vpnType = intent.getExtras().getString("which_vpn", "openvpn");
        }catch (Exception e)
        {
        }
        // A null intent shuts the tunnel down and stops the service instead of connecting.
        if(intent == null)
        {
            stopTunnel();
            stopSelf();
            return START_STICKY;
        }
        // The "type" extra selects the path and defaults to "xd_sh"; any value other than "xd_sh"
        // or "xd_tunnel" starts nothing.
        startConnection(intent.getExtras().getString("type", "xd_sh"));
        // START_NOT_STICKY tells the system not to recreate the service after it is killed.
        return Service.START_NOT_STICKY;

    }

    /**
     * Both branches follow the same order: create the task, clear connected, cancel the old timer,
     * execute the task, then start a fresh timer. The timer is 15000 ms long with 1000 ms ticks,
     * so it logs the task status about 15 times before onFinish.
     */
    public void startConnection(String type) {
        // Start connection tasks
        if(type.equals("xd_sh"))
        {
            sshTask = new SshConnectTask(this);
            connected=false;
            if ( timeoutTimer != null ) {
                timeoutTimer.cancel();
            }
            sshTask.execute();
            // Each SSH attempt has a 10000 ms session timeout, so against a server that never
            // answers, the first attempt fails after about 10 s and this timer fires during the
            // second. cancel(true) then interrupts the task, and the retry loop sees isCancelled
            // before starting another round.
            timeoutTimer = new CountDownTimer(15000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.e("---->",sshTask.getStatus()+" | "+(millisUntilFinished));
                }
                @Override
                public void onFinish() {

                    Log.e("---->", sshTask.getStatus()+":::");
                    // connected is true only if onSessionEstablished ran first. Otherwise the task
                    // is interrupted and stopTunnel cleans up, and the toast call is wrapped so
                    // that a failure there cannot escape the timer callback.
                    if(!connected)
                    {
                        Log.e("---->", "ERROR TUNNEL");
                        sshTask.cancel(true);

                        stopTunnel();
                        try {
                            MainActivity.getInstance().showToast("warning",5000,"Error","Try Again Click Connect");
                        }catch (Exception e)
                        {

                        }
                    }
                }
            }.start();
        }else if(type.equals("xd_tunnel"))
        {
            // Same sequence as the SSH branch, but the result arrives in onBrabeviaEstablished,
            // which can also fail early, before the timer does.
            tunnelTask = new TunnelConnectTask(this);
            connected=false;
            if ( timeoutTimer != null ) {
                timeoutTimer.cancel();
            }
            tunnelTask.execute();
            timeoutTimer = new CountDownTimer(15000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.e("---->",tunnelTask.getStatus()+" | "+(millisUntilFinished));

                }

                @Override
                public void onFinish() {

                    Log.e("---->", tunnelTask.getStatus()+":::");
                    // connected may already be true here without a tunnel, when the rayvpn path
                    // started the VPN directly.
                    if(!connected)
                    {
                        Log.e("---->", "ERROR TUNNEL");
                        tunnelTask.cancel(true);
                        stopTunnel();
                        try {
                            MainActivity.getInstance().showToast("warning",5000,"Error","Try Again Click Connect");
                        }catch (Exception e)
                        {

                        }

                    }
                }
            }.start();
        }
    }


    /**
     * Each step checks for null or catches its own failure, so this method can run when only one
     * path was started, or neither. Order: close the stunnel service, cancel both tasks, stop the
     * VPN, cancel the timer, then release the SSH forwarding.
     */
    public void stopTunnel() {
        if (brabeviaService != null) {
            try {
                brabeviaService.close();
            } catch (IOException e) {
            }
            brabeviaService = null;
        }
        if (tunnelTask != null) {
            tunnelTask.cancel(true);
        }
        if (sshTask != null) {
            sshTask.cancel(true);
        }
        try {
            MainActivity.getInstance().stopVpn();
        }catch (Exception e)
        {

        }
        try{
            if ( timeoutTimer != null ) {
                timeoutTimer.cancel();
            }
        }catch (Exception e)
        {

        }
        try {
            System.out.println("CLOSE SSH RUNNED");
            if(sshSession!=null)
            {
                // A session is disconnected only while it still has a local forwarding; sshSession
                // itself stays set, and the next connect attempt checks it again.
                if(sshSession.getPortForwardingL().length>0)
                {
                    System.out.println("SESSION IS UNBIND ADDRESS");
                    sshSession.delPortForwardingL("127.0.0.1", localPort);
                    sshSession.disconnect();
                }
            }

        } catch (JSchException e) {
            e.printStackTrace();
        }
        // A new JSch instance is created for every connect attempt, so dropping it here loses
        // nothing.
        jsch=null;

    }


    /**
     * Connects an SSH session on a worker thread and returns it, or null after every attempt has
     * failed or the config is unusable.
     */
    private class SshConnectTask extends AsyncTask<JSONObject, Void, Session> {
        private final WeakReference<XD_TUNNEL> contextRef;

        public SshConnectTask(XD_TUNNEL context) {
            this.contextRef= new WeakReference<>(context);
        }

        protected Session connectSsh(JSONObject... params) {
            prefs = getSharedPreferences("pref", MODE_PRIVATE);
            prefsEditor = prefs.edit();
            try {

                Secrets secrets=new Secrets();
                // The "data_tunnel" preference is decrypted with CryptoHelper using values from
                // Secrets, then passed through MainActivity.decryptConfig before it is parsed.
                // Only the "xd_sh" section is used.
                String tunnelData= CryptoHelper.decrypt(secrets.get4c0a51c7cda8932593d21e274efd1dff(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))+"."+secrets.get0cd0ec5955f325c7587f7bda4554bcd6(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))+"."+secrets.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),prefs.getString("data_tunnel",""),secrets.get5c61c34891ec5879f6d658a16cf14e99(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))+"."+secrets.get92a03cf1fe62000e7ec664610003135c(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))+"."+secrets.getfe85113606297a309881305f512359e7(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
                JSONObject section=new JSONObject(MainActivity.getInstance().decryptConfig(tunnelData)).getJSONObject("xd_sh");
                JSONObject configJSON;
                // A section without "host" triggers restartApp and a null result;
                // handlePostExecute ignores null, so the timeout timer ends the attempt.
                if(section.has("host"))
                {
                    configJSON=section;
                }else
                {
                    MainActivity.getInstance().restartApp();
                    return null;
                }
                // host, port, username and password are each stored encrypted and are decrypted
                // one by one; local_port and extra_data are read as plain values.
                String host = CryptoHelper.decrypt(secrets.getf6c48a5d6d158317f37f73fb7a5fb7c8(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),configJSON.getString("host"),secrets.get1301dd74e5b05526b70ee43ae42cb5c4(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
                int port = Integer.parseInt(CryptoHelper.decrypt(secrets.getf6c48a5d6d158317f37f73fb7a5fb7c8(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),configJSON.getString("port"),secrets.get1301dd74e5b05526b70ee43ae42cb5c4(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))));
                String username = CryptoHelper.decrypt(secrets.get92c9187569ad88ccba48952e1a84ea2d(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),configJSON.getString("username"),secrets.get62f4d31a85c0ec81587a1eaebe8c9d9a(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
                String password = CryptoHelper.decrypt(secrets.getcbed11059715f93431f4ab34e847ffb6(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),configJSON.getString("password"),secrets.getd481ead82db228fcdb4ce10ae8910fbc(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
                // The shared field is overwritten, so stopTunnel later removes the forwarding on
                // this port.
                localPort=configJSON.getInt("local_port");
                String remote_server = configJSON.getJSONObject("extra_data").getString("remote_host");
                int remote_port = configJSON.getJSONObject("extra_data").getInt("remote_port");
                // Up to 5 attempts. The loop also stops as soon as sshTask is cleared or
                // cancelled; for example, a cancel during attempt 2 ends the loop after that
                // attempt fails, and the method returns null.
                int attempts = 0;
                while(attempts < 5 && XD_TUNNEL.this.sshTask!=null && !XD_TUNNEL.this.sshTask.isCancelled())
                {
                    /* Create a connection instance */
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    // The thread policy is relaxed for this worker thread before JSch opens its
                    // socket.
                    StrictMode.setThreadPolicy(policy);
                    jsch = new JSch();
                    try {

                        // A previous session that still forwards localPort is removed first, so
                        // the port can be bound again by the new session.
                        if(sshSession!=null)
                        {
                            if(sshSession.getPortForwardingL().length>0)
                            {

                                sshSession.delPortForwardingL("127.0.0.1", localPort);
                                sshSession.disconnect();
                                sshSession=null;
                            }
                        }
                        sshSession = jsch.getSession(username, host, port);
                        sshSession.setPassword(password);

                        // Additional SSH options.
                        sshSession.setConfig("StrictHostKeyChecking", "no");
                        sshSession.setTimeout(10000);
                        sshSession.setPortForwardingL("127.0.0.1", localPort, remote_server, remote_port);
                        sshSession.connect();
                        // The first successful connect ends the retries and goes to onPostExecute.
                        return sshSession;

                    } catch (JSchException e) {
                        // The failed session's forwarding is released before the next attempt, so
                        // that attempt can bind the same local port.
                        if (sshSession !=null) {
                            try {
                                Log.e("SSH","SESIOOOOOOOOOOOOOON CLOSEEEEEEEEED IN CATCHHHHHHHHHH");
                            if(sshSession.getPortForwardingL().length>0)
                            {
                                sshSession.delPortForwardingL("127.0.0.1", localPort);
                                sshSession.disconnect();
                            }
                            } catch (JSchException e1) {
                                e1.printStackTrace();
                            }
                        }
                        Log.e("SSH", "CATCHED FROM SSH MANAGER(connectToSSH Method) "+e);
                    }
                    attempts++;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                MainActivity.getInstance().restartApp();
             }
            return null;

        }

        /**
         * Runs on the main thread instead of onPostExecute after cancellation; any session that
         * still got through is disconnected. AsyncTask's default onCancelled(Result) calls
         * onCancelled(), so clearing the flag and cancelling the timer happen twice.
         */
        protected void handleCancelled(Session result) {
            super.onCancelled(result);
            if (result != null) {
                result.disconnect();
            }
            try {
                connected=false;
                if ( timeoutTimer != null ) {
                    timeoutTimer.cancel();
                }
            }catch (Exception e)
            {

            }
        }

        @Override
        protected Session doInBackground(JSONObject... params) {
            return connectSsh(params);
        }
        @Override
        protected void onCancelled(Session result) {
             handleCancelled(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                connected=false;
                if ( timeoutTimer != null ) {
                    timeoutTimer.cancel();
                }
            }catch (Exception e)
            {

            }
        }
        @Override
        protected void onPostExecute(Session r) {
             handlePostExecute(r);
        }
        protected void handlePostExecute(Session r) {
            // A failed connection is left to the timeout timer
            if (r != null) {
                onSessionEstablished(r);
            }
        }
    }

    /**
     * Builds and starts a StunnelService from the "xd_tunnel" or "xd_ray" config section on a
     * worker thread. Unlike the SSH task, it reports a null result back so that a failure resets
     * the connection immediately.
     */
    private class TunnelConnectTask extends AsyncTask<JSONObject, Void, StunnelService> {
        private final WeakReference<XD_TUNNEL> contextRef;

        public TunnelConnectTask(XD_TUNNEL context) {
            this.contextRef = new WeakReference<>(context);
        }
        protected StunnelService connectBrabevia(JSONObject... params) {
            // The service context held weakly is the one handed to BrabeviaLauncher below.
            Context context = contextRef.get();
            prefs = getSharedPreferences("pref", MODE_PRIVATE);
            prefsEditor = prefs.edit();
          try {
                Secrets secrets=new Secrets();
                String tunnelData= CryptoHelper.decrypt(secrets.get4c0a51c7cda8932593d21e274efd1dff(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))+"."+secrets.get0cd0ec5955f325c7587f7bda4554bcd6(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))+"."+secrets.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),prefs.getString("data_tunnel",""),secrets.get5c61c34891ec5879f6d658a16cf14e99(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))+"."+secrets.get92a03cf1fe62000e7ec664610003135c(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))+"."+secrets.getfe85113606297a309881305f512359e7(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));

                // rayvpn without an "xd_ray" section needs no tunnel. The VPN is started from this
                // worker thread, connected is set so the timer and onBrabeviaEstablished treat the
                // attempt as successful, and null is returned.
                if(vpnType.equals("rayvpn") && !new JSONObject(MainActivity.getInstance().decryptConfig(tunnelData)).has("xd_ray"))
                {
                    Log.e("==========>","USE RAY");
                    connected=true;
                    MainActivity.getInstance().startOpenVpnService(vpnType);
                    return null;
                }

                JSONObject section;
                // The config is decrypted and parsed again for each check; rayvpn with "xd_ray"
                // uses that section, and every other case uses "xd_tunnel".
                if(vpnType.equals("rayvpn") && new JSONObject(MainActivity.getInstance().decryptConfig(tunnelData)).has("xd_ray"))
                {
                    section=new JSONObject(MainActivity.getInstance().decryptConfig(tunnelData)).getJSONObject("xd_ray");
                    Log.e("==========>","USE RAY OVER XD_TUNNEL");
                    Log.e("==========>",section.toString());
                }else
                {
                    section=new JSONObject(MainActivity.getInstance().decryptConfig(tunnelData)).getJSONObject("xd_tunnel");
                    Log.e("==========>","USE OPEN OVER XD_TUNNEL");
                }
                JSONObject configJSON;
                // As in the SSH task, a section without "host" restarts the app. Here the null
                // result also reaches onBrabeviaEstablished, which resets at once unless connected
                // was already set.
                if(section.has("host"))
                {
                    configJSON=section;
                }else
                {
                    MainActivity.getInstance().restartApp();
                    return null;
                }
                String host = CryptoHelper.decrypt(secrets.getf6c48a5d6d158317f37f73fb7a5fb7c8(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),configJSON.getString("host"),secrets.get1301dd74e5b05526b70ee43ae42cb5c4(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
                int port = Integer.parseInt(CryptoHelper.decrypt(secrets.getf6c48a5d6d158317f37f73fb7a5fb7c8(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),configJSON.getString("port"),secrets.get1301dd74e5b05526b70ee43ae42cb5c4(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))));
                String username = CryptoHelper.decrypt(secrets.get92c9187569ad88ccba48952e1a84ea2d(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),configJSON.getString("username"),secrets.get62f4d31a85c0ec81587a1eaebe8c9d9a(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
                String password = CryptoHelper.decrypt(secrets.getcbed11059715f93431f4ab34e847ffb6(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),configJSON.getString("password"),secrets.getd481ead82db228fcdb4ce10ae8910fbc(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
                localPort=configJSON.getInt("local_port");


                BrabeviaLauncher.ServiceSection brabevia;



                // Only when both decrypted values are the literal text "null" is a plain client
                // section built. For example, username "null" with password "abc" still takes the
                // PSK branch, using the pair as the PSK entry.
                if(username.equals("null") && password.equals("null"))
                {
                    brabevia = new BrabeviaLauncher(context)
                            .newSection()
                            .setClient(true)
                            .acceptPort(localPort)
                            .connectTo(host, port);

                } else {

                    brabevia = new BrabeviaLauncher(context)
                            .newSection()
                            .setClient(true)
                            .acceptPort(localPort)
                            .connectTo(host, port)
                            .setCipherSuites(CipherSuite.PSK)
                            .writePskSecretEntries(new PskEntry(username, password));
                }
                // Every key in extra_data is passed on as a service option; a key whose value
                // cannot be read as a string is skipped, and the rest are still applied.
                Iterator<String> keys = configJSON.getJSONObject("extra_data").keys();
                while (keys.hasNext())
                {
                    String key = keys.next();
                    try {
                        brabevia.addOption(key, configJSON.getJSONObject("extra_data").getString(key));
                    } catch (JSONException e) {
                    }
                }
                // Any exception while building or starting the service is caught below and turned
                // into a null result, which onBrabeviaEstablished handles by calling
                // resetConnection.
                return brabevia.end().startService();
            } catch (Exception e) {
                e.printStackTrace();
          }
            return null;


        }

        /**
         * A service that started after cancellation is closed here so it does not keep listening
         * on localPort. As in the SSH task, super.onCancelled(result) also calls onCancelled().
         */
        protected void handleCancelled(StunnelService result) {
            super.onCancelled(result);
            if (result != null) {
                try {
                    result.close();
                } catch (IOException e) {
                }
            }
            try {
                connected=false;
                if ( timeoutTimer != null ) {
                    timeoutTimer.cancel();
                }
            }catch (Exception e)
            {

            }
        }
        @Override
        protected StunnelService doInBackground(JSONObject... params) {
            return connectBrabevia(params);
        }
        @Override
        protected void onCancelled(StunnelService result) {
            handleCancelled(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                connected=false;
                if ( timeoutTimer != null ) {
                    timeoutTimer.cancel();
                }
            }catch (Exception e)
            {

            }

        }
        @Override
        protected void onPostExecute(StunnelService r) {
            handlePostExecute(r);
        }

        /**
         * Passes null through as well, so the outcome is decided by onBrabeviaEstablished rather
         * than by the timeout timer.
         */
        protected void handlePostExecute(StunnelService r) {
            onBrabeviaEstablished(r);
        }
    }
}
