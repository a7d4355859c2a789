/*
 * A test harness that stands in for Android under Robolectric. The constructor resets the local
 * broadcast manager, makes AsyncTask run inline, registers one receiver for every BROADCAST_
 * constant of AudioCacheService, and creates, starts and binds that service. settle loops: it
 * drains the main looper, turns each startService intent into a created and started worker, and
 * destroys workers that stopped themselves, until a pass sees no workers and no new starts. serve
 * adds paths to a loopback HttpServer started on first use and logs each request's Accept header.
 */
package com.elreza.animewallpaper1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Android's part for tests and the run: starts and binds AudioCacheService, records the
 * service's local broadcasts, and runs every service it asks for until nothing is pending. Files
 * to download are served from 127.0.0.1.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    final List<String> acceptHeaders = new ArrayList<>();
    private final List<ServiceController<? extends Service>> workers = new ArrayList<>();
    private HttpServer server;

    @SuppressWarnings("unchecked")
    AndroidHost() throws Exception {
        // Each host is a fresh process: no receivers are left in the local broadcast manager.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Nulling the static mInstance field makes the next getInstance build a new manager.
        instance.set(null, null);
        // Background tasks run at once; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // getFields lists only public fields; every sender shown adds CATEGORY_DEFAULT, which this
        // filter requires.
        for (Field field : AudioCacheService.class.getFields()) {
            if (field.getName().startsWith("BROADCAST_")) filter.addAction((String) field.get(null));
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Local broadcasts are delivered on the main looper, so they appear here only when
                // settle or command idles it.
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.ACTION_START)).create().startCommand(0, 1);
        ServiceBinder<AudioCacheService> binder =
                (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        service = binder.getService();
    }

    /** Sends a command to AudioCacheService as startService would, and settles. */
    void command(Intent intent) throws Exception {
        // The command runs straight on the test thread, ahead of the settle that follows.
        service.onStartCommand(intent, 0, 1);
        settle();
    }

    /** Runs started services and the main looper until all are idle. */
    @SuppressWarnings("unchecked")
    void settle() throws Exception {
        // 2000 passes with a 5 ms sleep bound the wait to roughly 10 seconds before failing.
        for (int i = 0; i < 2000; i++) {
            // A pass counts as quiet only when it began with no workers and started none, so one
            // more pass always follows the removal of a worker.
            boolean quiet = workers.isEmpty();
            // Idling first delivers pending broadcasts, whose receivers may start more services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type =
                        (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                // Each worker handles its intents on its own thread beside this loop, hence the
                // sleep between passes.
                workers.add(Robolectric.buildService(type, next).create().startCommand(0, 1));
                quiet = false;
            }
            for (Iterator<ServiceController<? extends Service>> it = workers.iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> worker = it.next();
                // An IntentService stops itself after its last intent, and only then is the worker
                // destroyed, so a running FileDownloader is never stopped from here.
                if (shadowOf(worker.get()).isStoppedBySelf()) {
                    // Android destroys a service that stopped itself and takes its notification away.
                    worker.destroy();
                    worker.get().stopForeground(true);
                    it.remove();
                }
            }
            if (quiet) return;
            Thread.sleep(5);
        }
        throw new AssertionError("services still busy: " + workers);
    }

    /** Serves path on 127.0.0.1 with handler and returns its URL; other paths answer 404. */
    String serve(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, which the returned URL reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // createContext matches by path prefix, so a context also answers requests beneath its
        // path.
        server.createContext(path, exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            handler.handle(exchange);
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers with the whole body. */
    static HttpHandler body(String type, byte[] body) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Sending the exact length lets FileDownloader know the total and send its final
            // progress broadcast.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
    }

    void close() {
        if (server != null) server.stop(0);
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) actions.add(intent.getAction());
        return actions;
    }
}
