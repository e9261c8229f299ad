/*
 * Plays the system's and a client app's part in Robolectric tests. It creates MainService, binds
 * it through onBind, turns the returned binder into IExternalService, and handshakes at version 1
 * with a callback that collects every posted event. call runs each invocation on another thread
 * and keeps running the main looper until that invocation finishes, so main-thread work such as
 * broadcasts can proceed meanwhile. unbind ends the binding through the controller.
 */
package jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalService;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalServiceClientCallback;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the system's part (creates and binds MainService) and a client app's part (handshake,
 * calls by name from another thread while the main looper runs the broadcasts).
 */
class BoundClient {

    /**
     * CopyOnWriteArrayList because events are added from whichever thread posts them while the
     * test thread reads the list.
     */
    final List<EventInfo> events = new CopyOnWriteArrayList<>();
    final ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
    final IExternalService service;

    BoundClient(final boolean printEvents) throws Exception {
        service = IExternalService.Stub.asInterface(controller.get().onBind(
                new Intent(RuntimeEnvironment.getApplication(), MainService.class)));
        service.handshake(1, new IExternalServiceClientCallback.Stub() {
            @Override
            public void postEvent(final EventInfo event) {
                if (printEvents) {
                    System.out.println("event " + event.name + " " + event.data);
                }
                events.add(event);
            }
        });
    }

    String call(final String functionName, final String args) throws Exception {
        // The invoke runs on a fresh single-thread executor so that this thread stays free to
        // drive the main looper while it waits.
        final Future<String> result = Executors.newSingleThreadExecutor()
                .submit(() -> service.invoke(functionName, args));
        while (!result.isDone()) {
            idle(10);
        }
        try {
            return result.get();
        } catch (ExecutionException e) {
            // The invocation's own exception is rethrown unwrapped, so tests can check its message
            // directly.
            throw (Exception) e.getCause();
        }
    }

    /** Runs the main looper for about this many milliseconds. */
    static void idle(final long ms) throws InterruptedException {
        // At least one pass always runs, so idle(0) still runs the looper once; each pass sleeps 5
        // ms, so idle(10) makes about two passes.
        final long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    void unbind() {
        controller.unbind();
    }
}
