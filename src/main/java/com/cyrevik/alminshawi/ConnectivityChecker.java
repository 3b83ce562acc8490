package com.cyrevik.alminshawi;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network, without a Context: some interface other than loopback is up.
 */
public final class ConnectivityChecker
{
	/**
	 * An interface being up says nothing of internet reach. A null enumeration or a
	 * SocketException both count as no network.
	 */
	public static boolean isAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch (SocketException e)
		{
		}
		return false;
	}

	/**
	 * Gives the same answer as isAvailable.
	 */
	public static boolean isDownloadAllowed()
	{
		return isAvailable();
	}
}
