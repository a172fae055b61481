/*
 * Wraps a service in a weak reference, so a client holding the binder does not keep the service
 * from being collected; clients call serviceReference.get() and must handle null.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder every service here returns: it hands the bound client the service itself. */
public class ServiceBinder<T> extends Binder
{
    /** The service obtained through it may be null once the service is gone. */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
