package com.AlteVo.islam.basem;

import android.app.IntentService;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the services that read and write cache files share: their broadcaster, and a flag that
 * stops the running read or write when the service is destroyed.
 */
abstract class CacheFileService extends IntentService
{
	final AtomicBoolean stopped = new AtomicBoolean();
	LocalBroadcastManager broadcaster;

	CacheFileService(String name)
	{
		super(name);
	}

	@Override public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy()
	{
		stopped.set(true);
		super.onDestroy();
	}
}
