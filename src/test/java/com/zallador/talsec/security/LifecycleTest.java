package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.zallador.talsec_security.security.api.Talsec;
import com.zallador.talsec_security.security.api.TalsecMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private final Host host = new Host();
    private final AtomicInteger quickScans = new AtomicInteger();

    @Before
    public void setUp() throws InterruptedException {
        // The quick root scan that a resume starts is a timed operation of its own.
        Talsec.setLogging((durationMillis, operation) -> {
            if (operation.equals(RootDetector.class.getSimpleName())) {
                quickScans.incrementAndGet();
            }
        });
        host.start(host.config(), TalsecMode.FOREGROUND);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void eachResumeOfALifecycleActivityRunsTheQuickRootScan() throws InterruptedException {
        ActivityController<OwnerActivity> activity = Robolectric.buildActivity(OwnerActivity.class).create().start();
        Host.settle();
        assertEquals(0, quickScans.get());

        activity.resume();
        Host.settle();
        assertEquals(1, quickScans.get());

        activity.pause().stop();
        Host.settle();
        assertEquals(1, quickScans.get());

        activity.start().resume();
        Host.settle();
        assertEquals(2, quickScans.get());

        activity.pause().stop().destroy();
        assertTrue(activity.get().lifecycle.observers.isEmpty());
    }

    @Test
    public void noQuickScanForAnActivityWithoutLifecycleOrAfterStop() throws InterruptedException {
        Robolectric.buildActivity(Activity.class).setup();
        ActivityController<OwnerActivity> activity = Robolectric.buildActivity(OwnerActivity.class).create().start();
        Talsec.stop();
        activity.resume();
        Host.settle();
        assertEquals(0, quickScans.get());
    }

    /** A host activity with an androidx lifecycle. */
    public static class OwnerActivity extends Activity implements LifecycleOwner {
        final EventLifecycle lifecycle = new EventLifecycle(this);

        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            lifecycle.handle(Lifecycle.Event.ON_CREATE);
        }

        @Override
        protected void onStart() {
            super.onStart();
            lifecycle.handle(Lifecycle.Event.ON_START);
        }

        @Override
        protected void onResume() {
            super.onResume();
            lifecycle.handle(Lifecycle.Event.ON_RESUME);
        }

        @Override
        protected void onPause() {
            lifecycle.handle(Lifecycle.Event.ON_PAUSE);
            super.onPause();
        }

        @Override
        protected void onStop() {
            lifecycle.handle(Lifecycle.Event.ON_STOP);
            super.onStop();
        }

        @Override
        protected void onDestroy() {
            lifecycle.handle(Lifecycle.Event.ON_DESTROY);
            super.onDestroy();
        }
    }

    /** The lifecycle an androidx activity keeps: it tells each observer every event. */
    static final class EventLifecycle extends Lifecycle {
        final LifecycleOwner owner;
        final List<LifecycleObserver> observers = new CopyOnWriteArrayList<>();
        State state = State.INITIALIZED;

        EventLifecycle(LifecycleOwner owner) {
            this.owner = owner;
        }

        void handle(Event event) {
            state = event.getTargetState();
            for (LifecycleObserver observer : observers) {
                ((LifecycleEventObserver) observer).onStateChanged(owner, event);
            }
        }

        @Override
        public void addObserver(LifecycleObserver observer) {
            observers.add(observer);
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }
    }
}
