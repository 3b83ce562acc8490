package com.cyrevik.alminshawi;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, colours the action bar from the theme and tells
 * the subclass the bar's colours once its own onCreate has finished.
 */
public abstract class AndromoActivity extends Activity
	{
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract void setContentView();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void onToolbarSwatchReady(int barColor, int titleTextColor);

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		// The subclass's layout is set before the action bar is read and coloured.
		setContentView();

		ActionBar actionBar = getActionBar();
		if (isToolbarEnabled() && actionBar != null)
			{
			actionBar.setBackgroundDrawable(new ColorDrawable(ThemeUtils.getPrimaryColor(this)));
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
		{
		super.onPostCreate(savedInstanceState);

		// Called here, not in onCreate: the subclass inflates its controls after super.onCreate.
		if (isToolbarEnabled() && getActionBar() != null)
			{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// The title colour is textColorPrimary from a context themed with toolbar_theme, not
			// from the activity's own theme.
			int titleTextColor = ThemeUtils.getThemeColor(ThemeUtils.createThemedContext(this, toolbarTheme), android.R.attr.textColorPrimary);
			onToolbarSwatchReady(ThemeUtils.getPrimaryColor(this), titleTextColor);
			}
		else
			onToolbarSwatchReady(-1, -1);
		}

	protected void setToolbarTitle(int titleId)
		{
		setTitle(titleId);
		}

	public void onDelayedAdLoad()
		{
		}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showOverflow)
		{
		return super.onCreateOptionsMenu(menu);
		}

	public Object onRetainCustomNonConfigurationInstance()
		{
		return null;
		}

	/**
	 * Final, so the retained object always comes from onRetainCustomNonConfigurationInstance.
	 * Subclasses override that method instead.
	 */
	@Override
	public final Object onRetainNonConfigurationInstance()
		{
		return onRetainCustomNonConfigurationInstance();
		}

	static class ParentChecker
		{
		/** True when the parent class list names a screen other than this one. */
		boolean check(AndromoActivity activity, String style)
			{
			String ownName = activity.getClass().getSimpleName();
			for (String className : activity.getParentClassNamesArray())
				{
				// The first name that differs from this class decides the result. An empty array
				// gives false.
				if (!ownName.equals(className))
					return true;
				}
			return false;
			}
		}
	}
