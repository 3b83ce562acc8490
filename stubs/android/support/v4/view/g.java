/*
 * Stand-in for the support library's menu item helper that this app calls under its shrunk name g:
 * b shows the refresh spinner by expanding the item's action view, a collapses it again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g
	{
	public static boolean b(MenuItem item)
		{
		return item.expandActionView();
		}

	public static boolean a(MenuItem item)
		{
		return item.collapseActionView();
		}
	}
