/*
 * Binder that AudioService returns from onBind, built around the given service.
 */
package com.cyrevik.alminshawi;

import android.app.Service;

public class AudioBinder<S extends Service> extends LocalBinder
	{
	public AudioBinder(S service)
		{
		super(service);
		}
	}
