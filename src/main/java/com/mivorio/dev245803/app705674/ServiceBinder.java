package com.mivorio.dev245803.app705674;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services hand to the screens that bind them, for direct calls. It
 * holds the service weakly, so a binder kept too long doesn't keep the service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {

    /**
     * get() returns null once the service has been collected, so callers must check it first.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
