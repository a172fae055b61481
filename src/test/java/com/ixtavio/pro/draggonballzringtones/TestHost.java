/*
 * Lets tests drive the app under Robolectric with no system behind it: started-service intents are
 * taken from the shadow application and dispatched by hand, local broadcasts pile up in received,
 * and await, settle and until run the main looper with short real sleeps so background threads can
 * post their results. Service instances stay in running across calls, so a later start or bind
 * reaches the same object until stopServices destroys them.
 */
package com.ixtavio.pro.draggonballzringtones;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part in tests: runs the services the app starts, collects the app's local
 * broadcasts and serves files over HTTP on 127.0.0.1.
 */
class TestHost
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast caught by listen, in arrival order; callers clear it themselves between
     * rounds.
     */
    final List<Intent> received = new ArrayList<Intent>();
    /**
     * Every intent taken from the started-service queue, bind-only ones included, so a test can
     * check what the app asked for.
     */
    final List<Intent> served = new ArrayList<Intent>();
    /**
     * At most one instance per service class; IntentService instances are never stored here.
     */
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    /**
     * Goes up by one per dispatched start, so each onStartCommand gets its own start id.
     */
    private int startId;

    /** Collects the local broadcasts of these actions. */
    void listen(String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent matches a filter only if the filter holds all the intent's categories, so
        // adding DEFAULT also lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each call adds a further receiver and none is removed here, so an action passed to two
        // calls is recorded twice.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * The running instance of a long-lived service, created on first use and offered to
     * bindService; an IntentService gets a new instance per request, as it stops after each.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type, Intent intent)
    {
        Service service = running.get(type);
        if (service == null)
        {
            // create runs onCreate with the intent of the first use; later intents reuse this
            // instance.
            service = Robolectric.buildService(type, intent).create().get();
            if (IntentService.class.isAssignableFrom(type))
                return (T) service;
            running.put(type, service);
        }
        return (T) service;
    }

    /**
     * For AudioCacheService an intent with no action only binds, for AudioService one whose action
     * ends in .START; any other class always counts as a real start.
     */
    private boolean isBindOnly(Intent intent)
    {
        String action = intent.getAction();
        return intent.getComponent().getClassName().endsWith(".AudioCacheService") ? action == null
                : intent.getComponent().getClassName().endsWith(".AudioService") && action.endsWith(".START");
    }

    /** Makes the app's bound services available to the intents the screens bind them with. */
    void provideBoundServices()
    {
        String audio = "com.ixtavio.pro.draggonballzringtones.audio.action.";
        for (Intent intent : new Intent[] {new Intent(audio + "START", null, app, AudioService.class),
                new Intent(audio + "PLAY", null, app, AudioService.class), new Intent(app, AudioCacheService.class)})
        {
            // Only two classes are handled, so any component not ending in .AudioService is
            // treated as AudioCacheService.
            Class<? extends Service> type = intent.getComponent().getClassName().endsWith(".AudioService") ? AudioService.class : AudioCacheService.class;
            Service service = service(type, intent);
            // Registers the binder from onBind, so a later bindService with an equal intent
            // connects to this same running instance.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    /** Stops the running services: the broadcast manager outlives a test. */
    void stopServices()
    {
        // Only onDestroy is called, with no onUnbind first; clearing the map makes the next use
        // build a new instance.
        for (Service service : running.values())
            service.onDestroy();
        running.clear();
    }

    /** Starts each service that the app asked for, as the system would. */
    void runStartedServices() throws ClassNotFoundException
    {
        // Reads until the queue is empty, so a service started from inside onStartCommand is run
        // in the same pass.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
        {
            served.add(intent);
            // Robolectric lists bindService's intents with the started ones; binding starts nothing.
            if (isBindOnly(intent))
                continue;
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Flags are always 0, and the pre-increment gives the first start id 1.
            service(type, intent).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the app until a broadcast of the action arrives, and returns it. */
    Intent await(String action) throws Exception
    {
        // At most 1000 rounds of about 5 ms of sleep, roughly five seconds plus the work, before
        // the test fails.
        for (int i = 0; i < 1000; i++)
        {
            runStartedServices();
            // Idling runs what background threads posted to the main thread, so a broadcast sent
            // from there is delivered before the check.
            shadowOf(Looper.getMainLooper()).idle();
            // Looks at all received intents, so a matching broadcast left from earlier in the test
            // also counts.
            for (Intent intent : received)
                if (intent.getAction().equals(action))
                    return intent;
            Thread.sleep(5);
        }
        // On timeout the message lists every action seen with its extras, to show what came
        // instead.
        StringBuilder seen = new StringBuilder();
        for (Intent intent : received)
            seen.append(intent.getAction()).append(intent.getExtras()).append(" ");
        fail("no " + action + " in " + seen);
        // fail throws, so this return is never reached; the method just needs a value on this
        // path.
        return null;
    }

    /** Lets the app run for this long: its started services, its background work and its clock. */
    void settle(long ms) throws Exception
    {
        // The end is inclusive and each step moves the clock 50 ms: settle(100) runs steps at 0,
        // 50 and 100, advancing 150 ms.
        for (long passed = 0; passed <= ms; passed += 50)
        {
            runStartedServices();
            // The short real sleep gives background threads time to finish before the clock moves
            // on.
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /** Runs the main thread until the condition holds (background work posts its results there). */
    static void until(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        // Checks the condition before each idle, for at most 1000 rounds of about 5 ms.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Checked once more, so a condition that came true in the last round still passes.
        if (!condition.getAsBoolean())
            fail("timed out");
    }

    /** An HTTP server on 127.0.0.1 answering every path with this body and content type. */
    static HttpServer serve(final int code, final String type, final byte[] body) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so the server ignores whatever path url was given.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // In HttpServer a length of 0 means a chunked reply, so an empty body is sent chunked
            // with no bytes.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
