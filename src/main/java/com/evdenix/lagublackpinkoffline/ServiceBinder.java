/*
 * Holds the service weakly, so a client keeping the binder does not keep the service alive; get()
 * then returns null.
 */
package com.evdenix.lagublackpinkoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that gives a bound local service back to its client. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
