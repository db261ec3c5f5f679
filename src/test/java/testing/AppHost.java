/*
 * Hosts MainActivity under Robolectric and moves its time on for the tests. launch creates the
 * OpenVPNService and binds it before building the activity, keeping service controllers in a map
 * by class name. pump runs the main looper and turns the start and stop intents Robolectric
 * records into calls on those controllers, creating any service not yet known. advance and waitFor
 * step looper time 100 ms at a time with a pump after each step, and shutdown ends every launched
 * screen and the known services. The constructor's preference and status settings must come before
 * the first launch.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.xd.vpn.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Runs the app under Robolectric from its manifest, doing the host's part that Robolectric leaves
 * out: the manifest's providers are created, and the services the app starts, stops or binds are
 * run. Time on the main looper moves on while the test waits.
 */
public class AppHost {
    /**
     * Base of the local API on loopback; tests compare started intents' data against it.
     */
    public static final String API = "http://127.0.0.1:18473";
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    /**
     * Keyed by service class name. pump and shutdown remove entries as they destroy them, so a
     * service stopped and later started again is created anew.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    /**
     * Grows by one per start command across all services, so every onStartCommand gets a new id.
     */
    private int startId;

    public AppHost() {
        // The first country check goes out before initialize: the setting points it at this machine.
        app.getSharedPreferences("pref", 0).edit().putString("country_check_url", API + "/country").commit();
        // VpnStatus is set through static calls. This reset keeps a state left by an earlier test
        // from carrying over.
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        // The user has given the app the VPN permission.
        ShadowVpnService.setPrepareResult(null);
        // Animation frames come as the looper's time moves on, instead of moving it on themselves.
        ShadowChoreographer.setPaused(true);
    }

    public MainActivity launch() {
        // Acquiring a client makes Robolectric create the provider registered under this
        // authority, which it does not do on its own.
        app.getContentResolver().acquireContentProviderClient("ne.virtuals.network.com.squareup.picasso");
        // Created and registered for bindService before the activity is built, so a bind from the
        // activity is answered with this instance's binder.
        ServiceController<OpenVPNService> openVpn = Robolectric.buildService(OpenVPNService.class).create();
        services.put(OpenVPNService.class.getName(), openVpn);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                openVpn.get().onBind(new Intent()));
        // setup takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Every launch is kept so shutdown can destroy them all, not only the latest controller.
        launched.add(controller);
        return controller.get();
    }

    /** Ends the screens and the services still running, as the system would when the app goes away. */
    public void shutdown() {
        for (ActivityController<MainActivity> screen : launched) {
            // Screens a test already destroyed itself are skipped.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // Each name is looked up among the known services; a name never started has no entry and
        // is passed over.
        for (String name : new String[]{"com.xd.vpn.XD_TUNNEL", "dev.dev7.lib.v2ray.V2rayService",
                OpenVPNService.class.getName()}) {
            ServiceController<? extends Service> service = services.remove(name);
            if (service != null) {
                service.destroy();
            }
        }
        // Resets the VPN status as the constructor does, so the next test starts from not
        // connected.
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    /** Sets the device's network of the given type, as Android's connectivity service reports it. */
    public void setNetwork(int type, String typeName, boolean connected) {
        // Built as available, with the detailed state and the connected flag both following
        // connected.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        // Set by reflection because ShadowNetworkInfo.newInstance takes no name, so getTypeName
        // returns the given one.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, info);
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Runs what is due on the main looper and the services started or stopped meanwhile. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Stops are handled before starts. A service stopped and then started again in the same
        // round therefore ends as a fresh instance.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    // A service not yet known is built from the intent's class name, so any
                    // service the app starts gets created without being listed here.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    // A class name that does not load ends the test as a setup error.
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Idles again so work the services posted while starting runs in this same pump.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper, with the services run. */
    public void advance(Duration time) {
        // Time moves in steps of at most 100 ms with a pump after each, so services started by
        // timers run near their due time; 250 ms becomes steps of 100, 100 and 50.
        for (long left = time.toMillis(); left > 0; left -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
            pump();
        }
    }

    /** Waits, with time moving on at 100 ms a step, until the condition holds; false after the given seconds. */
    public boolean waitFor(BooleanSupplier condition, int seconds) {
        // The limit is wall-clock time, not looper time, so work on other threads, such as
        // ApiServer answering HTTP requests, gets real time to finish.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Each round moves looper time by 100 ms but sleeps only 50 ms, so the app's timers
            // can run ahead of the wall clock during a wait.
            advance(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // One last check after the deadline, so a condition that became true during the final step
        // still counts.
        return condition.getAsBoolean();
    }

    /**
     * True once the main layout is visible and the splash layout is GONE.
     */
    public boolean mainScreenUp() {
        return activity().findViewById(ne.virtuals.network.R.id.linear_main).getVisibility() == View.VISIBLE
                && activity().findViewById(ne.virtuals.network.R.id.linear_splash).getVisibility() == View.GONE;
    }
}
