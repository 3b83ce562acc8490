package com.cyrevik.alminshawi;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder for services in this process: a client casts the IBinder it is handed to this class and
 * reaches the service through service.get().
 */
public class LocalBinder extends Binder
	{
	/**
	 * The reference is weak so the binder does not keep a destroyed service alive; get() can
	 * return null.
	 */
	public final WeakReference<? extends Service> service;

	protected LocalBinder(Service service)
		{
		this.service = new WeakReference<>(service);
		}
	}
