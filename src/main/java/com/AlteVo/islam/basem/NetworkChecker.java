package com.AlteVo.islam.basem;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. init must be called once before isAvailable.
 */
public final class NetworkChecker
{
	private static Context context;

	private NetworkChecker()
	{
	}

	/**
	 * Keeps the application context, so no activity or service is held.
	 */
	public static void init(Context context)
	{
		NetworkChecker.context = context.getApplicationContext();
	}

	public static boolean isAvailable()
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
