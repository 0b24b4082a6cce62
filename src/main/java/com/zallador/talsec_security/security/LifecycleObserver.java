package com.zallador.talsec_security.security;

import androidx.lifecycle.Lifecycle.Event;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * It wraps {@link Lifecycle} handlers
 * into listener that registers as a {@link LifecycleEventObserver}
 */
public class LifecycleObserver implements LifecycleEventObserver {

    public final LifecycleListener listener;

    /**
     * @param listener interface that will provide callback access to {@link Lifecycle} events.
     */
    public LifecycleObserver(LifecycleListener listener) {
        this.listener = listener;
    }

    /**
     * This obtains {@link Lifecycle} events.
     *
     * @param source {@link LifecycleOwner} that provides {@link Lifecycle}
     * @param event  event that occurs
     */
    @Override
    public void onStateChanged(LifecycleOwner source,
                               Event event) {

        switch (event) {
            case ON_RESUME: {
                listener.resume();
                break;
            }
            case ON_PAUSE: {
                listener.pause();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Interface that serves as a listener providing {@link Lifecycle} events.
     */
    public interface LifecycleListener {

        /**
         * Is triggered on {@link Lifecycle} when it reached state {@link Lifecycle.State#RESUMED}
         */
        void resume();

        /**
         * Is triggered on {@link Lifecycle} when it left state {@link Lifecycle.State#RESUMED}
         */
        void pause();

    }

}
