/*
 * Stand-in for the ad service: there is no ad network here, so the ad strip stays empty and hidden.
 */
package com.cyrevik.alminshawi;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper
	{
	static void attach(Activity activity, LinearLayout adLayout)
		{
		if (adLayout != null)
			{
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
			}
		}

	static void resume()
		{
		}
	}
