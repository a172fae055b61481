package com.ixtavio.pro.draggonballzringtones;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import java.util.List;

/**
 * Does the host's part in tests: runs the services the app starts, collects the app's local
 * broadcasts and serves files over HTTP on 127.0.0.1.
 */
class TestHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<Intent>();
    final List<Intent> served = new ArrayList<Intent>();
    private int startId;

    /** Collects the local broadcasts of these actions. */
    void listen(String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    /** Starts each service that the app asked for, as the system would. */
    void runStartedServices() throws ClassNotFoundException
    {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
        {
            served.add(intent);
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().get().onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the app until a broadcast of the action arrives, and returns it. */
    Intent await(String action) throws Exception
    {
        for (int i = 0; i < 1000; i++)
        {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received)
                if (intent.getAction().equals(action))
                    return intent;
            Thread.sleep(5);
        }
        StringBuilder seen = new StringBuilder();
        for (Intent intent : received)
            seen.append(intent.getAction()).append(intent.getExtras()).append(" ");
        fail("no " + action + " in " + seen);
        return null;
    }

    /** Runs the main thread until the condition holds (background work posts its results there). */
    static void until(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (!condition.getAsBoolean())
            fail("timed out");
    }

    /** An HTTP server on 127.0.0.1 answering every path with this body and content type. */
    static HttpServer serve(final int code, final String type, final byte[] body) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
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
