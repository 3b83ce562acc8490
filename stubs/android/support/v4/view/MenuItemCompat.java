/*
 * Stand-in for the support library's MenuItemCompat (no reachable registry serves it), with the
 * two calls this app makes: expandActionView shows the refresh spinner by expanding the item's
 * action view, collapseActionView collapses it again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat
	{
	public static boolean expandActionView(MenuItem item)
		{
		return item.expandActionView();
		}

	public static boolean collapseActionView(MenuItem item)
		{
		return item.collapseActionView();
		}
	}
