package com.zallador.talsec.security;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.InputEvent;
import android.view.Window;

import androidx.lifecycle.LifecycleOwner;

import com.zallador.talsec_security.security.LifecycleObserver;
import com.zallador.talsec_security.security.api.ScreenProtector;
import com.zallador.talsec_security.security.api.Talsec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import kotlin.coroutines.EmptyCoroutineContext;

/**
 * What the library needs from the app's activities, registered at start: the screen callbacks follow the
 * visible activities, each activity's touch and key events reach the input checks, and an activity that
 * has a lifecycle tells its resume to the running instance, which then runs the quick root scan.
 */
public final class ActivityHooks implements Application.ActivityLifecycleCallbacks, LifecycleObserver.LifecycleListener {
    public static final ActivityHooks INSTANCE = new ActivityHooks();

    public final LifecycleObserver lifecycleObserver = new LifecycleObserver(this);
    public Application application;

    private ActivityHooks() {
    }

    public synchronized void register(Context context) {
        if (application == null && context instanceof Application) {
            application = (Application) context;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public synchronized void unregister() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
            application = null;
        }
    }

    /** The hub of the running instance, or null while there is none. */
    public static TalsecScheduler scheduler() {
        SecurityRunner runner = Talsec.Companion.getInstance$TalsecSecurity_v18_3_0_basicRelease();
        return runner != null ? runner.scheduler : null;
    }

    public static void onInputEvent(InputEvent event) {
        TalsecScheduler scheduler = scheduler();
        if (scheduler != null) {
            scheduler.registry.touchPermissionMonitor.onInputEvent(event);
            scheduler.registry.automationDetector.onInputEvent(event, scheduler.scope);
        }
    }

    /** Puts a callback before the window's own one that hands each touch and key event to the input checks. */
    public final void hookWindow(Activity activity) {
        Window window = activity.getWindow();
        Window.Callback callback = window != null ? window.getCallback() : null;
        if (callback == null || Proxy.isProxyClass(callback.getClass())) {
            return;
        }
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("dispatchTouchEvent") || name.equals("dispatchKeyEvent")) {
                        onInputEvent((InputEvent) args[0]);
                    }
                    try {
                        return method.invoke(callback, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver(lifecycleObserver);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        hookWindow(activity);
        ScreenProtector.registerScreenCallbacks(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ScreenProtector.unregisterScreenCallbacks(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().removeObserver(lifecycleObserver);
        }
    }

    @Override
    public void resume() {
        TalsecScheduler scheduler = scheduler();
        if (scheduler != null) {
            RootDetector rootDetector = scheduler.registry.rootDetector;
            scheduler.launch(RootDetector.class.getSimpleName(), EmptyCoroutineContext.INSTANCE,
                    () -> rootDetector.startQuickScan(scheduler.context));
        }
    }

    @Override
    public void pause() {
        // Nothing runs while the app is in the background that would need stopping.
    }
}
