package com.AlteVo.islam.basem;

import android.os.Binder;

/**
 * Handed to bound clients in the same process; gives them the service it was made with.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
