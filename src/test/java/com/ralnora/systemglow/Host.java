/*
 * Sets up one Robolectric process per test and drives the app's two services by hand. The
 * constructor clears static state left by earlier tests, grants the overlay permission, installs
 * the crypto provider and device settings, and registers the binders that binds receive. run steps
 * the main looper in 10 ms slices and turns each start or stop the app asked for into a posted
 * call, so it runs in queue order; Binds keeps a bind from counting as a start. The overlay field
 * is set only while OverlayService runs, and toOverlay forwards messages from the
 * earlier-registered binder to it through overlayMessenger. settle waits for the billing service's
 * work, and windows exposes the added views.
 */
package com.ralnora.systemglow;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.ralnora.systemglow.services.IabService;
import com.ralnora.systemglow.services.OverlayService;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Does Android's part for the tests and the start command, and no more: gives the device its
 * crypto provider and ANDROID_ID, grants the overlay permission as a user would in system settings, creates the services that the app starts,
 * stops them when it stops them, hands their binders to its binds, lists the running ones, and
 * runs the main looper. Binds made before OverlayService runs reach it once it runs.
 */
public final class Host {
    /**
     * The application of the current Robolectric run; preferences, system services and the
     * shadowed start, stop and bind lists are all reached through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once per Host and never destroyed; every bind to IabService receives this instance's
     * binder, and start sends each start command to the same instance.
     */
    public final ServiceController<IabService> iab = Robolectric.buildService(IabService.class).create();
    /**
     * start sets it and stop clears it, so it is non-null exactly while OverlayService runs;
     * toOverlay, listRunning and the tests rely on that.
     */
    public ServiceController<OverlayService> overlay;
    private Messenger overlayMessenger;
    /**
     * Starts and stops are posted through this handler so they run after messages already queued
     * on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Shared by both services, so start ids go 1, 2, 3 across IabService and OverlayService alike.
     */
    private int startId;
    /** The billing service's threads, which set its static fields; the next test waits for them. */
    private static final List<Thread> iabThreads = new ArrayList<>();

    public Host() {
        // The previous test's billing threads may still be writing static fields; each gets up to
        // 10 s to finish before this test touches them.
        for (Thread thread : iabThreads)
            try {
                thread.join(10000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        iabThreads.clear();
        // Binds.unstarted is static, so bind records from an earlier test would otherwise swallow
        // starts in this one.
        Binds.unstarted.clear();
        // a new process starts with no billing clients
        ReflectionHelpers.<List<?>>getStaticField(IabService.class, "clients").clear();
        // Tests that need the permission missing turn it off again after constructing Host.
        ShadowSettings.setCanDrawOverlays(true);
        // as on Android, BouncyCastle serves PBEWithMD5AndDES, for salts of any length
        Security.removeProvider("BC");
        // insertProviderAt adds nothing when a provider of that name is already installed, so the
        // old one is removed first to put this one at position 1.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // A fixed ANDROID_ID, the same in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1f2e3d4c5b6a7988");
        // animation frames come as the clock runs, not ahead of it
        ShadowChoreographer.setPaused(true);
        // a device always has the sticky battery broadcast
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // A bind to IabService returns the live iab instance's binder directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, IabService.class),
                new ComponentName(app, IabService.class), iab.get().onBind(null));
        // Binds to OverlayService get Host's own Messenger instead of the service's binder,
        // because the service may not exist yet; toOverlay forwards whatever arrives on it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, OverlayService.class),
                new ComponentName(app, OverlayService.class), new Messenger(new Handler(Looper.getMainLooper(), this::toOverlay)).getBinder());
    }

    /** Hands a message sent to OverlayService's bind on to the running service, and drops it while none runs. */
    private boolean toOverlay(Message msg) {
        // Returning true marks the message handled either way, so a message sent while no service
        // runs is simply lost.
        if (overlay != null)
            try {
                // The looper recycles msg once this handler returns, and a message still in use
                // cannot be sent, so a copy is sent instead.
                overlayMessenger.send(Message.obtain(msg));
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        return true;
    }

    /**
     * Robolectric lists each bind as a start too; on Android a bind starts nothing. The one
     * service that the app binds with BIND_AUTO_CREATE, IabService, Host holds from the start.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Binds extends ShadowContextImpl {
        /**
         * Holds one entry per bind; run removes one entry for each matching start, so two binds
         * skip two starts.
         */
        static final List<ComponentName> unstarted = new ArrayList<>();

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // Recorded before super runs, so the start that Robolectric logs for this bind is
            // already matched when run sees it.
            unstarted.add(intent.getComponent());
            return super.bindService(intent, connection, flags);
        }
    }

    /** Starts OverlayService as the app does and returns it. */
    public OverlayService startOverlay() {
        // The intent is only recorded here; run(0) turns it into a running service.
        app.startForegroundService(new Intent(app, OverlayService.class));
        run(0);
        return overlay.get();
    }

    /**
     * Runs the main looper for the given time, and for one frame at least, which lifts the
     * barrier that a changed view puts on the queue. Services are started and stopped through
     * the queue, in order with the messages sent before, as Android's main thread does.
     */
    public void run(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // in steps of 10 ms, so that what a task posts runs in time
        for (long left = Math.max(millis, 20); left > 0; left -= 10) {
            // Only one stop and one start are taken per slice, so several pending requests are
            // handled across slices, in order.
            final Intent stopped = shadowOf(app).getNextStoppedService();
            if (stopped != null)
                main.post(() -> stop(stopped));
            final Intent started = shadowOf(app).getNextStartedService();
            // A start that matches an earlier bind is dropped rather than posted.
            if (started != null && !Binds.unstarted.remove(started.getComponent()))
                main.post(() -> start(started));
            looper.idleFor(Duration.ofMillis(Math.min(10, left)));
        }
    }

    private void stop(Intent intent) {
        // Only stops of OverlayService take effect; IabService stays alive for the whole test.
        if (intent.getComponent().getClassName().equals(OverlayService.class.getName()) && overlay != null) {
            overlay.destroy();
            overlay = null;
            // Keeps ActivityManager's running list in step, so code that asks which services run
            // sees the stop.
            listRunning();
        }
    }

    private void start(Intent intent) {
        if (intent.getComponent().getClassName().equals(IabService.class.getName())) {
            // Any new thread with a default Thread-N name after the start command counts as a
            // billing thread and is kept for the next Host to join.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            iab.withIntent(intent).startCommand(0, ++startId);
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
                    iabThreads.add(thread);
        } else if (overlay == null) {
            overlay = Robolectric.buildService(OverlayService.class, intent).create().startCommand(0, ++startId);
            // Bound once at creation; every forwarded message goes to this binder.
            overlayMessenger = new Messenger(overlay.get().onBind(intent));
            listRunning();
        }
    }

    private void listRunning() {
        // Only OverlayService is ever listed; IabService never shows as running.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        if (overlay != null) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, OverlayService.class);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** Runs until the billing service's own thread and what it sends are done. */
    public void settle() throws InterruptedException {
        // 200 ms lets the billing work begin. The loop then alternates 10 ms of real sleep with 20
        // ms of looper time while the service's busy field is true, and gives up after 20 s of
        // wall time. A final 200 ms delivers what the service sent back.
        run(200);
        for (long end = System.currentTimeMillis() + 20000; ReflectionHelpers.<Boolean>getField(iab.get(), "busy")
                && System.currentTimeMillis() < end; run(20))
            Thread.sleep(10);
        run(200);
    }

    /** The overlay windows, in the order they were added. */
    public List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow records each view added to the window manager, so bars and texts come back in
        // creation order.
        return Collections.unmodifiableList(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
    }
}
