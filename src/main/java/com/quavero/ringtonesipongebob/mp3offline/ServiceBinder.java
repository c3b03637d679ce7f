/*
 * Wraps a service in a Binder, so that clients in the same process can reach the service object
 * itself.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. Clients in this process
 * get the service back through serviceRef. The reference is weak, so a binder kept by a client
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // serviceRef.get() returns null once the service object has been garbage-collected, so a
        // client has to check it before each use.
        this.serviceRef = new WeakReference<>(service);
    }
}
